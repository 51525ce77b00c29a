/*
 * Drives two users through one session: alice works the MIDlet's screens while bob, a Peer on his
 * own socket, answers with packets. Each test starts on the screen the previous one left (a in the
 * list, then the open chat; b in that chat; c back in the list), so they pass only in name order.
 */
package agent;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two users that add each other, see each other's presence and exchange messages: alice in the
 * MIDlet, bob a peer on a socket. The tests run in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
	static Peer bob;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.logIn("alice@agent.local", "alice1");
		bob = new Peer("bob@agent.local", "bob1");
	}

	@Test
	public void a_addingAContactAsksTheOtherWhoseGrantShowsPresence() throws Exception {
		Phone.press("Добавить контакт");
		Form form = Phone.waitFor(Form.class);
		Phone.type(form, 0, "bob@agent.local");
		Phone.type(form, 1, "Боб");
		Phone.press("Сохранить");
		Phone.select("Боб");
		// message() waits for the text that alice's add sent, acknowledges it and returns sender
		// and text.
		String[] request = bob.message();
		assertEquals("alice@agent.local", request[0]);
		assertTrue(request[1].startsWith("Здравствуйте"));
		bob.send(0x1020, "alice@agent.local");
		Phone.waitUntil("bob online", () -> Phone.list().indexOf("Боб (в сети)") >= 0);

		bob.send(0x1019, new Integer(0), new Integer(0), "alice@agent.local", "Алиса", "", Message.buildLoginData());
		Contact contact = ContactManager.findContact("bob@agent.local");
		// The request lands as a message with status '?' on the contact captured above.
		Phone.waitUntil("bob's request", () -> contact.messages.size() > 0 && ((Message) contact.messages.lastElement()).status == '?');
		Phone.select("Боб");
		Phone.press("Открыть");
		Phone.waitUntil("the chat", () -> Phone.current() == UiCommands.archiveScreen);
		Phone.press("Авторизовать");
		// await removes what it returns, so this waits for a new packet of that type, not the one
		// the Peer's login took.
		bob.await(0x1037);
	}

	@Test
	public void b_messagesGoBothWaysWithTheirDeliveryShown() throws Exception {
		Phone.press("Написать");
		Phone.waitFor(TextBox.class).setString("Привет :-)");
		Phone.press("Отправить");
		Message sent = (Message) UiCommands.currentContact.messages.lastElement();
		// The sent message reads '!' at once and turns to ' ' after bob's message() acknowledges
		// it.
		assertEquals('!', sent.status);
		String[] got = bob.message();
		// The ":-)" typed reaches bob as this code.
		assertEquals("Привет <###20###img010>", got[1]);
		Phone.waitUntil("the delivery", () -> sent.status == ' ');

		int seq = bob.send(0x1008, new Integer(0), "alice@agent.local", "Как дела? <###20###img000>", " ");
		Phone.waitUntil("the answer in the open chat", () -> ((String) ((Object[]) UiCommands.archiveScreen.rows
				.lastElement())[2]).equals("Как дела? " + CommandCanvas.EMOTICON_CODES[32]));
		// alice's acknowledgement carries bob's sequence number as its id.
		assertEquals(seq, bob.await(0x1012).id);
	}

	@Test
	public void c_ownStatusReachesTheOthersAndOfflineDisconnects() throws Exception {
		Phone.press("Назад");
		Phone.waitUntil("the list", () -> Phone.current() == UiCommands.listScreen);
		// The first int expected in bob's packet for each choice, in the same order.
		int[] statuses = {2, 0, 0};
		String[] choices = {"Отошёл", "Невидимый", "Не в сети"};
		for (int i = 0; i < 3; i++) {
			Phone.press("Статус");
			Phone.choose(choices[i]);
			Packet p = bob.await(0x100F);
			assertEquals(choices[i], statuses[i], BinaryReader.readInt(p.data, 0));
		}
		assertEquals(0, AgentState.loginMode);
	}
}
