package agent;

import multime.MultiME;

/**
 * Which icon of CommandCanvas.icons stands for the own status.
 */
public class IconSet {

	static {
		MultiME.classLoaded("agent.IconSet");
	}

	static int use1Icon = 0;

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.IconSet");
		use1Icon = 0;
	}

	public static void staticSuperCleaningRoutine() {
		use1Icon = 0;
	}
}
