package agent;

import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * A second user of the stand-in server, speaking the binary protocol over a plain socket.
 */
class Peer implements Runnable {
	private Socket socket;
	private OutputStream out;
	private final Vector received = new Vector();

	Peer(String login, String password) throws Exception {
		socket = new Socket("localhost", Phone.port + 1);
		out = socket.getOutputStream();
		new Thread(this).start();
		send(0x1001);
		send(0x1038, login, password, new Integer(1));
		await(0x1037);
	}

	/** Packet data of ints and strings. */
	static byte[] data(Object... fields) {
		byte[] data = new byte[1000];
		int o = 0;
		for (Object f : fields) {
			if (f instanceof Integer) BinaryReader.writeInt(data, o, (Integer) f);
			else o += BinaryReader.writeString(data, o, (String) f);
			o += 4;
		}
		return java.util.Arrays.copyOf(data, o);
	}

	/** Sends a packet of ints and strings; returns its sequence number. */
	int send(int type, Object... fields) throws Exception {
		Packet p = new Packet(type);
		p.id = (int) (Math.random() * 100000);
		p.data = data(fields);
		out.write(p.toBytes());
		return p.id;
	}

	/** The next packet of that type that came, waiting for it. */
	Packet await(int type) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
			synchronized (received) {
				for (int i = 0; i < received.size(); i++) {
					Packet p = (Packet) received.elementAt(i);
					if (p.type == type) {
						received.removeElementAt(i);
						return p;
					}
				}
			}
		fail("no packet " + Integer.toHexString(type));
		return null;
	}

	/** An incoming message's sender and text, acknowledged as the client does. */
	String[] message() throws Exception {
		Packet p = await(0x1009);
		int l = BinaryReader.readInt(p.data, 8);
		String from = BinaryReader.readString(p.data, 12, l);
		String text = BinaryReader.readString(p.data, 16 + l, BinaryReader.readInt(p.data, 12 + l));
		send(0x1011, from, new Integer(BinaryReader.readInt(p.data, 0)));
		return new String[] {from, text};
	}

	void close() throws Exception {
		socket.close();
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[44];
			while (true) {
				in.readFully(header);
				Packet p = new Packet(BinaryReader.readInt(header, 12));
				p.id = BinaryReader.readInt(header, 8);
				p.data = new byte[BinaryReader.readInt(header, 16)];
				in.readFully(p.data);
				received.addElement(p);
			}
		} catch (Exception e) {}
	}
}
