/*
 * Works on one logged-in MIDlet whose screens carry over between tests, so they pass only in name
 * order. A phone contact gets an SMS, bob is added and renamed from the chat, two restarts read
 * the stored list and turn on automatic login, bob is ignored, and a phone contact is deleted. The
 * Peer bob is made in test c and reused in d.
 */
package agent;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Adding, changing and removing contacts from the list and the chat, an SMS to a phone contact,
 * and a restart that reads back the stored list and configuration. The tests run in the order of
 * their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
	static Peer bob;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.logIn("alice@agent.local", "alice1");
	}

	@Test
	public void a_aPhoneContactIsAddedAndAnSmsToItIsAnswered() throws Exception {
		Phone.press("Добавить телефон");
		Form form = Phone.waitFor(Form.class);
		Phone.type(form, 0, "Мама");
		Phone.type(form, 1, "79161234567");
		Phone.press("Сохранить");
		Phone.select("Мама");
		Phone.press("Написать");
		Phone.waitFor(TextBox.class).setString("Купи хлеб");
		Phone.press("Отправить");
		Alert status = Phone.waitFor(Alert.class);
		assertEquals("Статус отправки СМС", status.getTitle());
		// The status alert names the number, the text and status 0, and the SMS is kept under the
		// history contact.
		assertEquals("79161234567: Купи хлеб\n\nСтатус: 0", status.getString());
		assertEquals(1, ContactManager.findContact(Message.HISTORY_KEY).messages.size());
	}

	@Test
	public void b_aRenameFromTheChatReturnsToIt() throws Exception {
		UiCommands.close();
		Phone.waitUntil("the list", () -> Phone.current() == UiCommands.listScreen);
		Phone.press("Добавить контакт");
		Phone.type(Phone.waitFor(Form.class), 0, "bob@agent.local");
		// Only the address is typed, so the row to select shows as "Контакт".
		Phone.press("Сохранить");
		Phone.select("Контакт");
		Phone.press("Открыть");
		Phone.waitUntil("the chat", () -> Phone.current() == UiCommands.archiveScreen);
		Phone.press("Переименовать");
		Phone.waitFor(TextBox.class).setString("Бобби");
		Phone.press("Сохранить");
		Phone.waitUntil("the chat again", () -> Phone.current() == UiCommands.archiveScreen
				&& "Бобби".equals(Phone.current().getTitle()));
	}

	@Test
	public void c_aRestartReadsTheStoredListHistoryAndConfigurationAndConnectsWhenSet() throws Exception {
		Phone.press("Назад");
		Phone.waitUntil("the list", () -> Phone.current() == UiCommands.listScreen);
		// A restart keeps the record stores, so the login and both contacts come back, but with no
		// connection.
		Phone.restart();
		assertEquals("alice@agent.local", Settings.get(Settings.LOGIN));
		assertTrue(Phone.list(), Phone.list().indexOf("Бобби") >= 0 && Phone.list().indexOf("Мама") >= 0);
		assertFalse(AgentState.isOnline());
		bob = new Peer("bob@agent.local", "bob1");
		bob.send(0x1008, new Integer(0), "alice@agent.local", "Ты где?", " ");
		// As while alice is offline, bob's message draws a reply starting with 0x8006 and is kept.
		assertEquals(0x8006, BinaryReader.readInt(bob.await(0x1012).data, 0));

		Phone.press("Учётная запись");
		((ChoiceGroup) Phone.waitFor(Form.class).get(3)).setSelectedIndex(0, true);
		Phone.press("Войти");
		Phone.waitUntil("the login", () -> AgentState.isOnline());
		Phone.waitUntil("the list", () -> Phone.current() == UiCommands.listScreen);
		Phone.waitUntil("the kept message", () -> ContactManager.findContact("bob@agent.local").messages.size() == 1);
		String time = ((Message) ContactManager.findContact("bob@agent.local").messages.elementAt(0)).dateText;
		assertEquals(6, time.length());
		Phone.restart();
		Phone.waitUntil("the login by itself", () -> AgentState.isOnline());
		// After the automatic login the kept message still has the same date text.
		assertEquals(time, ((Message) ContactManager.findContact("bob@agent.local").messages.elementAt(0)).dateText);
	}

	@Test
	public void d_ignoringHidesStopsMessagesAndAddingAgainIsRefused() throws Exception {
		Phone.waitUntil("the list", () -> Phone.current() == UiCommands.listScreen);
		Phone.select("Бобби");
		Phone.press("Флаги");
		Phone.choose("Игнорировать");
		Phone.waitUntil("bob hidden", () -> Phone.list().indexOf("Бобби") < 0);
		assertTrue(ContactManager.hiddenContacts.contains(UiCommands.currentContact));
		// An ignored contact's message is still acknowledged with its sequence number but is not
		// listed.
		int seq = bob.send(0x1008, new Integer(0), "alice@agent.local", "Ау", " ");
		assertEquals(seq, bob.await(0x1012).id);
		assertTrue(Phone.list(), Phone.list().indexOf("bob@agent.local") < 0);

		Phone.press("Добавить контакт");
		Phone.type(Phone.waitFor(Form.class), 0, "bob@agent.local");
		Phone.press("Сохранить");
		// bob, hidden but still known, cannot be added again.
		assertEquals("bob@agent.local: Уже есть в контакт-листе", Phone.waitFor(Alert.class).getString());
	}

	@Test
	public void e_aDeleteAsksFirst() throws Exception {
		UiCommands.close();
		Phone.select("Мама");
		Phone.press("Удалить");
		// The delete asks in a choice list, answered with its own Удалить.
		Phone.choose("Удалить");
		Phone.waitUntil("mama gone", () -> Phone.list().indexOf("Мама") < 0);
	}
}
