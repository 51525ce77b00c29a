package agent;

import java.util.Hashtable;

import multime.MultiME;

/**
 * The program's settings by number, kept as "key=value" lines in the record store. Key 10 holds
 * the stored configuration, which JAgent's start reads back over the defaults.
 */
public class Settings {
	static final int LOGIN = 1;
	static final int PASSWORD = 2;
	/** host:port of the server's line mode */
	static final int SERVER = 3;
	static final int CONFIG = 10;
	static final int CONNECT_ON_START = 23;

	static {
		MultiME.classLoaded("agent.Settings");
	}

	static Hashtable values = new Hashtable();

	/**
	 * Puts the default of every key in use; unless reset, key 10 gets the stored configuration.
	 */
	public static void setDefaults(boolean reset) {
		values = new Hashtable();
		values.put("23", "0");
		values.put("32", "0");
		values.put("38", "5");
		values.put("41", "0");
		values.put("55", "5");
		String[] lines = reset ? null : storage().loadStrings();
		if (lines != null) {
			StringBuffer config = new StringBuffer();
			for (int i = 0; i < lines.length; i++)
				config.append(lines[i]).append('\n');
			values.put(String.valueOf(CONFIG), config.toString());
		}
	}

	/**
	 * The value one byte a character, as BinaryReader writes it; def when the key has none.
	 */
	public static byte[] getBytes(int key, byte[] def) {
		String value = get(key);
		if (value == null) return def;
		byte[] buff = new byte[4 + value.length()];
		BinaryReader.writeString(buff, 0, value);
		byte[] bytes = new byte[value.length()];
		System.arraycopy(buff, 4, bytes, 0, bytes.length);
		return bytes;
	}

	public static int getInt(int key, int def) {
		try {
			return Integer.parseInt(get(key));
		} catch (Exception e) {
			return def;
		}
	}

	public static boolean getBool(int key, boolean def) {
		return getInt(key, def ? 1 : 0) != 0;
	}

	static String get(int key) {
		return (String) values.get(String.valueOf(key));
	}

	static void put(int key, String value) {
		values.put(String.valueOf(key), value);
	}

	/**
	 * Stores every key; the configuration read at the start is dropped, as what it held is in the
	 * other keys now.
	 */
	static void save() {
		values.remove(String.valueOf(CONFIG));
		storage().saveTable(values);
	}

	private static RecordStorage storage() {
		return new RecordStorage(UiCommands.storePrefix + "C");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.Settings");
		values = new Hashtable();
	}

	public static void staticSuperCleaningRoutine() {
		values = null;
	}
}
