/*
 * Builds and parses the protocol packets for chat messages, SMS history, mail, status changes and
 * contact list requests, and holds one message with its status mark. Outgoing text goes through
 * send, which swaps emoticon codes for image tags and keeps the message in messages until
 * updateStatus finds its id. receive and receiveMail turn incoming packets into messages on
 * contacts. sendContactEdit and sendContactAction store their request in the last* fields, which
 * onResponse and onContactResult read back, so each reply is matched to the most recent request.
 */
package agent;

import java.util.Date;
import java.util.Vector;

import multime.MultiME;

/**
A chat message with its status, delivery flag and date text, together with the static routines that send and receive messages and contact list requests.
*/
public class Message {

	static {
		MultiME.classLoaded("agent.a");
	}

	int index = 0;
	int id = 0;
	/**
	Address of the contact that keeps the sent SMS history.
	*/
	public static final String HISTORY_KEY = "sms@history";
	/**
	Sent messages waiting for a delivery status; removed once the status arrives.
	*/
	static Vector messages = new Vector();
	/**
	 * Most recent SMS history record. notifySendStatus reports against it and then clears it.
	 */
	static Message lastSent = null;

	Contact chat = null;
	String body = new String();
	char status = ' ';
	boolean delivered = false;
	String dateText = new String();

	private static Vector emoticonPositions = new Vector();

	public Message() {}

	/**
	 * Used for outgoing messages. Status '!' stays until updateStatus matches id and sets ' ', '#'
	 * or 'X'.
	 */
	public Message(String body, int i) {
		this.body = body;
		id = i;
		dateText = new String();
		delivered = true;
		status = '!';
	}

	/**
	 * Used for incoming messages, where a critical one is marked '?'.
	 */
	public Message(String body, boolean isCritical) {
		this.body = body;
		status = isCritical ? '?' : ' ';
	}

	/**
	 * Rebuilds the shared emoticonPositions list as {position, code index} pairs for every
	 * occurrence of every code in s. After each hit the search resumes past that code, so matches
	 * of one code never overlap, but matches of different codes can.
	 */
	public static void indexEmoticons(String s) {
		emoticonPositions.removeAllElements();
		for (int i = 0; i < CommandCanvas.EMOTICON_CODES.length; i++) {
			int pos = 0;
			while ((pos = s.indexOf(CommandCanvas.EMOTICON_CODES[i], pos)) >= 0) {
				int[] emotData = new int[2];
				emotData[0] = pos;
				emotData[1] = i;
				emoticonPositions.addElement(emotData);
				pos += CommandCanvas.EMOTICON_CODES[i].length();
			}
		}
	}

	/**
	 * Turns image tags back into emoticon codes, reversing send's numbering. Tag index i maps to
	 * code i - 10, wrapped by adding 42, so tag 3 gives code 35 and tag 15 gives code 5. Each
	 * match cuts 16 characters from its start, and the search resumes after the inserted code.
	 */
	public static String replaceImageTags(String msg) {
		for (int i = 0; i < 42; i++) {
			int offset = 0;
			String iconName = "<###20###img0" + BinaryReader.encode(String.valueOf(i)) + ">";
			int pos;
			while ((pos = msg.indexOf(iconName, offset)) >= 0) {
				int emoticonType = i - 10;
				if (emoticonType < 0)
					emoticonType += 42;
				msg = msg.substring(0, pos) + CommandCanvas.EMOTICON_CODES[emoticonType] + msg.substring(pos + 16);
				offset = pos + CommandCanvas.EMOTICON_CODES[emoticonType].length();
			}
		}
		return msg;
	}

	// Takes the earliest indexed emoticon at or after offset out of the list.
	private static int[] nextEmoticon(int offset) {
		if (emoticonPositions.size() == 0)
			return null;
		int[] pos = new int[2];
		pos[0] = Integer.MAX_VALUE;
		// An entry earlier than the best found so far but before offset is deleted in place, and i
		// steps back so the next entry is not skipped. Entries at or past the best so far are kept
		// for later calls.
		for (int i = 0; i < emoticonPositions.size(); i++) {
			int[] data = (int[])emoticonPositions.elementAt(i);
			if (data[0] < pos[0]) {
				if (data[0] >= offset && data[0] < pos[0])
					pos = data;
				else {
					emoticonPositions.removeElementAt(i--);
				}
			}
		}
		// Only stale entries were left, so none lie at or after offset.
		if (pos[0] == Integer.MAX_VALUE)
			return null;
		// The chosen pair is removed so the next call moves on. Because the list is static and
		// used up this way, send calls indexEmoticons right before its loop.
		emoticonPositions.removeElement(pos);
		return pos;
	}

