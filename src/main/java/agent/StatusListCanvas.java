/*
 * Adds a status bar to the command canvas, showing the position as "current/total", a fixed status
 * icon, and sound and alarm icons that blink. setStatus stores what to show and starts a
 * one-second timer while either icon is enabled, cancelling it otherwise. toggleBlink flips the
 * phase and repaints, so the icons appear on every other phase. Key presses update current from
 * the selection.
 */
package agent;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;
import multime.misc.PublicKeys;

public class StatusListCanvas extends CommandCanvas implements PublicKeys {
  private int current;
  private int total;
  private boolean showAlarmIcon;
  private boolean blinkPhase = false;
  private boolean showSoundIcon;
  private final int refreshPeriodMs = 1000;
  private Timer refreshTimer;
  private int iconSize;
  private int barHeight;

  static {
    MultiME.classLoaded("agent.d");
  }

  public StatusListCanvas(String title, boolean wrap) {
    super(title, wrap);
    iconSize = CommandCanvas.icons.getHeight();
    barHeight = super.theme.scaled(iconSize);
  }

  public void setStatus(int current, int total, boolean showAlarmIcon, boolean showSoundIcon) {
    try {
      this.current = current;
      this.total = total;
      this.showAlarmIcon = showAlarmIcon;
      this.showSoundIcon = showSoundIcon;

      if (showAlarmIcon || showSoundIcon) {
        // A running timer is kept, so repeated calls never stack schedules.
        if (refreshTimer == null) {
          refreshTimer = new Timer();
          RefreshTask refreshTask = new RefreshTask(8);
          refreshTimer.schedule(refreshTask, refreshPeriodMs, refreshPeriodMs);
        }
      }
      else {
        if (refreshTimer != null) {
          refreshTimer.cancel();
          refreshTimer = null;
        }
      }

      refresh();
    }
    catch (Exception e) {
         e.printStackTrace();
    }
  }

  public void toggleBlink() {
    blinkPhase = !blinkPhase;
    refresh();
  }

  public void paintStatusBar(Graphics g) {
    g.setClip(0, 0, width, barHeight);
    g.setColor(theme.background);
    g.fillRect(0, 0, width, barHeight);
    g.setColor(textColor);
    g.drawString(current + "/" + total, 2, 0, Graphics.TOP | Graphics.LEFT);
    // icons are cut out of a horizontal strip by clipping
    int rightEdge = width - iconSize - 4;
    g.setClip(rightEdge, 0, iconSize, iconSize);
    g.drawImage(icons, rightEdge - IconSet.statusIcon * iconSize, 0, Graphics.TOP | Graphics.LEFT);
    // The slots step left by iconSize + 8 whether or not the sound icon is drawn, so the alarm
    // icon keeps a fixed place.
    rightEdge -= iconSize + 8;
    if (showSoundIcon && blinkPhase) {
      g.setClip(rightEdge, 0, iconSize, iconSize);
      g.drawImage(icons, rightEdge - 6 * iconSize, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (showAlarmIcon && blinkPhase) {
      rightEdge -= iconSize + 8;
      g.setClip(rightEdge, 0, iconSize, iconSize);
      g.drawImage(icons, rightEdge - 5 * iconSize, 0, Graphics.TOP | Graphics.LEFT);
    }

  }

public static void staticClinitSuperClone() {
MultiME.classLoaded("agent.d");
}

public static void staticSuperCleaningRoutine() {
}

public void keyPressed(int keyCode){MultiME.globalKeyPressed(this,keyCode);}

/**
 * current becomes the 1-based selection, capped at total, so selection 0 shows 1.
 */
public void __keyPressed(int keyCode){super.__keyPressed(keyCode);current = Math.min(selected + 1, total);}

public void keyRepeated(int keyCode){MultiME.globalKeyRepeated(this,keyCode);}

public void __keyRepeated(int keyCode){super.__keyRepeated(keyCode);}

public void keyReleased(int keyCode){MultiME.globalKeyReleased(this,keyCode);}

public void __keyReleased(int keyCode){super.__keyReleased(keyCode);}
}
