/*
 * Shows the account form when no login is stored. On its OK, it writes the three fields and the
 * connect-on-start choice to Settings, saves them and reconnects through AgentState. run sets
 * UiCommands.state to 1. showForm builds the form, and commandAction reads it back by item
 * position through the static form; both commands drop the form afterwards.
 */
package agent;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * The first screen: the account form (login, password, server, connect on start) while no login
 * is stored. Its OK stores them and connects.
 */
public class Startup implements CommandListener {
	static final Command LOGIN = new Command("Войти", Command.OK, 1);
	private static Form form = null;

	static {
		MultiME.classLoaded("agent.Startup");
	}

	public static void run() {
		UiCommands.state = 1;
		// With a login already stored, nothing is shown here.
		if (Settings.get(Settings.LOGIN) == null) showForm();
	}

	static void showForm() {
		form = new Form("Учётная запись");
		form.append(new TextField("Логин", Settings.get(Settings.LOGIN), 64, TextField.EMAILADDR));
		form.append(new TextField("Пароль", Settings.get(Settings.PASSWORD), 32, TextField.PASSWORD));
		form.append(new TextField("Сервер (адрес:порт)", Settings.get(Settings.SERVER), 64, TextField.ANY));
		ChoiceGroup options = new ChoiceGroup(null, Choice.MULTIPLE);
		options.append("Подключаться при запуске", null);
		options.setSelectedIndex(0, Settings.getBool(Settings.CONNECT_ON_START, false));
		form.append(options);
		form.addCommand(LOGIN);
		form.addCommand(UiCommands.BACK);
		form.setCommandListener(new Startup());
		UiCommands.setCurrent(form);
	}

	public void commandAction(Command c, Displayable d) {
		if (MultiME.previewCommandAction(this, c, d)) return;
		if (c == LOGIN) {
			// Fields 0 to 2 go to keys 1 to 3 (LOGIN, PASSWORD, SERVER), so the form's text fields
			// must stay in the order of those keys.
			for (int i = 0; i < 3; i++)
				Settings.put(Settings.LOGIN + i, ((TextField) form.get(i)).getString());
			Settings.put(Settings.CONNECT_ON_START, ((ChoiceGroup) form.get(3)).isSelected(0) ? "1" : "0");
			Settings.save();
			// The old connection is dropped before connecting with the stored account.
			AgentState.disconnect();
			AgentState.connect();
		} else UiCommands.close();
		form = null;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.Startup");
		form = null;
	}

	public static void staticSuperCleaningRoutine() {
		form = null;
	}
}
