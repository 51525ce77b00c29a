/*
 * Builds the contact-list canvas, the chat-history canvas and the text boxes for writing and
 * renaming, and routes all their commands through one shared listener. commandAction tells the
 * screens apart by the Displayable. It handles the chat box and the rename box first, then the
 * list-wide commands, then the commands about a contact. Those take currentContact from the list
 * selection or keep the open chat's. The static currentContact, returnTo, chatScreen and renameBox
 * carry state between calls, and goBack uses returnTo to reopen the chat or the list. Menu picks
 * come back through onResult, which maps the picked index into parallel value arrays.
 */
package agent;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * The screens of the contact list and the chat, and the commands that lead from them.
 */
public class UiCommands implements CommandListener, ResultListener {
	public static final Command BACK = new Command("Назад", Command.BACK, 1);
	public static final Command ADD_CONTACT = new Command("Добавить контакт", Command.SCREEN, 3);
	public static final Command SEARCH = new Command("Поиск", Command.SCREEN, 5);
	static final Command cmdSave = new Command("Сохранить", Command.OK, 1);
	static final Command cmdApply = new Command("Применить", Command.OK, 1);
	/** The record stores of the program are named with it. */
	static final String storePrefix = "agent.";

	private static final Command OPEN = new Command("Открыть", Command.ITEM, 1);
	private static final Command WRITE = new Command("Написать", Command.SCREEN, 1);
	private static final Command SEND = new Command("Отправить", Command.OK, 1);
	private static final Command STATUS = new Command("Статус", Command.SCREEN, 2);
	private static final Command ADD_PHONE = new Command("Добавить телефон", Command.SCREEN, 4);
	private static final Command RENAME = new Command("Переименовать", Command.SCREEN, 6);
	private static final Command DELETE = new Command("Удалить", Command.SCREEN, 7);
	private static final Command FLAGS = new Command("Флаги", Command.SCREEN, 8);
	private static final Command AUTHORIZE = new Command("Авторизовать", Command.SCREEN, 9);
	private static final Command ACCOUNT = new Command("Учётная запись", Command.SCREEN, 10);
	private static final Command EXIT = new Command("Выход", Command.EXIT, 11);

	static final String[] STATUS_NAMES = {"не в сети", "в сети", "отошёл", "невидимый"};
	/** The choices of the status menu and what Message.setStatus gets for each. */
	private static final String[] STATUS_CHOICES = {"В сети", "Отошёл", "Невидимый", "Не в сети"};
	/**
	 * Parallel to STATUS_CHOICES; show() draws a state with the top bit set, such as 0x80000001,
	 * as icon 3.
	 */
	private static final int[] STATUSES = {1, 2, 0x80000001, 0};
	private static final String[] FLAG_CHOICES = {"Обычный", "Всегда видим", "Всегда невидим",
			"Игнорировать"};
	/**
	 * Parallel to FLAG_CHOICES, so picking index 3 sends 16.
	 */
	private static final int[] FLAGS_SENT = {0, 8, 4, 16};
	/**
	 * Menu ids that onResult tells apart; the delete dialog uses id 1 with another listener.
	 */
	private static final int MENU_STATUS = 3;
	private static final int MENU_FLAGS = 4;

	static {
		MultiME.classLoaded("agent.UiCommands");
	}

	/** 0 until Startup has shown the first screen. */
	static int state = 0;
	static CommandCanvas archiveScreen = null;
	static StatusListCanvas listScreen = null;
	/** The text of a message or SMS being written. */
	static TextBox chatScreen = null;
	static Contact currentContact = null;
	/** A request waiting for the server's answer; the answers clear it. */
	static Object pending = null;
	/** Where an answered change of a contact returns: 1 the chat, 0 the list. */
	static int returnTo = 0;
	private static TextBox renameBox = null;
	/**
	 * The one listener of every screen built here, so commandAction must tell the screens apart by
	 * Displayable.
	 */
	private static UiCommands instance = new UiCommands();

	/**
	 * Shows d, the progress screen no longer counting as visible.
	 */
	static void setCurrent(Displayable d) {
		// Clearing the flag first means a later alert() no longer reroutes to the list.
		Display.visible = false;
		JAgent.display.setCurrent(d);
	}