	public static void send(Contact recipient, String text, int messageType,
			boolean isFromHistory) {
		// Empty text sends nothing and records nothing.
		if (text.length() == 0) return;

		Packet p = new Packet(0x1008);
		Message message = new Message(text, p.id);
		message.chat = recipient;
	
		indexEmoticons(text);
		StringBuffer content = new StringBuffer();

		int cursor = 0;
		int[] nextPositions = null;
		while ((nextPositions = nextEmoticon(cursor)) != null) {
			if (nextPositions[0] >= cursor) {
				content.append(text.substring(cursor, nextPositions[0]));

				// Reverses replaceImageTags: code index n goes out as n + 10, or as n - 32 when n
				// is above 31. So code 5 becomes tag 15 and code 35 becomes tag 3.
				int iconCode = nextPositions[1] + 10;
				if (nextPositions[1] > 31)
					iconCode = nextPositions[1] - 32;
				cursor = nextPositions[0] + CommandCanvas.EMOTICON_CODES[nextPositions[1]].length();
				content.append("<###20###img0" + BinaryReader.encode(String.valueOf(iconCode)) + ">");
			}
		}
		content.append(text.substring(cursor));

		String body = content.toString();

		// The size is a 4-byte message type plus, for each of the address, the body and the
		// trailing " " string, 4 bytes and its characters. The body's length is used because the
		// conversion below keeps one character per character.
		p.data = new byte[4 + (4 + recipient.address.length()) + (4 + body.length()) + (4 + 1)];

		BinaryReader.writeInt(p.data, 0, messageType);
		BinaryReader.writeString(p.data, 4, recipient.address);

		content = new StringBuffer();
		for (int i = 0; i < body.length(); i++) {
			char ch = body.charAt(i);
			// Characters above 255 are shifted down by 848, which moves U+0410..U+044F to 192..255
			// so each fits one byte. For example, U+0410 (1040) becomes 192.
			if (ch > 255)
				content.append((char) (ch - 848));
			else
				content.append(ch);
		}
		BinaryReader.writeString(p.data, 8 + recipient.address.length(), content.toString());
		BinaryReader.writeString(p.data, 12 + recipient.address.length() + body.length(), " ");

		// When offline the packet is not sent, but the message is still recorded below.
		if (AgentState.state != 0)
			AgentState.socket.send(p);
	
		// Only types without bit 8 are tracked for a delivery status. Unless resent from history,
		// they are also added to the recipient's chat.
		if ((messageType & 8) == 0) {
			synchronized (messages) {
				message.id = p.id;
				messages.addElement(message);
			}
			if (!isFromHistory)
				recipient.addMessage(message, false);
		}
	}

	/**
	 * Latin spellings of the 32 letters from А to Я in alphabet order, indexed by transliterate.
	 */
	static String[] translitTable = {"a", "b", "v", "g",
			"d", "e", "zh", "z", "i",
			"j", "k", "l", "m", "n",
			"o", "p", "r", "s", "t",
			"u", "f", "h", "c", "ch",
			"sh", "sch", "`", "y",
			"'", "e", "yu", "ya"};

