package agent;

import multime.MultiME;

/**
 * The one encoding of bytes as text that the stored configuration and the authorization request
 * need: one character a byte, as BinaryReader reads strings.
 */
public class Cipher {

	static {
		MultiME.classLoaded("agent.Cipher");
	}

	public static String transform(byte[] data) {
		return BinaryReader.readString(data, 0, data.length);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.Cipher");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
