package agent;

import java.util.TimerTask;

import multime.MultiME;

/**
 * A timed step: action 8 blinks the icons of the contact list, any other sets the backlight to
 * that level, 0 ending a flash.
 */
public class RefreshTask extends TimerTask {
	private int action;

	static {
		MultiME.classLoaded("agent.RefreshTask");
	}

	public RefreshTask(int action) {
		this.action = action;
	}

	public void run() {
		if (action == 8) UiCommands.listScreen.toggleBlink();
		else JAgent.backlight.setLevel(action);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.RefreshTask");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
