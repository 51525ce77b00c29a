package agent;

import multime.MultiME;

/**
 * Which icon of CommandCanvas.icons stands for the own status.
 */
public class IconSet {

	static {
		MultiME.classLoaded("agent.IconSet");
	}

	static int statusIcon = 0;

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.IconSet");
		statusIcon = 0;
	}

	public static void staticSuperCleaningRoutine() {
		statusIcon = 0;
	}
}
