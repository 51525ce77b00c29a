/*
 * Keeps one outgoing message, its recipients, subject and body, and edits it in a three-field
 * Form. showEditor builds the form and returns the record as the callback, open shows it, and a
 * save reads the fields back, asks the caller's onResult to accept them and then returns through
 * the caller's show(). serialize writes status, timestamp, a byte 1 and the three strings as
 * modified UTF-8; deserialize reads them in that order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;

/**
 * A message of the outbox (store type 2), waiting for an ItemDialog to send it. to may hold several
 * addresses, separated by commas.
 */
class SmtpRecord extends Record implements AccountCallback, CommandListener {
   /**
    * Starts empty, so describe and serialize have a value before any edit or load.
    */
   String to = "";
   String subject = "";
   String text = "";
   Form form;
   FakeDisplay display;
   AccountCallback listener;
   int tag;

   /** MessageStore passes true for every outbox record; there is no other kind of them. */
   SmtpRecord(boolean outgoing) {
   }

   String describe() {
      return this.to + ": " + this.subject;
   }

   AccountCallback showEditor(int tag) {
      this.tag = tag;
      this.form = new Form(MailMan.getText("mi03"));
      // Items 0, 1 and 2 are read back by position in commandAction, so their order must stay.
      this.form.append(new TextField("To:", this.to, 256, TextField.EMAILADDR));
      this.form.append(new TextField("Subject:", this.subject, 256, TextField.ANY));
      this.form.append(new TextField(null, this.text, 4096, TextField.ANY));
      this.form.addCommand(new Command(MailMan.getText("mi04"), Command.OK, 2));
      this.form.addCommand(new Command(MailMan.getText("mi00"), Command.BACK, 100));
      return this;
   }

   public void open(FakeDisplay display, AccountCallback callback) {
      this.display = display;
      this.listener = callback;
      this.show();
   }

   public void show() {
      this.display.setCurrent(this.form);
      this.form.setCommandListener(this);
   }

   /** Save (priority 2) hands the message to the listener and stays open if it is refused. */
   public void commandAction(Command c, Displayable d) {
      if (c.getPriority() == 2) {
         // Address and subject are trimmed; the body is kept as typed.
         this.to = ((TextField)this.form.get(0)).getString().trim();
         this.subject = ((TextField)this.form.get(1)).getString().trim();
         this.text = ((TextField)this.form.get(2)).getString();
         if (!this.listener.onResult(this.tag, this)) {
            return;
         }
      }

      this.form = null;
      this.listener.show();
   }

   public boolean onResult(int code, Record item) {
      return false;
   }

   RecordBuffer serialize() throws Throwable {
      // The header takes 13 bytes and three 2-byte UTF lengths make 19, below the 32 reserved; to
      // "a@b", subject "Hi" and an empty body write 24 bytes into 37.
      RecordBuffer buffer = new RecordBuffer(32 + this.to.length() + this.subject.length() + this.text.length());
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeInt(super.status);
      out.writeLong(super.timestamp);
      out.writeByte(1);
      out.writeUTF(this.to);
      out.writeUTF(this.subject);
      out.writeUTF(this.text);
      out.flush();
      return buffer;
   }

   boolean deserialize(byte[] buf, int len) throws Throwable {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, 0, len));
      super.status = in.readInt();
      super.timestamp = in.readLong();
      // The byte after the timestamp is read and ignored.
      in.readByte();
      this.to = in.readUTF();
      this.subject = in.readUTF();
      this.text = in.readUTF();
      return true;
   }
}
