package agent;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * The program's one drawn screen: a band on top (the title, or a subclass's status bar) and rows
 * below it. LIST_MODE rows are choices with an icon and a selection; FIELDS_MODE rows are "label
 * value" fields, LEFT and RIGHT giving PREV and NEXT; ARCHIVE_MODE rows are messages, emoticons
 * drawn as pictures while graphics are on.
 */
public class CommandCanvas extends Canvas {
	static final int LIST_MODE = 1;
	static final int FIELDS_MODE = 2;
	static final int ARCHIVE_MODE = 3;
	/** Message.send and replaceImageTags map code i to and from image tag i + 10, modulo 42. */
	static final String[] EMOTICON_CODES = {":-)", ":-(", ";-)", ":-D", ":-P", ":-O", ":-*",
			"8-)", ":'(", ":-|", ":-/", ":-[", ":-]", ">:-(", "O:-)", ":-$", ":-!", "B-)", ":-X",
			"%-)", "X-(", ":-@", "=-O", ":-\\", "]:->", "@}->--", "*HEART*", "*STAR*", "*SUN*",
			"*COFFEE*", "*BEER*", "*CAKE*", "*GIFT*", "*MUSIC*", "*PHONE*", "*MAIL*", "*SLEEP*",
			"*OK*", "*NO*", "*YES*", "*HI*", "*BYE*"};
	static final Command PREV = new Command("Пред.", Command.SCREEN, 8);
	static final Command NEXT = new Command("След.", Command.SCREEN, 9);

	static {
		MultiME.classLoaded("agent.CommandCanvas");
	}

	/** A strip of square icons side by side: 0..3 the statuses, 4 phone, 5 alarm, 6 sound, 7 not
	 * authorized. */
	static Image icons = null;
	/** The emoticons, in the order of EMOTICON_CODES, as a strip like icons. */
	static Image smiles = null;
	private static boolean graphics = false;

	/** Colours and sizes of the screens. */
	static class Theme {
		int background = 0xFFFFFF;
		int selection = 0xC0D0FF;

		/** The height of a band that holds an item of the given height. */
		int scaled(int size) {
			return size + size / 4;
		}
	}

	Theme theme = new Theme();
	int width;
	int textColor = 0x000000;
	int mode = LIST_MODE;
	/** Rows, each {Integer icon or null, label, text, Integer value}. */
	Vector rows = new Vector();
	int selected = 0;
	/** The first line drawn. */
	int top = 0;
	private boolean wrap;
	private boolean scrollable = true;
	private CommandListener listener = null;
	private Command defaultCommand = null;
	private Font font = Font.getDefaultFont();

	/**
	 * With wrap, moving past the last row comes back to the first and the other way round.
	 */
	public CommandCanvas(String title, boolean wrap) {
		setTitle(title);
		this.wrap = wrap;
		width = getWidth();
	}

	/**
	 * Loads the icon and emoticon strips.
	 */
	public static void init() {
		icons = load("/icons.png");
		smiles = load("/smiles.png");
	}

