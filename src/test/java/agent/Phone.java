package agent;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import agentserver.AgentServer;

/**
 * Runs the stand-in server and the agent MIDlet in the headless emulator, and works its screens
 * as a user would: commands pressed by their label, fields typed into.
 */
class Phone {
	static int port;
	static AgentServer server;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** The server on three free ports in a row, then the MIDlet, with no account stored yet; its
	 * first screen is up on return. */
	static void start() throws Exception {
		for (port = 20000 + (int) (Math.random() * 20000);; port += 3) {
			try {
				new ServerSocket(port + 1).close();
				server = AgentServer.start(port, "stubs/agentserver/users.tsv");
				break;
			} catch (java.io.IOException e) {}
		}
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "agent.JAgent"});
		waitUntil("the first screen, the account form", () -> current() != null
				&& "Учётная запись".equals(current().getTitle()));
	}

	static void waitUntil(String what, Condition condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
			try {
				if (condition.holds()) return;
			} catch (RuntimeException e) {} // a screen being rebuilt meanwhile
		Displayable d = current();
		fail("waited in vain for " + what + "; on screen: " + (d == null ? null : d.getTitle())
				+ (d instanceof javax.microedition.lcdui.Alert ? ": " + ((javax.microedition.lcdui.Alert) d).getString() : ""));
	}

	static Displayable current() {
		return JAgent.display == null ? null : JAgent.display.getCurrent();
	}

	static <T> T waitFor(Class<T> type) throws Exception {
		waitUntil("a " + type.getSimpleName(), () -> type.isInstance(current()));
		return type.cast(current());
	}

	/** Presses the command of that label on the screen now shown. */
	static void press(String label) throws Exception {
		Displayable d = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		Vector all = (Vector) commands.invoke(d);
		for (int i = 0; i < all.size(); i++) {
			Command c = (Command) all.elementAt(i);
			if (c.getLabel().equals(label)) {
				((CommandListener) listener.invoke(d)).commandAction(c, d);
				return;
			}
		}
		fail("no command " + label + " on " + d);
	}

	static void type(Form form, int item, String text) {
		((TextField) form.get(item)).setString(text);
	}

	/** Logs in from the account form (from the list's command when the list is shown) as that user
	 * of users.tsv and waits for the contact list. */
	static void logIn(String login, String password) throws Exception {
		if (current() == UiCommands.listScreen) press("Учётная запись");
		waitUntil("the account form", () -> "Учётная запись".equals(current().getTitle()));
		Form form = (Form) current();
		type(form, 0, login);
		type(form, 1, password);
		type(form, 2, "localhost:" + port);
		press("Войти");
		waitUntil("the login", () -> AgentState.isOnline() && current() == UiCommands.listScreen);
	}

	/** The contact list's rows as shown, without their icons. */
	static String list() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < UiCommands.listScreen.rows.size(); i++)
			s.append(((Object[]) UiCommands.listScreen.rows.elementAt(i))[2]).append('\n');
		return s.toString();
	}

	/** Selects the contact list's row that starts with that name. */
	static void select(String name) throws Exception {
		waitUntil(name + " in the list", () -> current() == UiCommands.listScreen && list().indexOf(name) >= 0);
		Vector rows = UiCommands.listScreen.rows;
		for (int i = 0; i < rows.size(); i++)
			if (((String) ((Object[]) rows.elementAt(i))[2]).replace("* ", "").startsWith(name))
				UiCommands.listScreen.selected = i;
	}

	/** Ends the MIDlet from its exit command and starts it again in the same emulator, which
	 * keeps the record stores. */
	static void restart() throws Exception {
		press("Выход");
		waitUntil("the end", () -> JAgent.current == null);
		((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitUntil("the start", () -> JAgent.current != null && current() == UiCommands.listScreen);
	}

	/** Picks the choice of that text in the choice list shown, with its OK. */
	static void choose(String text) throws Exception {
		waitUntil("a choice list", () -> current() instanceof ChoiceDialog);
		ChoiceDialog list = (ChoiceDialog) current();
		for (int i = 0; i < list.rows.size(); i++)
			if (text.equals(((Object[]) list.rows.elementAt(i))[2])) list.selected = i;
		press("OK");
		waitUntil("the choice list gone", () -> current() != list);
	}
}
