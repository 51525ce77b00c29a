package agent;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import multime.MultiME;

/**
 * The progress screen: a step title and a gauge, shown while the program starts, connects or waits
 * for the server's answer. It counts as visible from then until another screen takes over.
 */
public class Display {

	static {
		MultiME.classLoaded("agent.Display");
	}

	private static Form screen = null;
	private static Gauge gauge;
	private static StringItem text;
	static boolean visible = false;

	private static Form screen() {
		if (screen == null) {
			screen = new Form("");
			gauge = new Gauge(null, false, 100, 0);
			text = new StringItem(null, "");
			screen.append(gauge);
			screen.append(text);
		}
		return screen;
	}

	public static Displayable getMainScreen() {
		visible = true;
		return screen();
	}

	/**
	 * The screen made ready for a new connection.
	 */
	public static Displayable getCurrent() {
		clear();
		setTitle("Подключение");
		return screen;
	}

	public static void setTitle(String title) {
		screen().setTitle(title);
	}

	public static void setProgress(int percent) {
		screen();
		gauge.setValue(percent);
	}

	public static boolean isVisible() {
		return visible;
	}

	/**
	 * Shows the step that a connection has reached, which is also its progress.
	 */
	public static void showCode(int code) {
		setProgress(code);
		JAgent.display.setCurrent(getMainScreen());
	}

	public static void showText(String s) {
		screen();
		text.setText(s);
	}

	/**
	 * Shows the empty screen while a request waits for its answer.
	 */
	public static void clear() {
		setTitle("Ожидание");
		setProgress(0);
		showText("");
		JAgent.display.setCurrent(getMainScreen());
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.Display");
		screen = null;
		visible = false;
	}

	public static void staticSuperCleaningRoutine() {
		screen = null;
		gauge = null;
		text = null;
		visible = false;
	}
}
