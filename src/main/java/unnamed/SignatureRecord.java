/*
 * Holds one signature text and edits it in a TextBox. showEditor builds the box and returns the
 * record as the callback, open shows it, and commandAction reports a save to the caller's onResult
 * before handing control back through the caller's show(). serialize stores the status int, the
 * timestamp long, a byte 1 and the text as modified UTF-8, and deserialize reads them back in that
 * order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;

/** A signature text (store type 6), edited in a TextBox. */
class SignatureRecord extends Record implements AccountCallback, CommandListener {
   String text = "";
   TextBox textBox;
   FakeDisplay display;
   AccountCallback listener;
   /**
    * The code given to showEditor, passed back unchanged to the listener's onResult so it can tell
    * this edit apart.
    */
   int tag;

   String describe() {
      return this.text;
   }

   AccountCallback showEditor(int tag) {
      this.tag = tag;
      // Prefilled with the current text; 4096 characters at up to three bytes each come to 12288,
      // below the 65535-byte limit of writeUTF.
      this.textBox = new TextBox(MailMan.getText("mm04"), this.text, 4096, TextField.ANY);
      this.textBox.addCommand(new Command(MailMan.getText("mi04"), Command.OK, 2));
      this.textBox.addCommand(new Command(MailMan.getText("mi00"), Command.BACK, 100));
      return this;
   }

   public void open(FakeDisplay display, AccountCallback callback) {
      this.display = display;
      this.listener = callback;
      this.show();
   }

   public void show() {
      this.display.setCurrent(this.textBox);
      this.textBox.setCommandListener(this);
   }

   /** Save (priority 2) hands the text to the listener and stays open if it is refused. */
   public void commandAction(Command c, Displayable d) {
      if (c.getPriority() == 2) {
         this.text = this.textBox.getString();
         if (!this.listener.onResult(this.tag, this)) {
            return;
         }
      }

      // Back and accepted saves both end here; the box is dropped, so a later open needs
      // showEditor first.
      this.textBox = null;
      this.listener.show();
   }

   public boolean onResult(int code, Record item) {
      return false;
   }

   RecordBuffer serialize() throws Throwable {
      // The header is 4+8+1 bytes and writeUTF adds a 2-byte length, so "Regards" writes 22 bytes
      // into the 23 reserved; wider characters just make the buffer grow.
      RecordBuffer buffer = new RecordBuffer(16 + this.text.length());
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeInt(super.status);
      out.writeLong(super.timestamp);
      out.writeByte(1);
      out.writeUTF(this.text);
      out.flush();
      return buffer;
   }

   boolean deserialize(byte[] buf, int len) throws Throwable {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, 0, len));
      super.status = in.readInt();
      super.timestamp = in.readLong();
      in.readByte();
      this.text = in.readUTF();
      return true;
   }
}
