package agent;

import java.util.Hashtable;

import multime.MultiME;

/**
 * Reading and writing of the protocol's fields: little-endian ints, and strings as a 4-byte length
 * followed by one byte a character, Cyrillic shifted by 848 into the upper half of the byte.
 */
public class BinaryReader {

	static {
		MultiME.classLoaded("agent.BinaryReader");
	}

	public static int readInt(byte[] buf, int off) {
		return (buf[off] & 0xFF) | (buf[off + 1] & 0xFF) << 8 | (buf[off + 2] & 0xFF) << 16
				| (buf[off + 3] & 0xFF) << 24;
	}

	public static void writeInt(byte[] buf, int off, int value) {
		buf[off] = (byte) value;
		buf[off + 1] = (byte) (value >> 8);
		buf[off + 2] = (byte) (value >> 16);
		buf[off + 3] = (byte) (value >> 24);
	}

	/**
	 * Bytes 192..255 are 'А'..'я': the 848 shift of Message.send undone.
	 */
	public static String readString(byte[] buf, int off, int len) {
		StringBuffer s = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			int ch = buf[off + i] & 0xFF;
			s.append((char) (ch >= 192 ? ch + 848 : ch));
		}
		return s.toString();
	}

	/**
	 * Writes the length at off and the characters after it; returns the length. Characters above
	 * 255 are shifted down by 848, as Message.send does, so text shifted already stays as it is.
	 */
	public static int writeString(byte[] buf, int off, String s) {
		int len = s.length();
		writeInt(buf, off, len);
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			buf[off + 4 + i] = (byte) (ch > 255 ? ch - 848 : ch);
		}
		return len;
	}

	/**
	 * The two-digit number of an image tag: "7" becomes "07".
	 */
	public static String encode(String number) {
		return number.length() < 2 ? "0" + number : number;
	}

	public static String getProperty(Hashtable table, String key, String def) {
		Object value = table.get(key);
		return value == null ? def : (String) value;
	}

	/**
	 * "a.b.c.d" as 4 bytes; parts that are missing or not numbers stay 0.
	 */
	public static byte[] addressBytes(String address) {
		byte[] bytes = new byte[4];
		int start = 0;
		for (int i = 0; i < 4 && start <= address.length(); i++) {
			int end = address.indexOf('.', start);
			if (end < 0) end = address.length();
			try {
				bytes[i] = (byte) Integer.parseInt(address.substring(start, end));
			} catch (NumberFormatException e) {}
			start = end + 1;
		}
		return bytes;
	}

	/**
	 * Puts each "key=value" line of the stored configuration into Settings; other lines are
	 * skipped.
	 */
	public static void loadConfig(String config) {
		int start = 0;
		while (start < config.length()) {
			int end = config.indexOf('\n', start);
			if (end < 0) end = config.length();
			String line = config.substring(start, end);
			int eq = line.indexOf('=');
			if (eq > 0) Settings.values.put(line.substring(0, eq), line.substring(eq + 1));
			start = end + 1;
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.BinaryReader");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
