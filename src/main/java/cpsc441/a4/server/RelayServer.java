package cpsc441.a4.server;

import cpsc441.a4.shared.Debug;

import java.io.IOException;
import java.util.Scanner;

/**
 * Implements a relay server for the Distance Vector Routing Algorithm.  
 * A relay server periodically reads in and broadcasts updated link information
 * to the client routers. It is also responsible for forwarding all the messages 
 * the routers send to each other.     
 */
public class RelayServer
{
	/**
	 * server's port number
	 */
	private int serverPort;
	
	/**
	 * Topology file name
	 */
	private String topologyFile;

	/**
	 * Simulated link error rate
	 */
	private double lossRate;

	/**
	 * Reference to the Master Thread. The Master thread controls all client
	 * threads and coordinates the updates.
	 */
	private MasterThread masterThread = null;

	/**
	 * Create new RelayServer object. The topology file contains the network
	 * connectivity matrix which can consist of multiple sub-topologies that
	 * need to be cycled through on update calls.
	 *  
	 * @param serverPort port number on which the server should listen
	 * @param topologyFile filename with network topology 
	 * @param packetLossRate probability of packet being dropped during communication
	 */
	public RelayServer(int serverPort, String topologyFile, double packetLossRate)
	{
		this.topologyFile = topologyFile;
		this.serverPort = serverPort;
		this.lossRate = packetLossRate;
	}

	/**
	 * Start the server. 
	 * Loads the first topology from a file and waits for connections 
	 * from the client routers.
	 */
	public void start() 
	{	
		try {
			// Create the master thread and start it
			masterThread = new MasterThread(serverPort, topologyFile, lossRate);
			masterThread.start();
		}
		catch (IOException e) 
		{
			Debug.print(e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Update the current network topology with the next one in the file.
	 */
	public void update()
	{
		if (masterThread != null && masterThread.isAlive())
		{
			masterThread.update();
		}
	}

	/**
	 * Stop the server and all threads associated with it. 
	 * If the server has not been started or is already stopped this method 
	 * will have not effect.
	 */
	public void stop()
	{
		if (masterThread != null && masterThread.isAlive())
		{
			Debug.print(2, "server is shutting down...");
			try {
				masterThread.terminate();
				masterThread.join();
			} catch (InterruptedException e) {
				Debug.print(e.getMessage());
				throw new RuntimeException(e);
			}
		}
	}


	/**
	 * Entry point. Accepts command line arguments
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		int port = 2227;
		double rate = 0.0;
		String file = "topology.txt";

		Debug.setLevel(2);

		switch (args.length) {
		case 1: port = Integer.parseInt(args[0]); break;
		case 3: port = Integer.parseInt(args[0]);
			file = args[1];
			rate = Double.parseDouble(args[2]);
			break;
		case 4: if (args[0].equals("-v")) Debug.setLevel(1);
			port = Integer.parseInt(args[1]); 
			file = args[2]; 
			rate = Double.parseDouble(args[3]); 
		default: // do nothing
		}

		System.out.println("Starting the server with parameters:");
		System.out.printf("Local server port: %d\n", port);
		System.out.printf("Topology file name: %s\n", file);
		System.out.printf("Pakcte loss rate: %3.2f\n\n", rate);

		RelayServer s = new RelayServer(port, file, rate);
		s.start();

		System.out.println("Server started.");
		System.out.println("Type: \"quit\" to close, \"update\" to update topology.");
		System.out.println(".....................................");

		Scanner scan = new Scanner(System.in);
		String cmd;

		while (true)
		{
			cmd = scan.next();

			if (cmd.equalsIgnoreCase("quit")) 
			{
				s.stop();
				System.out.println("Server stopped normally.");
				System.exit(0);
			}
			else if (cmd.equalsIgnoreCase("update"))
			{
				s.update();
			}
		}
	}
}
