package agent;

import java.util.Vector;

import multime.MultiME;

/**
 * A contact of the list and its message history. address is "phone" for a phone contact,
 * nickname the name shown, value the phone numbers, kind the group (or one of
 * ContactManager's kinds), status the presence, flags and forFlags the contact's and the server's
 * flags; pinned marks unread messages.
 */
public class Contact implements Runnable {

	static {
		MultiME.classLoaded("agent.Contact");
	}

	int id;
	String address = "";
	String nickname = "";
	String value = "";
	int kind = 0;
	int status = 0;
	int flags = 0;
	int forFlags = 0;
	boolean pinned = false;
	long lastSeen = 0;
	Vector messages = new Vector();

	public Contact(int id) {
		this.id = id;
	}

	/**
	 * Reads what toRecord wrote, then the history that run stored.
	 */
	public Contact(String record) {
		String[] f = new String[7];
		int start = 0;
		for (int i = 0; i < 7; i++) {
			int end = i < 6 ? record.indexOf('\t', start) : record.length();
			f[i] = record.substring(start, end);
			start = end + 1;
		}
		id = Integer.parseInt(f[0]);
		kind = Integer.parseInt(f[1]);
		flags = Integer.parseInt(f[2]);
		forFlags = Integer.parseInt(f[3]);
		address = f[4];
		nickname = f[5];
		value = f[6];
		String[] history = store().loadStrings();
		for (int i = 0; history != null && i < history.length; i++) {
			int tab = history[i].indexOf('\t');
			Message message = new Message(history[i].substring(tab + 1), false);
			message.dateText = history[i].substring(2, tab);
			message.status = history[i].charAt(0);
			message.delivered = history[i].charAt(1) == '>';
			addMessage(message, false);
		}
	}

	public String toRecord() {
		return id + "\t" + kind + "\t" + flags + "\t" + forFlags + "\t" + address + "\t" + nickname + "\t"
				+ value;
	}

	/**
	 * Stores the history, each message as its status mark, '>' for a sent one or '<', its time, a
	 * tab and its text.
	 */
	public void run() {
		String[] history = new String[messages.size()];
		for (int i = 0; i < history.length; i++) {
			Message message = (Message) messages.elementAt(i);
			history[i] = "" + message.status + (message.delivered ? '>' : '<') + message.dateText + '\t'
					+ message.body;
		}
		store().saveStrings(history);
	}

	/**
	 * Empties the history, stored one included, as when the contact is removed.
	 */
	public void refresh() {
		messages.removeAllElements();
		pinned = false;
		RecordStorage.deleteStore(UiCommands.storePrefix + "H" + id);
	}

	/**
	 * An incoming message marks the contact unread and notifies; an open chat with it is redrawn.
	 */
	public void addMessage(Message message, boolean incoming) {
		message.chat = this;
		message.index = messages.size();
		messages.addElement(message);
		if (incoming) {
			pinned = true;
			Notifier.show(2);
		}
		if (JAgent.display.getCurrent() == UiCommands.archiveScreen
				&& UiCommands.currentContact == this)
			UiCommands.showChat(false, true);
		else if (incoming && JAgent.display.getCurrent() == UiCommands.listScreen)
			UiCommands.show(true);
	}

	public void setMessageStatus(int index, char status) {
		((Message) messages.elementAt(index)).status = status;
	}

	private RecordStorage store() {
		return new RecordStorage(UiCommands.storePrefix + "H" + id);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.Contact");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