	/**
	 * Shows the contact list rebuilt in the order of ContactManager.reorder; keep holds the selection.
	 */
	public static void show(boolean keep) {
		// The list canvas and its commands are made once and then reused.
		if (listScreen == null) {
			listScreen = new StatusListCanvas("Контакты", false);
			listScreen.addDefaultCommand(OPEN);
			Command[] commands = {WRITE, STATUS, ADD_CONTACT, ADD_PHONE, SEARCH, RENAME, DELETE, FLAGS,
					ACCOUNT, EXIT};
			for (int i = 0; i < commands.length; i++)
				listScreen.addSoftCommand(commands[i]);
			listScreen.setCommandListener(instance);
		}
		int selected = keep ? listScreen.selected : 0;
		boolean unread = false;
		ContactManager.reorder();
		listScreen.rows = new Vector(); // a new one, so that a paint meanwhile never sees rows go
		synchronized (ContactManager.contacts) {
			for (int i = 0; i < ContactManager.count(); i++) {
				Contact c = ContactManager.getContact(i);
				// Phone contacts get icon 4, high-priority ones icon 7 and the others status & 3;
				// a pinned contact shows icon 5 and a leading "* " instead. A status of 2 adds "
				// (отошёл)", while a negative status such as 0x80000001 gets icon 1 and no suffix.
				int icon = c.kind == ContactManager.TYPE_PHONE ? 4
						: c.kind == ContactManager.PRIORITY_HIGH ? 7 : c.status & 3;
				listScreen.addChoice(c.pinned ? 5 : icon, (c.pinned ? "* " : "") + c.nickname
						+ (c.status > 0 ? " (" + STATUS_NAMES[c.status & 3] + ")" : ""), i);
				// Any pinned contact turns on the blinking alarm icon.
				unread |= c.pinned;
			}
		}
		// Clamps the old selection to the new rows; an empty list gives min(selected, -1), then
		// max(0, that) = 0.
		listScreen.selected = Math.max(0, Math.min(selected, listScreen.rows.size() - 1));
		listScreen.top = keep ? Math.min(listScreen.top, listScreen.selected) : 0;
		IconSet.statusIcon = (AgentState.state & 0x80000000) != 0 ? 3 : AgentState.state & 3;
		// The counter shows selected+1 of the row count, and 0/0 for an empty list; the sound icon
		// is always off here.
		listScreen.setStatus(Math.min(listScreen.selected + 1, listScreen.rows.size()), listScreen.rows.size(), unread, false);
		setCurrent(listScreen);
	}

	public static void close() {
		// Any unsent text in the chat box is dropped.
		chatScreen = null;
		show(false);
	}

	public static void closeForm() {
		show(true);
	}

	public static void closeScreen(boolean keep) {
		show(keep);
	}

	/**
	 * With compose, the text box for a message (an SMS for a phone contact) to currentContact;
	 * else its history, keep holding the scroll position, the messages marked read.
	 */
	public static void showChat(boolean compose, boolean keep) {
		if (compose) {
			chatScreen = new TextBox(currentContact.nickname, "", 500, TextField.ANY);
			chatScreen.addCommand(SEND);
			chatScreen.addCommand(BACK);
			chatScreen.setCommandListener(instance);
			setCurrent(chatScreen);
			return;
		}
		// Opening the history clears the pinned mark, which show() draws as unread.
		currentContact.pinned = false;
		archiveScreen.setTitle(currentContact.nickname
				+ (System.currentTimeMillis() - currentContact.lastSeen < 10000 ? " пишет..." : ""));
		archiveScreen.rows = new Vector();
		for (int i = 0; i < currentContact.messages.size(); i++) {
			Message m = (Message) currentContact.messages.elementAt(i);
			// Each row is prefixed by the message status, then "> " if delivered or "< " if not,
			// then the date.
			archiveScreen.addField(m.status + (m.delivered ? "> " : "< ") + m.dateText + " ", Message.replaceImageTags(m.body), i);
		}
		// Without keep, scrolls to the end: 30 laid-out rows with lines() 10 give top 20, and
		// fewer rows than fit give 0.
		if (!keep) archiveScreen.top = Math.max(0, archiveScreen.layout().size() - archiveScreen.lines());
		archiveScreen.addDefaultCommand(WRITE);
		archiveScreen.addSoftCommand(BACK);
		Command[] commands = {AUTHORIZE, RENAME, DELETE, FLAGS};
		for (int i = 0; i < commands.length; i++)
			archiveScreen.addSoftCommand(commands[i]);
		archiveScreen.setCommandListener(instance);
		archiveScreen.refresh();
		setCurrent(archiveScreen);
	}

	/**
	 * Returns where returnTo said, once.
	 */
	public static void goBack(int where) {
		// Reset before acting, so a later answer does not return here again.
		returnTo = 0;
		if (where == 1) showChat(false, true);
		else show(true);
	}

	public static void showError(String title, String text) {
		alert(title, text, AlertType.ERROR);
	}

	public static void showMessage(String title, String text) {
		alert(title, text, AlertType.INFO);
	}