	public static String transliterate(String message) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < message.length(); i++) {
			char ch = message.charAt(i);
			// For upper case, ch - 848 - 192 gives 0..31, so 'Б' (1041) gives 1 and then "B".
			// Lower case subtracts 224 instead. Ё and ё lie outside both ranges and are handled on
			// their own.
			if (ch >= '\u0410' && ch <= '\u042f') {
				s.append(translitTable[ch - 848 - 192].toUpperCase());
			} else if (ch >= '\u0430' && ch <= '\u044f')
				s.append(translitTable[ch - 848 - 224]);
			else if (ch == '\u0401') s.append("Yo");
			else if (ch == '\u0451') s.append("yo");
			else s.append(ch);
		}
		return s.toString();
	}

	/**
	 * Sends packet 0x1039 with a zero int, "+" + address and the text. It then files "address:
	 * text" under the HISTORY_KEY contact, which is made on first use, and makes the record
	 * lastSent.
	 */
	public static void recordHistory(Contact recipient, String address,
			String message) {
		if (message.length() == 0)
			return;
		Packet p = new Packet();
		p.type = 0x1039;
		p.data = new byte[4 + (4 + 1 + address.length()) + (4 + message.length())];
		BinaryReader.writeInt(p.data, 0, 0);
		BinaryReader.writeString(p.data, 4, "+" + address);
		BinaryReader.writeString(p.data, 8 + 1 + address.length(), message.toString());

		AgentState.socket.send(p);
		Message msgRecord = new Message(address + ": " + message, p.id);

		Contact destination = ContactManager.findContact(HISTORY_KEY);
		if (destination == null) destination = ContactManager.createContact(HISTORY_KEY);
		destination.addMessage(msgRecord, false);

		lastSent = msgRecord;
	}

	/**
	 * Packet layout: message type, flags, then sender and body, each as a 4-byte length followed
	 * by its characters.
	 */
	public static void receive(byte[] msg) {
		int p = 0;
		int msgType = BinaryReader.readInt(msg, p);
		p += 4;
		int msgFlags = BinaryReader.readInt(msg, p);
		p += 4;
		int strLength = BinaryReader.readInt(msg, p);
		p += 4;
		String sender = BinaryReader.readString(msg, p, strLength);
		int strLength2 = BinaryReader.readInt(msg, p + strLength);
		String body = BinaryReader.readString(msg, p + strLength + 4, strLength2);
		// When flag 4 is clear, packet 0x1011 goes back with the sender and the message type.
		if ((msgFlags & 4) == 0) {
			Packet p2 = new Packet();
			p2.type = 0x1011;
			p2.data = new byte[4 + sender.length() + 4];
			BinaryReader.writeString(p2.data, 0, sender);
			BinaryReader.writeInt(p2.data, 4 + sender.length(), msgType);
			AgentState.socket.send(p2);
		}

		// With flag 0x400 clear the body is stored as a message. With it set, the body is ignored,
		// and a known sender only gets lastSeen updated and its open view redrawn.
		if ((msgFlags & 0x400) == 0) {
			Message messageObj = new Message(body, (msgFlags & 8) != 0);
			Contact contact = ContactManager.findContact(sender);

			// An unknown sender gets a contact only when its address has '@' past the first
			// character. Senders with no '@' are also shown in a dialog.
			if (contact == null && sender.indexOf('@') > 0)
				contact = ContactManager.createContact(sender);
			if (contact != null)
				contact.addMessage(messageObj, true);

			if (sender.indexOf('@') < 0)
				UiCommands.showMessage(sender, body);
		} else {
			Contact statusUpdate = ContactManager.findContact(sender);
			if (statusUpdate != null) {
				statusUpdate.lastSeen = System.currentTimeMillis();
				try {
					if (JAgent.display.getCurrent() == UiCommands.archiveScreen &&
						UiCommands.currentContact == statusUpdate) {
						UiCommands.showChat(false, true);
					} else if (JAgent.display.getCurrent() == UiCommands.listScreen) {
						UiCommands.show(true);
					}
				} catch (Exception e) {
					UiCommands.close();
				}
			}
		}
	}

	/**
	 * Matches the confirmed packet id against pending messages. Status 0 sets ' ', 32774 sets '#',
	 * and any other value sets 'X'. Only the first match is updated and removed, and its chat is
	 * redrawn if it is on screen.
	 */
	public static synchronized void updateStatus(int confirm, int status) {
		synchronized (messages) {
			for (int i = 0; i < messages.size(); i++) {
				Message message = (Message) messages.elementAt(i);
				if (message.id == confirm) {
					switch (status) {
					case 0:
						message.status = ' ';
						break;
					case 32768 + 6:
						message.status = '#';
						break;
					default:
						message.status = 'X';
					}
					message.chat.setMessageStatus(message.index,
							message.status);
					messages.removeElementAt(i);
					if (JAgent.display.getCurrent() == UiCommands.archiveScreen && UiCommands.currentContact == message.chat)
						UiCommands.showChat(false, true);
					break;
				}
			}
		}
	}

	/**
	 * Status 1 changes nothing and keeps lastSent. Any other status shows the text with the code
	 * and clears lastSent, so each record is reported at most once.
	 */
	public static void notifySendStatus(int status) {
		if (lastSent == null)
			return;
		synchronized (lastSent) {
			if (lastSent != null && status != 1) {
				String dialog = lastSent.body + "\n\nСтатус: " + status;
				UiCommands.showMessage("Статус отправки СМС", dialog);
				lastSent = null;
			}
		}
	}

	public static synchronized void receiveMail(byte[] data) {
		// The first 8 bytes are copied back in the 0x101e reply, the length sits at offset 8, and
		// the mail text starts at 12.
		int len = BinaryReader.readInt(data, 8);
		String message = BinaryReader.readString(data, 12, len);
		String buffer = null;
		String sender = new String();
		int pos = 0;
		int msgFlags = 0;
		String nextBoundary = new String();
		String date = new String();
		try {
			// Reads header lines up to the first empty one. It keeps From, the hex X-MRIM-Flags
			// and Boundary, and from Date it keeps six characters starting at the last space,
			// space included. For example, "X-MRIM-Flags: 0008" gives 8, which marks the message
			// critical.
			do {
				int next = message.indexOf('\n', pos);
				buffer = message.substring(pos, next);
				pos = next + 1;
				int colon = buffer.indexOf(':');
				if (colon > 0) {
					String headerName = buffer.substring(0, colon);
					if (headerName.compareTo("From") == 0) {
						sender = buffer.substring(colon + 2);
					} else if (headerName.compareTo("X-MRIM-Flags") == 0) {
						msgFlags = Integer.parseInt(buffer.substring(colon + 2), 16);
					} else if (headerName.compareTo("Boundary") == 0) {
						nextBoundary = buffer.substring(colon + 2);
					} else if (headerName.compareTo("Date") == 0) {
						int space = buffer.lastIndexOf(' ');
						date = buffer.substring(space, space + 6);
					}
				}
			} while (buffer.length() != 0);
			// The body runs from after the empty line to two characters before the next boundary.
			// If any step throws, parsing stops and buffer keeps whatever it held at that point.
			buffer = message.substring(pos, message.indexOf(nextBoundary, pos) - 2);
		} catch (Exception e) {}

		Message messageObj = new Message(buffer, (msgFlags & 8) != 0);
		messageObj.dateText = date;

		// Unlike receive, mail from an unknown address always creates a contact.
		Contact emailSender = ContactManager.findContact(sender);
		if (emailSender == null)
			emailSender = ContactManager.createContact(sender);

		emailSender.addMessage(messageObj, true);
	
		Packet ack = new Packet();
		ack.type = 0x101e;
		ack.data = new byte[8];
		for (int i = 0; i < 8; i++)
			ack.data[i] = data[i];
		AgentState.socket.send(ack);
	}

	/**
	 * Sends packet 0x1020 with the current contact's address and clears the top byte of its
	 * forFlags, so 0x01000005 becomes 0x000005.
	 */
	public static void resetFlags() {
		Packet p = new Packet(0x1020);
		p.data = new byte[4 + UiCommands.currentContact.address.length()];
		BinaryReader.writeString(p.data, 0,
				UiCommands.currentContact.address);
		AgentState.socket.send(p);
		UiCommands.currentContact.forFlags &= 0xFFFFFF;
	}

	/**
	 * Stores the requested state at once. When online, the state is sent in packet 0x1022 and the
	 * open chat or archive view is refreshed; when offline, a connect is started instead. State 2
	 * stamps lastSync, and a request of 0 then disconnects and closes the UI.
	 */
	public static void setStatus(int requestedState) {
		Packet p = new Packet(0x1022);
		p.data = new byte[4];
		AgentState.state = requestedState;
		MultiME.out.println(requestedState);
		if (AgentState.isOnline()) {
			// 3, a contact's invisible, goes out with the invisible bit, as the menu's 0x80000001 does
			if (requestedState == 3)
				requestedState = AgentState.state |= 0x80000000;
			BinaryReader.writeInt(p.data, 0, requestedState);
			AgentState.socket.send(p);
			if (JAgent.display.getCurrent() == UiCommands.chatScreen)
				UiCommands.close();
			else if (JAgent.display.getCurrent() == UiCommands.archiveScreen)
				UiCommands.showChat(false, true);
		} else {
			AgentState.connect();
		}
		if (AgentState.state == 2)
			lastSync.setTime(new Date().getTime());
		if (requestedState == 0) {
			AgentState.disconnect();
			UiCommands.close();
		}
	}

	public static Date lastSync = new Date();

	private static String lastTarget = null,
			lastText = null;
	private static int lastFlags = 0,
			lastAction = 0;

	private static String greeting = "Здравствуйте. Пожалуйста, добавьте меня в список Ваших контактов.";

	/**
	 * Builds the text sent as the last field of a contact edit: int 2, the profile nickname
	 * (default "USER"), the fixed greeting and four zero bytes, all passed through
	 * Cipher.transform.
	 */
	public static String buildLoginData() {
		String nickname = BinaryReader.getProperty(AgentState.profile,
				"MRIM.NICKNAME",
				"USER");
		byte[] data = new byte[(4 + nickname.length()) +
				(4 + greeting.length()) + 4];
		BinaryReader.writeInt(data, 0, 2);
		int p = 4;
		p += 4 + BinaryReader.writeString(data, p, nickname);
		p += 4 + BinaryReader.writeString(data, p, greeting);
		return Cipher.transform(data);
	}

	public static void sendContactEdit(int action, int outcome,
			String target, String name, String group,
			boolean isGroupEdit) {
		// Does nothing while state is 0, so the last* fields keep the previous request.
		if (AgentState.state == 0)
			return;
		Display.clear();

		Packet p;
		p = new Packet(0x1019);
		String userProfile = buildLoginData();
		p.data = new byte[4 + 4 + (4 + target.length()) +
				(4 + name.length()) +
				(4 + group.length()) +
				(4 + userProfile.length())];
		BinaryReader.writeInt(p.data, 0, action);
		BinaryReader.writeInt(p.data, 4, outcome);
		int offset = 8;
		offset += 4 + BinaryReader.writeString(p.data, offset, target);
		offset += 4 + BinaryReader.writeString(p.data, offset, name);
		offset += 4 + BinaryReader.writeString(p.data, offset, group);
		offset += 4 + BinaryReader.writeString(p.data, offset, userProfile);
		AgentState.socket.send(p);

		// Stored for onResponse, which reports errors against lastTarget and, for action 0, adds
		// the contact.
		lastTarget = target;
		lastText = name;
		lastFlags = outcome;
		lastAction = action;
	}

	/**
	 * Codes 1 to 6 get a message text, and 0 or any other code gives an empty string.
	 */
	private static String errorMessage(int responseCode) {
		String errMsg = new String();
		switch (responseCode) {
		case 1:
			errMsg = "Переданные данные были некорректны";
			break;
		case 2:
			errMsg = "Произошла внутренняя ошибка сервера";
			break;
		case 3:
			errMsg = "Пользователь не существует";
			break;
		case 4:
			errMsg = "Некорректное имя пользователя";
			break;
		case 5:
			errMsg = "Уже есть в контакт-листе";
			break;
		case 6:
			errMsg = "Не больше 20-ти групп";
			break;
		}
		return errMsg;
	}

	public static void onResponse(int responseCode, int serverId) {
		String outcome = errorMessage(responseCode);
		if (responseCode != 0)
			UiCommands.showMessage("Ошибка запроса", lastTarget + ": " + outcome);
		else {
			try {
				if (lastAction == 0) {
					Contact newContact = null;
					// Reuses an existing contact with the same address or appends a new one with
					// serverId. Errors here are dropped so the screen still refreshes.
					if ((newContact = ContactManager.findContact(lastTarget)) == null) {
						newContact = new Contact(serverId);
						ContactManager.contacts.addElement(newContact);
					}
					newContact.address = lastTarget;
					newContact.nickname = lastText;
					newContact.status = 0;
					newContact.forFlags = 1;
					newContact.kind = ContactManager.PRIORITY_HIGH;
					// The "phone" address gets TYPE_PHONE and forFlags 0 instead of PRIORITY_HIGH
					// and 1.
					if (newContact.address.equals("phone")) {
						newContact.kind = ContactManager.TYPE_PHONE;
						newContact.forFlags = 0;
					}
				}
			} catch (Exception e) {}
			// When the search result screen exists, it is shown instead of UiCommands.show(false).
			if (ContactSearch.resultScreen != null)
				ContactSearch.showResult();
			else {
				UiCommands.pending = null;
				UiCommands.show(false);
			}
			// Queued with callSerially, so ContactManager runs on the event thread after pending
			// screen updates.
			JAgent.display.callSerially(new ContactManager());
		}
	}

	/**
	 * Sends packet 0x101b with id, flags, kind, address, name and an empty string, and is skipped
	 * while offline.
	 */
	public static void sendContactAction(int contactId, int flags,
			int kind, String target, String name) {
		if (AgentState.state == 0)
			return;
		Display.clear();
		Packet p = new Packet(0x101b);
		p.data = new byte[4 + 4 + 4 + (4 + target.length()) +
				(4 + name.length()) + 4];
		BinaryReader.writeInt(p.data, 0, contactId);
		BinaryReader.writeInt(p.data, 4, flags);
		BinaryReader.writeInt(p.data, 8, kind);
		int p2 = 12;
		p2 += 4 + BinaryReader.writeString(p.data, p2, target);
		p2 += 4 + BinaryReader.writeString(p.data, p2, name);
		p2 += 4 + BinaryReader.writeString(p.data, p2, new String());
		AgentState.socket.send(p);

		lastTarget = target;
		lastText = name;
		// The fields are stored crosswise: onContactResult reads lastAction as the flags sent and
		// lastFlags as the kind.
		lastFlags = kind;
		lastAction = flags;
	}

	public static void sendCurrent(int flags) {
		// A current contact with flag 8 is always sent with 0 instead of flags.
		flags = (UiCommands.currentContact.flags & 8) != 0 ? 0 : flags;

		sendContactAction(UiCommands.currentContact.id, flags,
				UiCommands.currentContact.kind, UiCommands.currentContact.address,
				UiCommands.currentContact.nickname);
	}

	/**
	 * Applies the confirmed change to UiCommands.currentContact, which must still be the contact
	 * the request was sent for. Action 0 sets name and kind, zeroes flags and moves a hidden
	 * contact back. Action 1 removes the contact from both lists. Actions 4, 8 and 16 add that
	 * value to flags, and 16 also moves the contact to hiddenContacts.
	 */
	public static void onContactResult(int responseCode) {
		String result = errorMessage(responseCode);
		if (responseCode != 0) {
			UiCommands.showMessage("Ошибка запроса", lastTarget + ": " + result);
		} else {
			if (lastAction == 0) {
				UiCommands.currentContact.nickname = lastText;
				UiCommands.currentContact.kind = lastFlags;
				UiCommands.currentContact.flags = 0;

				if (ContactManager.hiddenContacts.contains(UiCommands.currentContact)) {
					ContactManager.hiddenContacts.removeElement(UiCommands.currentContact);
					ContactManager.contacts.addElement(UiCommands.currentContact);
				}
			} else if (lastAction == 1) {
				UiCommands.currentContact.refresh();
				ContactManager.contacts.removeElement(UiCommands.currentContact);
				ContactManager.hiddenContacts.removeElement(UiCommands.currentContact);
			} else if (lastAction == 4)
				UiCommands.currentContact.flags = UiCommands.currentContact.flags + 4;
			else if (lastAction == 8)
				UiCommands.currentContact.flags = UiCommands.currentContact.flags + 8;
			else if (lastAction == 16) {
				UiCommands.currentContact.flags = UiCommands.currentContact.flags + 16;
				ContactManager.contacts.removeElement(UiCommands.currentContact);
				ContactManager.hiddenContacts.addElement(UiCommands.currentContact);
			}
			// A non-zero returnTo picks the screen to go back to. Otherwise UiCommands.show(false)
			// runs and pending is cleared.
			if (UiCommands.returnTo != 0)
				UiCommands.goBack(UiCommands.returnTo);
			else {
				UiCommands.show(false);
				UiCommands.pending = null;
			}
			JAgent.display.callSerially(new ContactManager());
		}
	}
	/**
	 * Puts every non-final static field back to its declared initial value, repeating what the
	 * static initializer and field declarations do.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.a");
		messages = new Vector();
		lastSent = null;
		emoticonPositions = new Vector();
		translitTable = new String[] {
				"a", "b", "v", "g", "d", "e", "zh", "z",
				"i", "j", "k", "l", "m", "n", "o", "p", "r",
				"s", "t", "u", "f", "h", "c", "ch", "sh",
				"sch", "`", "y", "\'", "e", "yu", "ya"};
		lastSync = new Date();
		lastTarget = null;
		lastText = null;
		lastFlags = 0;
		lastAction = 0;
		greeting = "Здравствуйте. Пожалуйста, добавьте меня в " +
				"список Ваших контактов.";
	}

	/**
	 * Nulls the references and zeroes the counters, so staticClinitSuperClone must rebuild the
	 * vectors and the table before send or transliterate are used again.
	 */
	public static void staticSuperCleaningRoutine() {
		messages = null;
		lastSent = null;
		emoticonPositions = null;
		translitTable = null;
		lastSync = null;
		lastTarget = null;
		lastText = null;
		lastFlags = 0;
		lastAction = 0;
		greeting = null;
	}
}
