package cpsc441.a4.server;

import cpsc441.a4.shared.Debug;
import cpsc441.a4.shared.DvrPacket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

public class MasterThread extends Thread
{	
	/**
	 * thread termination flag
	 */
	private volatile boolean terminated = false;

	/**
	 * master thread socket timeout value 
	 */
	private final int SOCKET_TIMEOUT = 1*1000;

	/**
	 * link error rate
	 */
	private double lossRate;

	/**
	 * server's port number
	 */
	private int serverPort;

	/**
	 * server socket 
	 */
	private ServerSocket serverSocket;

	/**
	 * mapping of router IDs to slave threads
	 */
	private HashMap<Integer, SlaveThread> threadMap;

	/**
	 * list of running slave threads
	 */
	private ArrayList<SlaveThread> threadList;

	/**
	 * network topology
	 */
	private Topology topology;
	
	/**
	 * link cost matrix
	 */
	private int[][] linkCostMatrix;

	/**
	 * Initialize a new Master Thread.
	 * 
	 * @param serverPort port number that the server is listening on
	 * @param topologyFile  name of the topology file
	 * @param lossRate simulated link error rate 
	 * @throws IOException if something goes wrong with opening the topology file
	 */
	public MasterThread(int serverPort, String topologyFile, double lossRate) throws IOException
	{
		this.serverPort = serverPort;
		this.lossRate = lossRate;

		// load the topology infomration
		Debug.print(2, "loading the topology file");
		topology = new Topology(topologyFile);

		// load the first topology
		linkCostMatrix = topology.next();
		Debug.print(2, "%d topologies found in the file", topology.size());
	}

	/**
	 * Server main loop. Accepts incoming connections, creates slave threads for 
	 * each connection, and monitors their status.
	 *
	 * @see Thread#run()
	 */
	public void run()
	{	
		try 
		{ 
			serverSocket = new ServerSocket(serverPort);
			serverSocket.setSoTimeout(SOCKET_TIMEOUT);

			// activate threads
			startThreads();

			// loop until terminated
			while (!terminated) 
			{  
				Thread.yield();
			}

			killThreads();
			serverSocket.close();
		} 
		catch(IOException e) 
		{	
			Debug.print("Master> " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Start the server and listen for incoming connections.
	 */
	private void startThreads() throws IOException
	{
		Socket socket;
		SlaveThread thread;
		int nodes = linkCostMatrix[0].length;
		threadList = new ArrayList<SlaveThread>(nodes);
		threadMap = new HashMap<Integer, SlaveThread>(nodes);

		// waiting for connections 
		Debug.print("waiting for %d routers to connect", nodes);

		while (!terminated)
		{
			try 
			{  
				socket = serverSocket.accept();
				Debug.print(2, "incoming conneciton accepted form "	+
					socket.getInetAddress() + ":" + socket.getPort()); 

				// create a new thread for this connection, activate it
				// and save it in the threadList.
				thread = new SlaveThread(this, socket);
				thread.start();
				threadList.add(thread);
			} 
			catch (SocketTimeoutException e) { /* ignore and try again */ }
			
			if (threadList.size() == nodes) 
				break;
		}
	}

	/**
	 * Shutdown all the slave threads. Called after the server has been
	 * terminated and the main loop has been exited to  
	 * ensure proper clean-up of all the thread objects.  
	 */
	private void killThreads()
	{
		Debug.print("Master> killing %d threads", threadList.size());

		for (SlaveThread thread : threadList)
		{
			Debug.print("Master> terminating slave thread " + thread.getId());

			if (thread.isAlive())
			{
				thread.terminate();
				try {
					thread.join();
				} catch (InterruptedException e) {
					Debug.print("Master> join failed for thread " + thread.getId());
				}
			}
		}
	}

	/**
	 * Processes Hello Packet from a slave thread. Registers the router with
	 * the slave thread and replies with the router's current link costs. 
	 * 
	 * @param helloPkt Hello Packet received
	 * @param thread the slave thread that received the packet  
	 */
	public synchronized void processHello(DvrPacket helloPkt, SlaveThread thread)
	{
		// register a node and then reply with the current network topology
		threadMap.put(helloPkt.sourceid, thread);
		thread.send(new DvrPacket(100, helloPkt.sourceid, 1, linkCostMatrix[helloPkt.sourceid]));
		Debug.print(2, "router %d is running", helloPkt.sourceid);
	}

	/**
	 * Processes a routing update packet that came from a slave thread.
	 * Forward this packet to another slave thread if one is running.
	 *
	 * @param packet the incoming DVR packet
	 */
	public synchronized void forwardDvr(DvrPacket packet)
	{
		if (terminated) return;

		// check if destination node is valid
		SlaveThread thread = threadMap.get(packet.destid);

		if (neighbor(packet.sourceid, packet.destid))
		{	
			// if the destination thread is valid, alive, and no link error 
			// forward the packet
			if (thread != null 
				&& thread.isAlive() 
				&& Math.random() >= lossRate) 
			{
				thread.send(packet);
			}
		}
		else
		{
			Debug.print(2, "invalid packet, not neighbors");
		}
	}

	/**
	 * Returns a boolean indicating if two nodes are neighbors 
	 * i.e., if the cost between the two is not INFINITY (999).  
	 * 
	 * @param from source node
	 * @param to destination node
	 * @return if the two nodes are neighbors
	 */
	private boolean neighbor(int from, int to)
	{
		return linkCostMatrix[from][to] != 999;
	}

	/**
	 * Switches to the next network topology and broadcasts it to all slave 
	 * threads. Must be called when the server socket is no longer accepting
	 * incoming connections and the slave threads have been created.
	 */
	public synchronized void update()
	{
		if (terminated) return;
		
		SlaveThread thread;
		linkCostMatrix = topology.next();

		// send new topology update to all slaves
		for (Integer id : threadMap.keySet())
		{
			if (terminated) break;
			thread = threadMap.get(id);

			if (thread != null && thread.isAlive())
			{
				thread.send(new DvrPacket(100, id, 3, linkCostMatrix[id]));
			}
		}
		Debug.print(2, "using network topology #%d of %d", topology.getIndex() + 1, topology.size());
	}

	/**
	 * Set the termination flag, notifying the server object that it should
	 * terminate and close.
	 */
	public void terminate()
	{
		this.terminated = true;
	}
}
