/*
 * Runs a relay server on loopback and drives it with three test routers. Each test writes a file
 * of two 3x3 matrices, starts the server on a port that was free a moment before, and connects the
 * routers one at a time; each router sends a hello and reads the reply. The tests then check the
 * replies, relaying between linked routers only, dropping at loss rate 1, the type 3 rows after
 * update(), and quit followed by close after stop().
 */
package cpsc441.a4.server;

import cpsc441.a4.shared.DvrPacket;

import java.io.EOFException;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Runs a RelayServer on a free loopback port with three test routers that
 * speak the protocol over serialized DvrPackets.
 */
public class RelayServerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * These match the two matrices written by start(); 999 marks a missing link, so routers 0 and
	 * 2 are not neighbours in FIRST.
	 */
	private static final int[][] FIRST = {{0, 1, 999}, {1, 0, 2}, {999, 2, 0}};
	private static final int[][] SECOND = {{0, 999, 3}, {999, 0, 4}, {3, 4, 0}};

	private RelayServer server;

	private Router[] routers = new Router[3];

	/**
	 * The routers' side of a connection; every read times out.
	 */
	private static class Router
	{
		private Socket socket;
		private ObjectOutputStream out;
		private ObjectInputStream in;

		Router(int port, int id) throws Exception
		{
			// the master thread opens its server socket after start() returns
			for (int tries = 0; socket == null; tries++) {
				try {
					socket = new Socket(InetAddress.getLoopbackAddress(), port);
				} catch (ConnectException e) {
					// Retries 50 ms apart, about five seconds in all, then rethrows the last
					// refusal.
					if (tries == 100) throw e;
					Thread.sleep(50);
				}
			}
			// A missing packet fails the test after five seconds instead of hanging it.
			socket.setSoTimeout(5000);
			// The output stream must come first, because the input stream's constructor blocks
			// until the server's stream header arrives.
			out = new ObjectOutputStream(socket.getOutputStream());
			in = new ObjectInputStream(socket.getInputStream());
			// The hello is type 0 to the server's id 100, with an empty array.
			send(new DvrPacket(id, 100, 0, new int[0]));
		}

		void send(DvrPacket packet) throws Exception
		{
			out.writeObject(packet);
			out.flush();
		}

		DvrPacket receive() throws Exception
		{
			return (DvrPacket) in.readObject();
		}
	}

	/**
	 * Start a server on the two topologies, connect the three routers and
	 * return the answers to their hellos.
	 */
	private DvrPacket[] start(double lossRate) throws Exception
	{
		File file = folder.newFile("topology.txt");
		Files.writeString(file.toPath(), "0 1 999\n1 0 2\n999 2 0\n\n0 999 3\n999 0 4\n3 4 0\n");
		int port;
		// Binding port 0 picks a free port; it is closed at once so the server can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new RelayServer(port, file.getPath(), lossRate);
		server.start();

		DvrPacket[] replies = new DvrPacket[3];
		// Each router reads its reply before the next connects, so replies[id] belongs to router
		// id.
		for (int id = 0; id < 3; id++) {
			routers[id] = new Router(port, id);
			replies[id] = routers[id].receive();
		}
		return replies;
	}

	private static void assertPacket(DvrPacket packet, int sourceid, int destid, int type, int[] mincost)
	{
		// DvrPacket has no equals, so packets are compared by their toString text.
		assertEquals(new DvrPacket(sourceid, destid, type, mincost).toString(), packet.toString());
	}

	@After
	public void tearDown() throws Exception
	{
		// The null checks cover tests that fail before every router has connected.
		for (Router router : routers)
			if (router != null) router.socket.close();
		if (server != null) server.stop();
	}

	@Test
	public void helloIsAnsweredWithOwnRowOfLinkCosts() throws Exception
	{
		DvrPacket[] replies = start(0.0);
		for (int id = 0; id < 3; id++)
			assertPacket(replies[id], 100, id, 1, FIRST[id]);
	}

	@Test
	public void relaysUnchangedToNeighboursOnly() throws Exception
	{
		start(0.0);
		DvrPacket toNeighbour = new DvrPacket(0, 1, 0, new int[] {0, 1, 999});
		// Router 2 has cost 999 from router 0, so this packet is expected to be dropped.
		routers[0].send(new DvrPacket(0, 2, 0, new int[] {0, 1, 999}));
		routers[0].send(toNeighbour);
		assertEquals(toNeighbour.toString(), routers[1].receive().toString());

		// router 0's packets are handled in order, so the one to router 2 is gone
		DvrPacket fromNeighbour = new DvrPacket(1, 2, 0, new int[] {1, 0, 2});
		routers[1].send(fromNeighbour);
		assertEquals(fromNeighbour.toString(), routers[2].receive().toString());
	}

	@Test
	public void relaysNothingAtLossRateOne() throws Exception
	{
		start(1.0);
		routers[0].send(new DvrPacket(0, 1, 0, new int[] {0, 1, 999}));
		// One second of silence is enough here; the timeout counts as the drop.
		routers[1].socket.setSoTimeout(1000);
		try {
			routers[1].receive();
			fail("packet delivered at loss rate 1.0");
		} catch (SocketTimeoutException e) { /* dropped */ }
	}

	@Test
	public void updateSendsRowsOfNextTopology() throws Exception
	{
		start(0.0);
		// update() is expected to send each router its row of SECOND as type 3.
		server.update();
		for (int id = 0; id < 3; id++)
			assertPacket(routers[id].receive(), 100, id, 3, SECOND[id]);
	}

	@Test
	public void stopSendsQuitAndCloses() throws Exception
	{
		start(0.0);
		server.stop();
		for (int id = 0; id < 3; id++) {
			assertPacket(routers[id].receive(), 100, id, 2, new int[0]);
			try {
				// After quit, the server closes the connection, so the next read hits end of
				// stream.
				routers[id].receive();
				fail("connection still open");
			} catch (EOFException e) { /* closed */ }
		}
	}

	@Test(expected = RuntimeException.class)
	public void startFailsWithoutTopologyFile()
	{
		// start() is expected to throw a RuntimeException when the topology file does not exist.
		new RelayServer(0, new File(folder.getRoot(), "missing.txt").getPath(), 0.0).start();
	}
}