	/**
	 * An alert over the current screen; over the progress screen, over the list.
	 */
	private static void alert(String title, String text, AlertType type) {
		Alert alert = new Alert(title, text, null, type);
		// FOREVER keeps the alert up until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		// Over the progress screen, the list is shown first so the alert sits over the list.
		if (Display.isVisible()) show(true);
		JAgent.display.setCurrent(alert);
	}

	public void commandAction(Command c, Displayable d) {
		if (MultiME.previewCommandAction(this, c, d)) return;
		if (d == chatScreen) {
			if (c == SEND) {
				if (currentContact.kind == ContactManager.TYPE_PHONE) {
					// Appending a comma makes indexOf never -1, so the first number is taken:
					// "123,456" and "123" both give "123".
					int comma = (currentContact.value + ",").indexOf(',');
					Message.recordHistory(currentContact, currentContact.value.substring(0, comma),
							chatScreen.getString());
				} else Message.send(currentContact, chatScreen.getString(), 0, false);
			}
			// SEND and BACK both end writing and show the history scrolled to its end.
			chatScreen = null;
			showChat(false, false);
			return;
		}
		if (d == renameBox) {
			// The new name goes to ContactManager as menu 2 with index -1; BACK returns to where
			// returnTo says.
			if (c == cmdSave) ContactManager.instance.onResult(2, ChoiceDialog.RESULT_OK, -1, renameBox.getString());
			else goBack(returnTo);
			renameBox = null;
			return;
		}
		if (c == ACCOUNT) Startup.showForm();
		else if (c == EXIT) {
			ContactManager.runAllTasks();
			JAgent.shutdown();
		} else if (c == STATUS)
			new ChoiceDialog(MENU_STATUS, JAgent.display, this, "Статус", STATUS_CHOICES, null, CommandCanvas.LIST_MODE);
		else if (c == SEARCH) ContactSearch.buildSearchForm();
		else if (c == ADD_CONTACT) ContactManager.showDefaultAddForm();
		else if (c == ADD_PHONE) ContactManager.showAddPhoneForm();
		else if (c == BACK) close();
		else {
			// the rest concern a contact: the open chat's, or the one selected in the list
			returnTo = d == archiveScreen ? 1 : 0;
			// From the list, the selected row picks the contact, and nothing happens with no
			// selection; from the history, the open chat's contact stays.
			if (d == listScreen) {
				int i = listScreen.getSelected();
				if (i < 0) return;
				currentContact = ContactManager.getContact(i);
			}
			if (c == OPEN) showChat(false, false);
			else if (c == WRITE) showChat(true, false);
			else if (c == AUTHORIZE) Message.resetFlags();
			else if (c == DELETE) {
				// After a delete, the answer returns to the list, not to the chat.
				returnTo = 0;
				// Menu id 1 is answered by ContactManager.instance, not by this listener.
				new ChoiceDialog(1, JAgent.display, ContactManager.instance, "Удалить " + currentContact.nickname + "?",
						new String[] {"Удалить"}, null, CommandCanvas.LIST_MODE);
			} else if (c == RENAME) {
				renameBox = new TextBox("Переименовать", currentContact.nickname, 50, TextField.ANY);
				renameBox.addCommand(cmdSave);
				renameBox.addCommand(BACK);
				renameBox.setCommandListener(this);
				setCurrent(renameBox);
			} else if (c == FLAGS)
				new ChoiceDialog(MENU_FLAGS, JAgent.display, this, "Флаги", FLAG_CHOICES, null, CommandCanvas.LIST_MODE);
		}
	}

	/**
	 * The status and flag menus: a pick goes to Message.setStatus or Message.sendCurrent.
	 */
	public void onResult(int menuId, int result, int index, String text) {
		// A cancel, or no picked index, does nothing.
		if (result != ChoiceDialog.RESULT_OK || index < 0) return;
		if (menuId == MENU_STATUS) Message.setStatus(STATUSES[index]);
		else if (menuId == MENU_FLAGS) Message.sendCurrent(FLAGS_SENT[index]);
	}

	/**
	 * Puts every static field back to its initial value, with a fresh listener instance.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.UiCommands");
		state = 0;
		archiveScreen = null;
		listScreen = null;
		chatScreen = null;
		currentContact = null;
		pending = null;
		returnTo = 0;
		renameBox = null;
		instance = new UiCommands();
	}

	/**
	 * Clears every static field, the shared listener included.
	 */
	public static void staticSuperCleaningRoutine() {
		state = 0;
		archiveScreen = null;
		listScreen = null;
		chatScreen = null;
		currentContact = null;
		pending = null;
		returnTo = 0;
		renameBox = null;
		instance = null;
	}
}
