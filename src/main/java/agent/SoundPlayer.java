/*
 * Plays a sound resource through the media API. createPlayer finds the resource and builds a
 * player, setVolume maps a 0 to 10 level onto the volume control, and playSound chains them and
 * starts playback. Once a player is made, JAgent.midiIdle is false and later calls get null until
 * it is set true again.
 */
package agent;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import multime.MultiME;

public class SoundPlayer {
  public SoundPlayer(){}
static {
MultiME.classLoaded("agent.f");
}

public static void staticClinitSuperClone() {
MultiME.classLoaded("agent.f");
}

public static void staticSuperCleaningRoutine() {
}

  /**
   * Tries "/" then "/res/". Null when missing, while media is busy, or on any error;
   * JAgent.midiIdle is cleared only once a player exists.
   */
  public static Player createPlayer(String resId) {
    try {
      if (!JAgent.midiIdle) return null;
      InputStream stream = MultiME.getResourceAsStream(JAgent.current.getClass(), "/" + resId,"agent.f");
      if (stream == null) stream = MultiME.getResourceAsStream(JAgent.current.getClass(), "/res/" + resId,"agent.f");
      if (stream == null) return null;
        Player player = Manager.createPlayer(stream, Notifier.mediaType);
        JAgent.midiIdle = false;
        player.addPlayerListener(JAgent.current);
        return player;
    }
    catch (Exception e) {
      return null;
    }
  }

  public static void setVolume(Player player, int volume) {
    try {
      // Controls can only be fetched from a realized player, so realize comes first. prefetch runs
      // only when a volume control exists.
      player.realize();
      VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
      if (vol != null) {
        vol.setLevel(volume * 10);
        player.prefetch();
      }
    } catch (Exception e) {
         // An error here is only printed, and playSound still starts the player.
         MultiME.out.println(e.toString());
    }
  }

  public static void playSound(String id) throws MediaException {
    Player player = createPlayer(id);

    if (player == null) return;

    // Setting 55, default 5 (level 50 of 100).
    setVolume(player, Settings.getInt(55,5));
    player.start();
  }
}
