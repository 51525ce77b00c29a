/*
 * Shows a list of choices as a canvas that replaces whatever is on the display, keeping the
 * previous screen. A BACK or OK command restores that screen and then reports to the
 * ResultListener. The report carries the menu id given at construction, so one listener can serve
 * several menus.
 */
package agent;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public class ChoiceDialog extends CommandCanvas implements CommandListener, PublicKeys {
  public static final int RESULT_OK = 1;
  public static final int RESULT_CANCEL = 2;
  private int menuId;
  private FakeDisplay display;
  private ResultListener listener;
  private Displayable previousDisplayable;

  static {
    MultiME.classLoaded("agent.c");
  }

  public ChoiceDialog(int menuId, FakeDisplay display, ResultListener listener, String title, String[] choices, int[] groups, int type) {
    super(title, false);
    // Each choice's id is its array index. When groups is given, it must have at least as many
    // entries as choices, taken pairwise.
    for (int i = 0; i < choices.length; i++) {
      if (groups != null) {
        addChoice(groups[i], choices[i], i);
      }
      else {
        addChoice(choices[i], i);
      }
    }

    try {
      this.menuId = menuId;
      this.display = display;
      this.listener = listener;

      setCommandListener(this);
      addSoftCommand(new Command("Назад", Command.BACK, 1));
      addDefaultCommand(new Command("OK",Command.OK,1) );

      setMode(type);

      // Read before setCurrent. Otherwise the dialog would record itself, and closing it would
      // leave it on screen.
      previousDisplayable = display.getCurrent();
      display.setCurrent(this);
    }
    catch (Exception e2) {
         e2.printStackTrace();
    }
  }

  public void commandAction(Command c, Displayable d) {
    // When MultiME consumes the command, the dialog stays open and the listener hears nothing.
    if (MultiME.previewCommandAction(this, c, d)) return;
    display.setCurrent(previousDisplayable);
    // BACK reports CANCEL with index -1, OK the selection; other types only close.
    if (c.getCommandType() == Command.BACK)
      listener.onResult(menuId, RESULT_CANCEL, -1, null);
    if (c.getCommandType() == Command.OK) {
      int r = getSelected();
      listener.onResult(menuId, RESULT_OK, r, null);
    }
  }

public static void staticClinitSuperClone() {
MultiME.classLoaded("agent.c");
}

public static void staticSuperCleaningRoutine() {
}

/**
 * Keys go through MultiME first; the __ methods reach CommandCanvas handling.
 */
public void keyPressed(int keyCode){MultiME.globalKeyPressed(this,keyCode);}

public void __keyPressed(int keyCode){super.__keyPressed(keyCode);}

public void keyRepeated(int keyCode){MultiME.globalKeyRepeated(this,keyCode);}

public void __keyRepeated(int keyCode){super.__keyRepeated(keyCode);}

public void keyReleased(int keyCode){MultiME.globalKeyReleased(this,keyCode);}

public void __keyReleased(int keyCode){super.__keyReleased(keyCode);}
}
