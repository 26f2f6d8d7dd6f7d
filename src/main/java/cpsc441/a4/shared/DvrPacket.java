package cpsc441.a4.shared;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Packet exchanged between the relay server and the client routers as a
 * serialized object. The server's id is 100; the server sends type 1 (the
 * router's link costs), type 2 (quit) and type 3 (link costs of the next
 * topology).
 */
public class DvrPacket implements Serializable
{
	/**
	 * id of the sender
	 */
	public int sourceid;

	/**
	 * id of the receiver
	 */
	public int destid;

	/**
	 * packet type
	 */
	public int type;

	/**
	 * link costs or distance vector carried by the packet
	 */
	public int[] mincost;

	/**
	 * Create a new packet.
	 * @param sourceid id of the sender
	 * @param destid id of the receiver
	 * @param type packet type
	 * @param mincost link costs or distance vector
	 */
	public DvrPacket(int sourceid, int destid, int type, int[] mincost)
	{
		this.sourceid = sourceid;
		this.destid = destid;
		this.type = type;
		this.mincost = mincost;
	}

	public String toString()
	{
		return "[DvrPacket src=" + sourceid + " dest=" + destid + " type=" + type
			+ " mincost=" + Arrays.toString(mincost) + "]";
	}
}
