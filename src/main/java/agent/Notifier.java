package agent;

import multime.MultiME;

/**
 * Tells the user of an event with a sound and the backlight: 1 a contact came online, 2 a message
 * came in.
 */
public class Notifier {
	static String mediaType = "audio/midi";

	static {
		MultiME.classLoaded("agent.Notifier");
	}

	public static void show(int event) {
		try {
			SoundPlayer.playSound(event == 1 ? "online.mid" : "message.mid");
		} catch (Exception e) {}
		JAgent.backlight.flash();
		JAgent.getTimer().schedule(new RefreshTask(0), BacklightController.timeout);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.Notifier");
		mediaType = "audio/midi";
	}

	public static void staticSuperCleaningRoutine() {
		mediaType = null;
	}
}
