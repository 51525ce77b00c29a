/*
 * Main MIDlet of the program. The constructor shows the start screen and loads stored settings,
 * graphics, the archive canvas, contacts and keys, moving the progress bar from 20 to 90. startApp
 * either resumes or does the first start. Static members shared by the program track the running
 * instance, pick the visible screen, hand out one lazily made Timer and end the session.
 */
package agent;

import java.util.Timer;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

/**
The <code>JAgent</code> class is the main MIDlet of the application.  The constructor loads the configuration, graphics, archive screen and keys while showing progress; <tt>startApp()</tt> connects through <tt>AgentState.connect()</tt> when that setting is enabled.
*/
public class JAgent extends FakeMIDlet implements PlayerListener {

	static {
		MultiME.classLoaded("agent.JAgent");
	}

	/**
	 * The running instance. The first startApp sets it and shutdown clears it, so a non-null value
	 * turns a later startApp into a resume.
	 */
	static JAgent current = null;
	static FakeDisplay display;
	static boolean midiIdle = true;

	public JAgent() {
		display = FakeDisplay.getDisplay(this);
		backlight = BacklightController.getInstance(this);
		versionText = "Версия " + getAppProperty("MIDlet-Version");
		display.setCurrent(Display.getMainScreen());

		Display.setTitle("Конфигурация");
		Settings.setDefaults(false);
		try {
			// Settings.setDefaults runs first, so if reading or parsing the stored config throws,
			// the exception is dropped and the defaults stay in force.
			BinaryReader.loadConfig(new String(Cipher.transform(Settings.getBytes(Settings.CONFIG,
					null))));
		} catch (Exception e) {}

		// Setting 38 is in seconds, so the default 5 gives 5000 ms.
		BacklightController.timeout = Settings.getInt(38,
				5) * 1000;
		Display.setProgress(20);

		Display.setTitle("Графика");
		CommandCanvas.init();
		Display.setProgress(40);
		CommandCanvas.setVisible(Settings.getBool(41, false));

		Display.setProgress(60);
		Display.setTitle("Архив");
		UiCommands.archiveScreen = new CommandCanvas(null,
				Settings.getBool(32, false));
		UiCommands.archiveScreen.mode = CommandCanvas.ARCHIVE_MODE;
		ContactManager.loadContacts();
		Display.setProgress(70);

		Display.setTitle("Клавиши");
		CommandCanvas.showKeys();
		Display.setProgress(80);

		Display.setTitle("JAD настройки");
		Display.setProgress(90);
		String platform = System.getProperty("microedition.platform");
		// The match ignores case, and with no platform property isEricsson stays false.
		if (platform != null)
			isEricsson = platform.toLowerCase().indexOf("ericsson") != -1;
	}

	public void startApp() throws MIDletStateChangeException {
		if (current != null) {
			updateDisplay(false);
			return;
		}
		current = this;
		UiCommands.close();

		if (UiCommands.state == 0)
			Startup.run();

		if (Settings.getBool(Settings.CONNECT_ON_START, false))
			AgentState.connect();
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

	/**
	 * Disconnects before notifyDestroyed. current must be set, so this only works after startApp
	 * has run.
	 */
	public static void shutdown() {
		AgentState.disconnect();
		current.destroyApp(true);
		current.notifyDestroyed();
		current = null;
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			player.close();
			midiIdle = true;
		}
	}

	/**
	 * Checked in order: a dialogue clears the current screen, a visible main screen is shown
	 * again, a non-zero connection state runs UiCommands.show(false), and otherwise the UI is
	 * closed.
	 */
	public static void updateDisplay(boolean isDialogue) {
		if (isDialogue) {
			display.setCurrent(null);
		} else if (Display.isVisible()) {
			display.setCurrent(Display.getMainScreen());
		} else if (AgentState.state != 0) {
			UiCommands.show(false);
		} else {
			UiCommands.close();
		}
	}

	private static Timer timer = null;

	/**
	 * cancelTimer throws away the cancelled Timer, which can no longer schedule tasks, so the next
	 * call here makes a fresh one.
	 */
	public static Timer getTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		return timer;
	}

	public static void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	static BacklightController backlight = null;
	static boolean isEricsson = false;

	static String versionText;
	/**
	 * Restores current, midiIdle, backlight and isEricsson to their initial values and leaves
	 * display, versionText and timer as they are.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.JAgent");
		current = null;
		midiIdle = true;
		backlight = null;
		isEricsson = false;
	}

	public static void staticSuperCleaningRoutine() {
		current = null;
		display = null;
		midiIdle = false;
		backlight = null;
		isEricsson = false;
		versionText = null;
		timer = null;
	}
}
