package cpsc441.a4.server;

import cpsc441.a4.shared.Debug;
import cpsc441.a4.shared.DvrPacket;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SlaveThread extends Thread {
	
	/**
	 * termination flag
	 */
	private volatile boolean terminated = false;
	
	/**
	 * when the client terminates, switch this flag to prevent any
	 * send operations on the socket 
	 */
	private boolean canSend = true;
	
	/**
	 * socket read timeout value in msec
	 */
	private final int SOCKET_TIMEOUT = 1*1000;
	
	/**
	 * wait at least this long for ACK_CLOSE 
	 */
	private final int CLOSE_WAIT = 1*1000;
	
	/**
	 * connection to a client routing node 
	 */
	private Socket socket;
	
	/**
	 * Master thread controlling all the slave threads.
	 */
	private MasterThread master;
	
	/**
	 * output stream to write updates 
	 */
	private ObjectOutputStream socketOutput;
	
	/**
	 * input stream to read incoming updates from
	 */
	private ObjectInputStream socketInput;

	/**
	 * Create a new slave thread to handle a given connection.
	 * @param master Master thread responsible so we can signal it
	 * 		if we get disconnected 
	 * @param socket connection to the client
	 */
	public SlaveThread(MasterThread master, Socket socket) throws IOException {
		this.socket = socket;
		this.master = master;
		socket.setSoTimeout(SOCKET_TIMEOUT);
		socketOutput = new ObjectOutputStream(socket.getOutputStream());
		try {
			socketInput = new ObjectInputStream(socket.getInputStream());
		} catch (IOException e) {
			// no stream header from the client: release the connection
			socket.close();
			throw e;
		}
		socketInput.setObjectInputFilter(
			ObjectInputFilter.Config.createFilter("cpsc441.a4.shared.*;java.lang.*;!*"));
	}

	/**
	 * Main thread loop. Processes all incoming data. Must also send updates.
	 * called when thread.start() is invoked.
	 * 
	 * @see Thread#run()
	 */
	public void run() {
		DvrPacket packet;
		
		int nodeID = 0;
		
		try {
			// PHASE I - wait for the HELLO packet to give us the client's ID
			while (!terminated) {
				try {
					Debug.print("wiating for HELLO");
					packet = (DvrPacket) socketInput.readObject();
					nodeID = packet.sourceid;
					
					Debug.print("Slave#%d> recv " + packet, nodeID);
					
					master.processHello(packet, this);
					break;
				} catch (SocketTimeoutException e) { /* ignore */ } 
			}

			// PHASE II - process routing updates from the client
			while (!terminated) {
				try {
					packet = (DvrPacket) socketInput.readObject();
					
					// got a packet, process it
					Debug.print("Slave#%d> recv " + packet, nodeID);
					
					master.forwardDvr(packet);
				} catch (SocketTimeoutException e) { /* ignore */ } 
			}
			
			// termination requested, close the connection
			packet = new DvrPacket(100, nodeID, 2, new int[0]);
			send(packet);
			Debug.print("Slave#%d> send " + packet, nodeID);
			canSend = false;
			
			// give the client time to respond before closing
			try {  
				Thread.sleep(CLOSE_WAIT); 
			} catch (InterruptedException e) { /* ignore */ }
			
			// clean up
			socketOutput.close();
			socketInput.close();
			socket.close();
		} 
		catch (ClassNotFoundException e)
		{
			Debug.print("Slave> " + e.getMessage());
			throw new RuntimeException(e);
		}
		catch (IOException e) 
		{	
			Debug.print("Slave> " + e.getMessage());
			try {
				socket.close();
			} catch (IOException ignored) { /* ignore */ }
		}
	}
	
	/**
	 * Send a message to the client
	 */
	public void send(DvrPacket packet)
	{
		try
		{
			if (canSend)
			{
				socketOutput.writeObject(packet);
				socketOutput.flush();
			}
		}
		catch (IOException e)
		{
			Debug.print("Slave> send failed");
		}
	}

	/**
	 * Set the termination flag, notifying the thread to finish and close.
	 */
	public void terminate() {
		this.terminated = true;
	}

}