	private static Image load(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return Image.createImage(16, 16);
		}
	}

	/**
	 * Graphics on draws icons and emoticons; off shows text alone.
	 */
	public static void setVisible(boolean on) {
		graphics = on;
	}

	/**
	 * Shows the keys of the drawn screens on the progress screen.
	 */
	public static void showKeys() {
		Display.showText("2/8 вверх/вниз, 4/6 пред./след., 5 выбор");
	}

	public void setMode(int mode) {
		this.mode = mode;
		if (mode == FIELDS_MODE) {
			addCommand(PREV);
			addCommand(NEXT);
		}
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public void setLeftCommand(Command c) {
		addCommand(c);
	}

	public void addSoftCommand(Command c) {
		addCommand(c);
	}

	/**
	 * The default command also comes with the FIRE key.
	 */
	public void addDefaultCommand(Command c) {
		addCommand(c);
		defaultCommand = c;
	}

	public void setCommandListener(CommandListener l) {
		super.setCommandListener(l);
		listener = l;
	}

	public void addChoice(String text, int value) {
		addChoice(-1, text, value);
	}

	public void addChoice(int icon, String text, int value) {
		rows.addElement(new Object[] {icon < 0 ? null : new Integer(icon), "", text, new Integer(value)});
	}

	/**
	 * Sets row index, adding empty rows before it where there are none.
	 */
	public void addField(String label, String value, int index) {
		while (rows.size() <= index)
			rows.addElement(new Object[] {null, "", "", new Integer(rows.size())});
		rows.setElementAt(new Object[] {null, label, value, new Integer(index)}, index);
	}

	/**
	 * The value of the selected row, or -1 when there are none.
	 */
	public int getSelected() {
		if (selected >= rows.size()) return -1;
		return ((Integer) ((Object[]) rows.elementAt(selected))[3]).intValue();
	}

	public void refresh() {
		repaint();
	}

	public void show() {
		UiCommands.setCurrent(this);
	}

	private int iconSize() {
		return icons.getHeight();
	}

	private int lineHeight() {
		return theme.scaled(Math.max(font.getHeight(), iconSize()));
	}

	/** How many lines fit below the band. */
	int lines() {
		return Math.max(1, (getHeight() - theme.scaled(iconSize())) / lineHeight());
	}

	/**
	 * The band on top; a subclass may draw its status bar there instead of the title.
	 */
	public void paintStatusBar(Graphics g) {
		g.setColor(textColor);
		g.drawString(getTitle() == null ? "" : getTitle(), 2, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void paint(Graphics g) {
		width = getWidth();
		int height = getHeight();
		g.setClip(0, 0, width, height);
		g.setColor(theme.background);
		g.fillRect(0, 0, width, height);
		g.setFont(font);
		paintStatusBar(g);
		int lineHeight = lineHeight();
		int y = theme.scaled(iconSize());
		Vector lines = layout();
		for (int i = top; i < lines.size() && y < height; i++, y += lineHeight) {
			Object[] line = (Object[]) lines.elementAt(i);
			g.setClip(0, y, width, lineHeight);
			if (mode == LIST_MODE && ((Integer) line[0]).intValue() == selected) {
				g.setColor(theme.selection);
				g.fillRect(0, y, width, lineHeight);
			}
			int x = 2;
			for (int j = 1; j < line.length; j++) {
				if (line[j] instanceof String) {
					g.setColor(textColor);
					g.drawString((String) line[j], x, y, Graphics.TOP | Graphics.LEFT);
					x += font.stringWidth((String) line[j]);
				} else {
					Image strip = mode == LIST_MODE ? icons : smiles;
					int n = ((Integer) line[j]).intValue();
					g.setClip(x, y, iconSize(), iconSize());
					g.drawImage(strip, x - n * iconSize(), y, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, y, width, lineHeight);
					x += iconSize() + 2;
				}
			}
		}
	}

	/**
	 * The screen's lines: each {Integer row, then its pieces: text, or Integer icon/emoticon}.
	 * List rows take one line; others are wrapped at spaces to the width.
	 */
	Vector layout() {
		Vector lines = new Vector();
		for (int r = 0; r < rows.size(); r++) {
			Object[] row = (Object[]) rows.elementAt(r);
			Vector line = new Vector();
			line.addElement(new Integer(r));
			int x = 2;
			if (row[0] != null && graphics) {
				line.addElement(row[0]);
				x += iconSize() + 2;
			}
			Vector pieces = split((String) row[1] + (String) row[2]);
			for (int i = 0; i < pieces.size(); i++) {
				Object piece = pieces.elementAt(i);
				int w = piece instanceof String ? font.stringWidth((String) piece) : iconSize() + 2;
				if (mode != LIST_MODE && x + w > width && line.size() > 1) {
					lines.addElement(toArray(line));
					line = new Vector();
					line.addElement(new Integer(r));
					x = 2;
				}
				line.addElement(piece);
				x += w;
			}
			lines.addElement(toArray(line));
		}
		return lines;
	}

	/**
	 * Words with their spaces, and emoticons as their Integer index while graphics are on.
	 */
	private Vector split(String text) {
		Vector pieces = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			int emoticon = -1;
			for (int k = 0; graphics && mode == ARCHIVE_MODE && k < EMOTICON_CODES.length; k++)
				if (text.startsWith(EMOTICON_CODES[k], i)) emoticon = k;
			if (i == text.length() || emoticon >= 0 || text.charAt(i) == ' ' || text.charAt(i) == '\n') {
				int end = i < text.length() && text.charAt(i) == ' ' ? i + 1 : i;
				if (end > start) pieces.addElement(text.substring(start, end));
				start = end;
				if (emoticon >= 0) {
					pieces.addElement(new Integer(emoticon));
					i += EMOTICON_CODES[emoticon].length() - 1;
					start = i + 1;
				} else if (i < text.length() && text.charAt(i) == '\n') {
					start = i + 1;
				}
			}
		}
		return pieces;
	}

	private static Object[] toArray(Vector v) {
		Object[] a = new Object[v.size()];
		v.copyInto(a);
		return a;
	}

	/**
	 * UP and DOWN move the selection or scroll; LEFT and RIGHT give PREV and NEXT in FIELDS_MODE;
	 * FIRE gives the default command.
	 */
	public void __keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		int count = mode == LIST_MODE ? rows.size() : layout().size();
		int step = action == UP ? -1 : action == DOWN ? 1 : 0;
		if (step != 0 && count > 0 && (mode == LIST_MODE || scrollable)) {
			int at = (mode == LIST_MODE ? selected : top) + step;
			if (at < 0) at = wrap ? count - 1 : 0;
			if (at >= count) at = wrap ? 0 : count - 1;
			if (mode == LIST_MODE) {
				selected = at;
				if (selected < top) top = selected;
				if (selected >= top + lines()) top = selected - lines() + 1;
			} else top = at;
		} else if (listener != null && mode == FIELDS_MODE && (action == LEFT || action == RIGHT)) {
			listener.commandAction(action == LEFT ? PREV : NEXT, this);
		} else if (listener != null && defaultCommand != null && action == FIRE) {
			listener.commandAction(defaultCommand, this);
		}
		repaint();
	}

	public void __keyRepeated(int keyCode) {
		__keyPressed(keyCode);
	}

	public void __keyReleased(int keyCode) {
	}

	public void keyPressed(int keyCode){MultiME.globalKeyPressed(this,keyCode);}

	public void keyRepeated(int keyCode){MultiME.globalKeyRepeated(this,keyCode);}

	public void keyReleased(int keyCode){MultiME.globalKeyReleased(this,keyCode);}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.CommandCanvas");
		icons = null;
		smiles = null;
		graphics = false;
	}

	public static void staticSuperCleaningRoutine() {
		icons = null;
		smiles = null;
		graphics = false;
	}
}
