/*
 * Keeps named settings, each an int or a string, as records of one MessageStore of type 8 that is
 * built and loaded on first use. It is also the editor for one such record. getString and getInt
 * scan the cache and, for a missing key, append the default as a new entry. For editing,
 * showEditor builds a TextBox and open shows it. The OK command parses the text into this object
 * and passes it to the listener's onResult with the saved tag, closing the editor only if the
 * listener accepts it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

public class Setting extends Record implements AccountCallback, CommandListener {
   /**
    * Shared by every lookup and store. Set back to null by the static routines, so the next
    * getCache reloads it.
    */
   static MessageStore cache;
   /**
    * 1 for an int setting, 2 for a string setting; the other value field is kept but not used.
    */
   int type = 1;
   String key = "";
   int intValue = 0;
   String strValue = "";
   TextBox textBox;
   FakeDisplay display;
   AccountCallback listener;
   /**
    * Value from showEditor, returned unchanged through onResult.
    */
   int tag;

   static {
      MultiME.classLoaded("dw");
      cache = null;
   }

   /**
    * Field order here must match deserialize(): status, timestamp, a format byte, type, key, intValue,
    * strValue.
    */
   RecordBuffer serialize() throws Throwable {
      // Size estimate from character counts; for example key "a" with an empty string gives
      // 16+1+2+0+2+4+4+32 = 61.
      int size = 16 + this.key.length() + 2 + this.strValue.length() + 2 + 4 + 4 + 32;
      RecordBuffer buffer = new RecordBuffer(size);
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeInt(super.status);
      out.writeLong(super.timestamp);
      out.writeByte(1);
      out.writeInt(this.type);
      out.writeUTF(this.key);
      out.writeInt(this.intValue);
      out.writeUTF(this.strValue);
      out.flush();
      return buffer;
   }

   /**
    * Reads only the first record bytes of buf. Always returns true; a short or malformed buffer
    * surfaces as a thrown error.
    */
   boolean deserialize(byte[] buf, int record) throws Throwable {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(buf, 0, record);
      DataInputStream in = new DataInputStream(byteStream);
      super.status = in.readInt();
      super.timestamp = in.readLong();
      // Format byte, read and ignored.
      in.readByte();
      this.type = in.readInt();
      this.key = in.readUTF();
      this.intValue = in.readInt();
      this.strValue = in.readUTF();
      return true;
   }

   /**
    * For example "timeout=30" for an int setting, or "name=text" for a string setting.
    */
   String describe() {
      StringBuffer sb = new StringBuffer();
      sb.append(this.key);
      sb.append('=');
      if (this.type == 1) {
         sb.append(this.intValue);
      } else {
         sb.append(this.strValue);
      }

      return sb.toString();
   }

   /**
    * Setting rows have no icon.
    */
   Image getIcon() {
      return null;
   }

   /**
    * Returns strValue whatever the type, so a key stored as an int yields an empty string. A
    * missing key is appended with def and no lookup; a null def is stored as an int setting.
    */
   static String getString(String key, String def) {
      Setting rs = find(key);
      if (rs != null) {
         return rs.strValue;
      } else {
         store(true, key, 0, def);
         return def;
      }
   }

   /**
    * Returns intValue whatever the type. A missing key is appended as an int with def.
    */
   static int getInt(String key, int def) {
      Setting rs = find(key);
      if (rs != null) {
         return rs.intValue;
      } else {
         store(true, key, def, null);
         return def;
      }
   }

   /**
    * Linear scan of the cache. Returns the first entry with an equal key, or null.
    */
   static Setting find(String key) {
      if (getCache() != null) {
         for(Setting current = (Setting)cache.head; current != null; current = (Setting)current.next) {
            if (current.key.equals(key)) {
               return current;
            }
         }
      }

      return null;
   }

   public void open(FakeDisplay display, AccountCallback callback) {
      this.display = display;
      this.listener = callback;
      this.show();
   }

   int getIntValue() {
      return this.intValue;
   }

   String getStrValue() {
      return this.strValue;
   }

   public void commandAction(Command c, Displayable d) {
      if (!MultiME.previewCommandAction(this, c, d)) {
         if (c != null) {
            switch(c.getPriority()) {
            case 2:
               String text = this.textBox.getString().trim();
               // An int needs non-empty text; a string setting accepts empty text as well. The
               // field is changed before the listener decides, so a refused value still stays in
               // this object.
               if (text.length() > 0 && this.type == 1 || this.type == 2) {
                  if (this.type == 1) {
                     try {
                        this.intValue = Integer.parseInt(text);
                     } catch (NumberFormatException e) {
                        // not a number an int holds: refused like empty text
                        MailMan.showError(null);
                        break;
                     }
                  } else {
                     this.strValue = text;
                  }

                  // For RecordList, onResult adds or saves the record, and it returns false on
                  // failure so that the editor stays shown.
                  if (this.listener.onResult(this.tag, this)) {
                     this.listener.show();
                     this.textBox = null;
                  }
               } else {
                  MailMan.showError(null);
               }
               break;
            // Shows the editor again.
            case 20:
               this.show();
               break;
            // Back command. When the text differs from the stored value, a confirm is raised with
            // 101 and 20, the codes that leave and that reshow the editor. Unchanged text falls
            // through to 101.
            case 100:
               String original = this.type == 1 ? String.valueOf(this.intValue) : this.strValue;
               if (!this.textBox.getString().equals(original)) {
                  // unsaved changes: ask before leaving
                  MailMan.confirm(this, null, 101, 20);
                  break;
               }
            // Leaves without saving and drops the TextBox.
            case 101:
               this.listener.show();
               this.textBox = null;
            }
         }

      }
   }

   public boolean onResult(int tag, Record rs) {
      return false;
   }

   /**
    * Needs showEditor to have built the TextBox first.
    */
   public void show() {
      this.display.setCurrent(this.textBox);
      this.textBox.setCommandListener(this);
   }

   /**
    * Returns null if the TextBox cannot be built, and the caller must then not open it. Ints get
    * numeric input, strings any text, each up to 4096 chars. The tag is handed back through
    * onResult.
    */
   AccountCallback showEditor(int tag) {
      this.textBox = null;

      try {
         this.textBox = new TextBox((this.type == 1 ? "int:" : "str:") + this.key, this.type == 1 ? String.valueOf(this.intValue) : this.strValue, 4096, this.type == 1 ? TextField.NUMERIC : TextField.ANY);
         this.textBox.addCommand(new Command(MailMan.getText("mi04"), Command.OK, 2));
         this.textBox.addCommand(new Command(MailMan.getText("mi00"), Command.BACK, 100));
         this.tag = tag;
         return this;
      } catch (Throwable e) {
         this.textBox = null;
         return null;
      }
   }

   /**
    * With addNew true no lookup is made, so a new entry is always appended. Otherwise an
    * existing entry is overwritten and saved. A null text makes an int setting with an empty
    * string.
    */
   static void store(boolean addNew, String key, int number, String text) {
      if (getCache() != null) {
         boolean isNew = false;
         Setting found = null;
         if (!addNew) {
            found = find(key);
         }

         if (found == null) {
            found = new Setting();
            found.key = key;
            isNew = true;
         }

         // Example: store(false, "x", 5, null) gives type 1, intValue 5 and strValue "".
         found.type = text == null ? 1 : 2;
         found.intValue = number;
         found.strValue = text == null ? "" : text;
         // New entries go through addItem, existing ones through saveItem.
         if (isNew) {
            cache.addItem(found, false);
            return;
         }

         cache.saveItem(found);
      }
   }

   /**
    * First use creates the type 8 store with sort mode 256 and loads all its records.
    */
   static MessageStore getCache() {
      if (cache == null) {
         cache = new MessageStore(8);
         cache.sortMode = 256;
         cache.loadAll(0);
      }

      return cache;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("dw");
      Setting.cache = null;
   }

   public static void staticSuperCleaningRoutine() {
      Setting.cache = null;
   }

   /**
    * Acts only on the shared cache, not on this object's fields.
    */
   public void set(boolean addNew, String key, int number, String text) {
      store(addNew, key, number, text);
   }
}
