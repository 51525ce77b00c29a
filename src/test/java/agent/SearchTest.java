/*
 * Tests the contact search from the list, with the search form opened afresh before each test. A
 * search by address gives one result that can be added and whose avatar is loaded over HTTP; a
 * search by fields gives two results stepped through with LEFT and RIGHT; a bad address or no
 * match gives an alert.
 */
package agent;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The search from the list: by e-mail and by fields, results one at a time, adding a found user,
 * the avatar, and nothing found.
 */
public class SearchTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.logIn("alice@agent.local", "alice1");
	}

	@Before
	public void openTheSearch() throws Exception {
		// Closing first lets each test start from the list, whatever screen the last one left.
		UiCommands.close();
		Phone.waitUntil("the list", () -> Phone.current() == UiCommands.listScreen);
		Phone.press("Поиск");
		Phone.waitUntil("the search form", () -> "Поиск контактов".equals(Phone.current().getTitle()));
	}

	private static String field(int row) {
		Object[] r = (Object[]) ContactSearch.resultScreen.rows.elementAt(row);
		return r[1] + "" + r[2];
	}

	@Test
	public void aFoundUserIsShownAddedAndItsAvatarOpened() throws Exception {
		Phone.type((Form) Phone.current(), 0, "bob@agent.local");
		Phone.press("Поиск");
		Phone.waitUntil("the result", () -> Phone.current() == ContactSearch.resultScreen);
		assertEquals("Поиск 1 из 1", Phone.current().getTitle());
		assertEquals("Адрес: bob@agent.local", field(1));
		assertEquals("Пол: М", field(5));

		Phone.press("Добавить контакт");
		Form form = Phone.waitFor(Form.class);
		// The add form comes prefilled with the found user's name in item 1.
		assertEquals("Bob", ((javax.microedition.lcdui.TextField) form.get(1)).getString());
		Phone.press("Сохранить");
		Phone.waitUntil("the result again", () -> Phone.current() == ContactSearch.resultScreen);
		assertNotNull(ContactManager.findContact("bob@agent.local"));

		// the stand-in server answers the avatar's request as the proxy
		System.setProperty("http.proxyHost", "localhost");
		// port+2, the third of the ports Phone.start took for the server, serves as the HTTP
		// proxy.
		System.setProperty("http.proxyPort", "" + (Phone.port + 2));
		Phone.press("Образ");
		Phone.waitUntil("the picture", () -> "Образ bob".equals(Phone.current().getTitle())
				&& ((Form) Phone.current()).get(0) instanceof javax.microedition.lcdui.ImageItem);
		Phone.press("Назад");
		Phone.waitUntil("the result again", () -> Phone.current() == ContactSearch.resultScreen);
		java.lang.reflect.Field email = ContactSearch.class.getDeclaredField("email");
		email.setAccessible(true);
		// Swapping the private address for one without an avatar makes the next load fail.
		email.set(null, "nobody@agent.local");
		Phone.press("Образ");
		Phone.waitUntil("the failure told", () -> ((Form) Phone.current()).get(0) instanceof javax.microedition.lcdui.StringItem
				&& ((javax.microedition.lcdui.StringItem) ((Form) Phone.current()).get(0)).getText().startsWith("Образ не загружен"));
		Phone.press("Назад");
		Phone.waitUntil("the result again", () -> Phone.current() == ContactSearch.resultScreen);
	}

	@Test
	public void resultsByFieldsGoBackAndForth() throws Exception {
		((ChoiceGroup) ((Form) Phone.current()).get(4)).setSelectedIndex(1, true);
		Phone.press("Поиск");
		Phone.waitUntil("the result", () -> Phone.current() == ContactSearch.resultScreen);
		assertEquals("Поиск 1 из 2", Phone.current().getTitle());
		CommandCanvas screen = (CommandCanvas) Phone.current();
		screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
		Phone.waitUntil("the second", () -> "Поиск 2 из 2".equals(Phone.current().getTitle()));
		// The screen is read again before each key, as each step may show a new canvas.
		screen = (CommandCanvas) Phone.current();
		screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
		Phone.waitUntil("the first again", () -> "Поиск 1 из 2".equals(Phone.current().getTitle()));
	}

	@Test
	public void anAddressWithoutAtAndNothingFoundAreTold() throws Exception {
		Form form = (Form) Phone.current();
		String[][] cases = {{"nobody", "Неверный адрес"}, {"nobody@agent.local", "Ничего не найдено."}};
		for (int i = 0; i < cases.length; i++) {
			// The alert replaced the form, so the same form is put back for each case.
			JAgent.display.setCurrent(form);
			Phone.waitUntil("the search form", () -> Phone.current() == form);
			Phone.type(form, 0, cases[i][0]);
			Phone.press("Поиск");
			assertEquals(cases[i][1], Phone.waitFor(Alert.class).getString());
		}
	}
}
