/*
 * Holds one backlight controller whose mode is picked once, from the microedition.profiles
 * property, when it is built. Levels pass through setLevel, which does nothing while setting 38 is
 * 0, skips repeats and reapplies the backlight; only flash mode touches the display.
 */
package agent;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class BacklightController {
  private static final byte MODE_NONE = 0;
  private static final byte MODE_FLASH = 7;

  private byte mode;

  static {
    MultiME.classLoaded("agent.b");
  }

  private static BacklightController instance = null;
  public static int timeout = 5000;
  private static FakeMIDlet midlet;
  private static int level;

  private final void applyBacklight() {
        switch (mode) {
        case MODE_FLASH:
            if (level > 0) {
                FakeDisplay.getDisplay(midlet).flashBacklight(Integer.MAX_VALUE);
            } else {
                FakeDisplay.getDisplay(midlet).flashBacklight(0);
            }
            break;
        }
  }

  private BacklightController(FakeMIDlet midlet) {
    // Starting at -1 means the first setLevel is never skipped as a repeat. A profile such as
    // "MIDP-2.0" matches at index 5, so flash mode is picked, and the level of -1 applies
    // flashBacklight(0).
    level = -1;
    this.midlet = midlet;
    mode = MODE_NONE;
    String profile = System.getProperty("microedition.profiles");

    if (profile.indexOf("2.0") > 0) {
      mode = MODE_FLASH;
    }

    applyBacklight();
  }

  public static BacklightController getInstance(FakeMIDlet midlet) {
    if (instance == null) {
      instance = new BacklightController(midlet);
    }
    return instance;
  }

  public boolean isEnabled() {
    return mode != MODE_NONE;
  }

  public int getMode() {
    return mode;
  }

  public void setLevel(int value) {
    if(Settings.getInt(38,0)==0) return;
    if (this.level == value)
      return;
    this.level = value;
    applyBacklight();
  }

  public void toggle() {
    // The starting level of -1 counts as on, so the first toggle sets 0.
    if (level != 0) setLevel(0);
    else setLevel(255);
  }

  public void flash() {
    onTimeout(timeout);
  }

  public void onTimeout(int delay) {
    setLevel(255);
  }

public static void staticClinitSuperClone() {
MultiME.classLoaded("agent.b");
instance=null;
timeout=5000;
}

public static void staticSuperCleaningRoutine() {
instance=null;
timeout=0;
midlet=null;
level=0;
}
}
