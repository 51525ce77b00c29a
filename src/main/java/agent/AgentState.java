package agent;

import java.util.Hashtable;

import multime.MultiME;

/**
 * The connection to the server and the own status. A connection starts in line mode (loginMode 1),
 * which reads the address to use, and goes on in binary mode (loginMode 2) there.
 */
public class AgentState {
	static final int HELLO_ACK = 0x1002;
	static final int LOGIN_ACK = 0x1004;
	static final int LOGIN_REJ = 0x1005;
	static final int MESSAGE_ACK = 0x1009;
	static final int USER_STATUS = 0x100F;
	static final int MESSAGE_STATUS = 0x1012;
	static final int USER_INFO = 0x1015;
	static final int ADD_CONTACT_ACK = 0x101A;
	static final int MODIFY_CONTACT_ACK = 0x101C;
	static final int OFFLINE_MESSAGE = 0x101D;
	static final int ANKETA_INFO = 0x1033;
	static final int CONTACT_LIST = 0x1037;
	static final int LOGIN = 0x1038;
	static final int SMS_ACK = 0x103A;

	static {
		MultiME.classLoaded("agent.AgentState");
	}

	static AgentSocket socket = new AgentSocket();
	/** The own status: 0 offline, 1 online, 2 away, 0x80000001 invisible. */
	static int state = 0;
	/** 1 once the server accepted the login. */
	static int online = 0;
	/** 0 while no connection is up or starting. */
	static int loginMode = 0;
	/** The account's properties, as the server sends them after the login. */
	static Hashtable profile = new Hashtable();
	private static int lastId = 0;

	public static boolean isOnline() {
		return online != 0;
	}

	/**
	 * Connects to the configured server with the own status, online when it is 0. Does nothing
	 * while a connection is up or starting. Each connection gets a socket of its own, so that the
	 * thread of one closed before finds its own socket closed.
	 */
	public static void connect() {
		if (loginMode != 0) return;
		if (state == 0) state = 1;
		loginMode = 1;
		socket = new AgentSocket();
		socket.connect(Settings.get(Settings.SERVER));
	}

	public static void disconnect() {
		loginMode = 0;
		online = 0;
		state = 0;
		socket.close();
		ContactManager.setAllStatus(0);
		if (JAgent.display.getCurrent() == UiCommands.listScreen) UiCommands.show(true);
	}

	public static int nextId() {
		return ++lastId;
	}

	/**
	 * The line of the line mode is the address of the binary mode; a disconnect meanwhile ends it.
	 */
	public static void handleLine(String address) {
		socket.close();
		if (loginMode != 1) return;
		loginMode = 2;
		socket.connect(address);
	}

	/**
	 * Hands each incoming packet to the handler that exists for it; others are dropped.
	 */
	public static void receive(Packet packet) {
		byte[] data = packet.data;
		switch (packet.type) {
		case HELLO_ACK:
			String login = Settings.get(Settings.LOGIN);
			String password = Settings.get(Settings.PASSWORD);
			Packet p = new Packet(LOGIN);
			p.data = new byte[4 + login.length() + 4 + password.length() + 4];
			int offset = 4 + BinaryReader.writeString(p.data, 0, login);
			offset += 4 + BinaryReader.writeString(p.data, offset, password);
			BinaryReader.writeInt(p.data, offset, state);
			socket.send(p);
			break;
		case LOGIN_ACK:
			online = 1;
			Display.setProgress(50);
			break;
		case LOGIN_REJ:
			AgentException.report(new AgentException(121, 0));
			break;
		case USER_INFO:
			for (int o = 0; o < data.length;) {
				int l = BinaryReader.readInt(data, o);
				String key = BinaryReader.readString(data, o + 4, l);
				o += 4 + l;
				l = BinaryReader.readInt(data, o);
				profile.put(key, BinaryReader.readString(data, o + 4, l));
				o += 4 + l;
			}
			break;
		case CONTACT_LIST:
			ContactManager.load(data);
			break;
		case USER_STATUS:
			ContactManager.setStatus(BinaryReader.readString(data, 8, BinaryReader.readInt(data, 4)),
					BinaryReader.readInt(data, 0));
			break;
		case MESSAGE_ACK:
			Message.receive(data);
			break;
		case MESSAGE_STATUS:
			Message.updateStatus(packet.id, BinaryReader.readInt(data, 0));
			break;
		case OFFLINE_MESSAGE:
			Message.receiveMail(data);
			break;
		case ADD_CONTACT_ACK:
			Message.onResponse(BinaryReader.readInt(data, 0), BinaryReader.readInt(data, 4));
			break;
		case MODIFY_CONTACT_ACK:
			Message.onContactResult(BinaryReader.readInt(data, 0));
			break;
		case SMS_ACK:
			Message.notifySendStatus(BinaryReader.readInt(data, 0));
			break;
		case ANKETA_INFO:
			ContactSearch.loadResults(data);
			break;
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.AgentState");
		socket = new AgentSocket();
		state = 0;
		online = 0;
		loginMode = 0;
		profile = new Hashtable();
		lastId = 0;
	}

	public static void staticSuperCleaningRoutine() {
		socket = null;
		state = 0;
		online = 0;
		loginMode = 0;
		profile = null;
		lastId = 0;
	}
}
