package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the MIDlet in the headless emulator as a user would: screens, fields and commands. */
class Phone {
   static MailMan midlet;

   /** Starts the MIDlet once a JVM and shows its folders. */
   static synchronized void start() {
      if (midlet == null) {
         Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "unnamed.MailMan"});
         midlet = (MailMan)MIDletBridge.getCurrentMIDlet();
      }
      midlet.show();
      await(List.class, "mm00");
   }

   /** Waits for a screen of this class (and title, if given) to be current. */
   static <T> T await(Class<T> type, String title) {
      long end = System.currentTimeMillis() + 10000;
      while (System.currentTimeMillis() < end) {
         Displayable d = MailMan.display.getCurrent();
         if (type.isInstance(d) && (title == null || title.equals(d.getTitle()))) return type.cast(d);
         sleep(20);
      }
      fail("no " + type.getSimpleName() + " " + title + " but " + MailMan.display.getCurrent());
      return null;
   }

   /** Waits for an error Alert, dismisses it (back to the screen it covers) and returns its text. */
   static String error() {
      Alert alert = await(Alert.class, null);
      press(alert, ((Command)((Vector<?>)call(alert, "getCommands")).get(0)).getLabel());
      return alert.getString();
   }

   static void sleep(long ms) {
      try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
   }

   static Object call(Displayable d, String name) {
      try {
         Method m = Displayable.class.getDeclaredMethod(name);
         m.setAccessible(true);
         return m.invoke(d);
      } catch (Exception e) { throw new RuntimeException(e); }
   }

   /** Presses the screen's command of this priority (an Integer) or label, as its listener gets it. */
   static void press(Displayable d, Object key) {
      for (Object o : (Vector<?>)call(d, "getCommands")) {
         Command c = (Command)o;
         if (key.equals(c.getPriority()) || key.equals(c.getLabel())) {
            ((CommandListener)call(d, "getCommandListener")).commandAction(c, d);
            return;
         }
      }
      fail("no command " + key + " on " + d.getTitle());
   }

   /** Chooses a row of a List. */
   static void select(List list, int row) {
      list.setSelectedIndex(row, true);
      ((CommandListener)call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
   }

   /** Opens the folder of this title from the folder list. */
   static List folder(String title) {
      start();
      List folders = await(List.class, "mm00");
      for (int i = 0; i < MailMan.FOLDER_KEYS.length; i++) if (MailMan.FOLDER_KEYS[i].equals(title)) select(folders, i);
      return await(RecordList.class, title);
   }

   static int row(List list, String text) {
      for (int i = 0; i < list.size(); i++) if (list.getString(i).indexOf(text) >= 0) return i;
      return -1;
   }

   static void fill(Form form, String... values) {
      for (int i = 0; i < values.length; i++) if (values[i] != null) ((TextField)form.get(i)).setString(values[i]);
   }

   /** Answers the confirmation on screen: yes or no. */
   static void answer(boolean yes) {
      press(await(Form.class, "d00"), yes ? "d01" : "d02");
   }

   static void assertRow(List list, String text, boolean shown) {
      assertTrue(text + (shown ? " missing" : " shown"), (row(list, text) >= 0) == shown);
   }
}
