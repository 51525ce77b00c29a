package agent;

import multime.MultiME;

/**
 * One packet of the binary protocol: a 44-byte header (signature, version, sequence number, type,
 * data length, then 24 reserved bytes, each a little-endian int) followed by the data.
 */
public class Packet {
	static final int SIGNATURE = 0xDEADBEEF;
	static final int VERSION = 0x10009;
	static final int HEADER_SIZE = 44;

	static {
		MultiME.classLoaded("agent.Packet");
	}

	/** Sequence number; AgentSocket.send gives each outgoing packet the next one. */
	int id = 0;
	int type = 0;
	byte[] data = new byte[0];

	public Packet() {}

	public Packet(int type) {
		this.type = type;
	}

	public byte[] toBytes() {
		byte[] buff = new byte[HEADER_SIZE + data.length];
		BinaryReader.writeInt(buff, 0, SIGNATURE);
		BinaryReader.writeInt(buff, 4, VERSION);
		BinaryReader.writeInt(buff, 8, id);
		BinaryReader.writeInt(buff, 12, type);
		BinaryReader.writeInt(buff, 16, data.length);
		System.arraycopy(data, 0, buff, HEADER_SIZE, data.length);
		return buff;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.Packet");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
