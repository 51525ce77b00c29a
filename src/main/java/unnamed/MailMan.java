package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

/**
 * The mail client's MIDlet: it opens the record store that every MessageStore shares and shows the
 * folders, each a RecordList of one store type, which returns here through show().
 */
public class MailMan extends FakeMIDlet implements CommandListener, AccountCallback {
   static RecordStore recordStore;
   static FakeDisplay display;
   /** Receives still to be done: an inbox RecordList starts one at once while this is above 0. */
   static int pendingCount;
   /** Leaves the next receive pending when the account's check interval is over. */
   static Timer pollTimer;
   /** The MIDlet, whose Display plays the sound of new messages. */
   static MailMan midlet;
   static int midpVersion;
   // inbox, outbox, saved, signatures, accounts, settings; mm05 is the account editor's title
   static final String[] FOLDER_KEYS = new String[]{"mm01", "mm02", "mm03", "mm04", "mm06", "mm07"};
   static final int[] FOLDER_TYPES = new int[]{1, 2, 4, 6, 7, 8};
   List folders;

   /** There is no text table: a text is shown as its key. */
   static String getText(String key) {
      return key;
   }

   protected void startApp() {
      if (this.folders == null) {
         String profiles = System.getProperty("microedition.profiles");
         midpVersion = profiles != null && profiles.indexOf("MIDP-2") >= 0 ? 2 : 1;
         display = FakeDisplay.getDisplay(this);
         midlet = this;
         this.folders = new List(getText("mm00"), List.IMPLICIT);

         for(int i = 0; i < FOLDER_KEYS.length; ++i) {
            this.folders.append(getText(FOLDER_KEYS[i]), null);
         }

         this.folders.addCommand(new Command(getText("mi00"), Command.EXIT, 50));
         this.folders.setCommandListener(this);
         this.show();

         try {
            recordStore = MultiME.openRecordStore("mail", true, "unnamed.MailMan");
         } catch (Throwable e) {
            // Without the store nothing is kept, and every save reports e02.
            showError(e.toString());
         }
      }

   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      poll(0);
      try {
         recordStore.closeRecordStore();
      } catch (Throwable e) {
         ;
      }

      recordStore = null;
      this.folders = null;
   }

   public void commandAction(Command c, Displayable d) {
      if (c == List.SELECT_COMMAND) {
         int i = this.folders.getSelectedIndex();
         // The settings list works on the cache that Setting.getInt and getString read, so an
         // edit there is what they return.
         new RecordList(FOLDER_KEYS[i], FOLDER_TYPES[i], FOLDER_TYPES[i] == 8 ? Setting.getCache() : null, false).open(display, this);
      } else {
         this.destroyApp(true);
         this.notifyDestroyed();
      }

   }

   public void show() {
      display.setCurrent(this.folders);
   }

   public void open(FakeDisplay display, AccountCallback callback) {
      this.show();
   }

   /** A folder's 'OK' ends it like its back command. */
   public boolean onResult(int code, Record item) {
      this.show();
      return true;
   }

   /**
    * Cancels the check that is waiting and, with minutes above 0, leaves a receive pending that
    * long from now: the inbox starts it at once if it is on screen, else when it is next shown.
    */
   static synchronized void poll(int minutes) {
      if (pollTimer != null) {
         pollTimer.cancel();
         pollTimer = null;
      }

      if (minutes > 0) {
         pollTimer = new Timer();
         pollTimer.schedule(new TimerTask() {
            public void run() {
               pendingCount = 1;
               Displayable current = display.getCurrent();
               if (current instanceof RecordList && ((RecordList)current).mode == 1) {
                  ((RecordList)current).show();
               }
            }
         }, minutes * 60000L);
      }
   }

   /** A null text shows the key e00. The Alert goes back to the screen it covers. */
   static void showError(String text) {
      display.setCurrent(new Alert("Error!", text == null ? getText("e00") : text, null, AlertType.ERROR));
   }

   /** Only null comes here: the form on screen refused its input. The user is told, and it stays. */
   static void handleCommand(Command c) {
      showError(null);
   }

   /**
    * Asks a question (the key d03 when text is null); yes and no reach the listener as commands of
    * the given priorities.
    */
   static void confirm(CommandListener listener, String text, int yesPriority, int noPriority) {
      Form form = new Form(getText("d00"));
      form.append(text == null ? getText("d03") : text);
      form.addCommand(new Command(getText("d01"), Command.SCREEN, yesPriority));
      form.addCommand(new Command(getText("d02"), Command.BACK, noPriority));
      form.setCommandListener(listener);
      display.setCurrent(form);
   }

   /** One '@' with a name before it and a dotted domain after it, and no spaces. */
   static boolean isValidEmail(String address) {
      int at = address.indexOf('@');
      int dot = address.lastIndexOf('.');
      return at > 0 && at == address.lastIndexOf('@') && dot > at + 1 && dot < address.length() - 1 && address.indexOf(' ') < 0;
   }
}
