import cpsc441.a4.shared.DvrPacket;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Stand-in for the client routers, which are separate programs and not part
 * of this project. It runs no routing algorithm. It sends a hello (type 0, to
 * the server's id 100), prints every packet it receives, answers each set of
 * link costs (type 1 or 3) with one type 0 packet carrying those costs to each
 * other router it has a link to, and closes on quit (type 2).
 * Run: java -cp target/classes stubs/StubRouter.java routerId [host] [port]
 */
public class StubRouter
{
	public static void main(String[] args) throws Exception
	{
		int id = Integer.parseInt(args[0]);
		String host = args.length > 1 ? args[1] : "localhost";
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 2227;

		Socket socket = new Socket(host, port);
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		out.writeObject(new DvrPacket(id, 100, 0, new int[0]));
		out.flush();

		DvrPacket packet;
		do {
			packet = (DvrPacket) in.readObject();
			System.out.println("recv " + packet);

			if (packet.type == 1 || packet.type == 3)
			{
				for (int i = 0; i < packet.mincost.length; i++)
				{
					if (i != id && packet.mincost[i] != 999)
						out.writeObject(new DvrPacket(id, i, 0, packet.mincost));
				}
				out.flush();
			}
		} while (packet.type != 2);

		socket.close();
	}
}
