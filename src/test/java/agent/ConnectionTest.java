/*
 * Checks the connection from a fresh start. The first screen is the account form; a message sent
 * to alice while she is offline waits and arrives once after login, and each way a login can fail
 * leaves an alert and alice offline. The last test feeds a contact-list packet straight to
 * AgentState.receive and checks the list's order, the hidden contact and the row counter. The
 * tests share one MIDlet and run in name order.
 */
package agent;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, the login through line and binary mode, the ways a connection fails, and a message
 * kept while offline. The tests run in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void a_startAsksForTheAccountThenLogsInWhereAMessageKeptOfflineWaits() throws Exception {
		assertEquals("Учётная запись", Phone.current().getTitle());
		Peer bob = new Peer("bob@agent.local", "bob1");
		bob.send(0x1008, new Integer(0), "alice@agent.local", "Ты где?", " ");
		// With alice not yet logged in, the reply's first int must be 0x8006.
		assertEquals(0x8006, BinaryReader.readInt(bob.await(0x1012).data, 0));

		Phone.logIn("alice@agent.local", "alice1");
		assertEquals("Alice", AgentState.profile.get("MRIM.NICKNAME"));
		// a message after it comes in after its acknowledgement went out
		bob.send(0x1008, new Integer(0), "alice@agent.local", "Жду", " ");
		Phone.waitUntil("the kept message and the next", () -> messages(2));
		// The kept message comes first and carries a six-character date text.
		Message kept = (Message) ContactManager.findContact("bob@agent.local").messages.elementAt(0);
		assertEquals("Ты где?", kept.body.trim());
		assertEquals(6, kept.dateText.length());

		AgentState.disconnect();
		Phone.logIn("alice@agent.local", "alice1");
		bob.send(0x1008, new Integer(0), "alice@agent.local", "Вот ты где", " ");
		// Either count ends the wait; the check on element 2 then fails if the kept message came
		// again before the new one.
		Phone.waitUntil("the next message", () -> messages(3) || messages(4));
		assertEquals("the kept one is not sent again", "Вот ты где",
				((Message) ContactManager.findContact("bob@agent.local").messages.elementAt(2)).body);
	}

	private static boolean messages(int n) {
		Contact bob = ContactManager.findContact("bob@agent.local");
		// Null-checked because the contact may not exist before the first message arrives.
		return bob != null && bob.messages.size() == n;
	}

	@Test
	public void b_aWrongPasswordARefusedConnectionABadAddressAndALongLineAreToldAndLeaveOffline() throws Exception {
		// Port 0 takes any free port; its single accept answers one connection with a 45-character
		// line.
		java.net.ServerSocket longLine = new java.net.ServerSocket(0);
		new Thread(() -> {
			try {
				longLine.accept().getOutputStream().write("x23456789x23456789x23456789x23456789x23456789\n".getBytes());
			} catch (Exception e) {}
		}).start();
		// Each case gives a password, a server and the alert's start: a wrong password, port 1
		// with nothing expected to listen, an address without a port, and the long-line server.
		String[][] cases = {{"alice1x", "localhost:" + Phone.port, "Неверный логин или пароль"},
				{"alice1", "localhost:1", "Ошибка соединения"}, {"alice1", "localhost", "Неверный адрес сервера"},
				{"alice1", "localhost:" + longLine.getLocalPort(), "Неверный ответ сервера"}};
		for (int i = 0; i < cases.length; i++) {
			UiCommands.close();
			Phone.waitUntil("the list", () -> Phone.current() == UiCommands.listScreen);
			Phone.press("Учётная запись");
			Form form = Phone.waitFor(Form.class);
			Phone.type(form, 1, cases[i][0]);
			Phone.type(form, 2, cases[i][1]);
			Phone.press("Войти");
			Alert alert = Phone.waitFor(Alert.class);
			assertTrue(alert.getString(), alert.getString().startsWith(cases[i][2]));
			assertEquals(0, AgentState.loginMode);
			assertFalse(AgentState.isOnline());
		}
	}

	/** Records: flags, group, address, name, server flags, status, phones. */
	private static Object[] record(int flags, String address, String name, int serverFlags, int status) {
		return new Object[] {new Integer(flags), new Integer(0), address, name, new Integer(serverFlags),
				new Integer(status), ""};
	}

	@Test
	public void c_aListIsOrderedByStatusThenNameHidesFlaggedReplacesTheOldOneAndCountsTheSelection() throws Exception {
		// The list packet's header; the mask "uussuus" lines up with record(), with u where a
		// record has an int and s where it has a string.
		java.util.Vector fields = new java.util.Vector(java.util.Arrays.asList(new Object[] {new Integer(0),
				new Integer(1), "us", "uussuus", new Integer(0), "g"}));
		Object[][] records = {record(0, "z@x", "Zed", 0, 1), record(0, "a@x", "", 0, 0),
				record(0, "m@x", "Max", 0, 2), record(0, "n@x", "Abe", 1, 1), record(0x10, "h@x", "Hid", 0, 1),
				record(0, "f@x", "Fay", 0, 5),
				record(0, "b@x", "Bad", 0, 0x80000002)};
		for (int i = 0; i < records.length; i++)
			fields.addAll(java.util.Arrays.asList(records[i]));
		Packet list = new Packet(0x1037);
		byte[] data = Peer.data(fields.toArray());
		// Dropping the last six bytes ends the packet inside Bad's record.
		list.data = java.util.Arrays.copyOf(data, data.length - 6);
		AgentState.receive(list);
		Phone.waitUntil("the new list", () -> Phone.list().indexOf("Zed") > 0);
		// Traced: bob's row with its unread mark leads; Abe and Zed, both status 1, come by name;
		// then Max at 2 and Fay at 5; a@x, nameless at 0, shows its address; Hid goes to
		// hiddenContacts and Bad is not listed.
		assertEquals("the unread first, then by status and name; the system contact stays",
				"* bob@agent.local\nAbe (в сети)\nZed (в сети)\nMax (отошёл)\nFay (в сети)\na@x\n", Phone.list());
		assertEquals("h@x", ((Contact) ContactManager.hiddenContacts.elementAt(0)).address);

		StatusListCanvas screen = UiCommands.listScreen;
		screen.selected = 0;
		for (int i = 0; i < 3; i++)
			screen.keyPressed(screen.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
		java.lang.reflect.Field counter = StatusListCanvas.class.getDeclaredField("current");
		counter.setAccessible(true);
		// Three DOWN presses from row 0 bring the private counter to 4.
		Phone.waitUntil("the counter at the 4th row", () -> counter.getInt(screen) == 4);
	}
}
