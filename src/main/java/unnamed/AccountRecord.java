package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import multime.FakeDisplay;

/**
 * A received message (store type 1, the inbox, or 4, saved), as an ItemDialog fetched it: its
 * header fields as the server sent them, the server's UID and the text. Its screen only shows it.
 */
class AccountRecord extends Record implements AccountCallback, CommandListener {
   String sender = "";
   String subject = "";
   String date = "";
   String uid = "";
   String text = "";
   Form view;
   FakeDisplay display;
   AccountCallback listener;

   String describe() {
      return this.sender + ": " + this.subject;
   }

   /**
    * Deleting (code 0) a message of the inbox only hides it (0x20), so its UID stays known and it is
    * not fetched again; "show all" brings it back. A hidden one, a saved one or a higher code
    * deletes it.
    */
   int delete(int code) {
      if (code == 0 && (super.status & 47) == 1) {
         super.status |= 32;
         return 1;
      } else {
         return 100;
      }
   }

   AccountCallback showEditor(int tag) {
      this.view = new Form(this.subject);
      this.view.append(new StringItem("From:", this.sender));
      this.view.append(new StringItem("Subject:", this.subject));
      this.view.append(new StringItem("Date:", this.date));
      this.view.append(new StringItem(null, this.text));
      this.view.addCommand(new Command(MailMan.getText("mi00"), Command.BACK, 100));
      return this;
   }

   public void open(FakeDisplay display, AccountCallback callback) {
      this.display = display;
      this.listener = callback;
      this.show();
   }

   public void show() {
      this.display.setCurrent(this.view);
      this.view.setCommandListener(this);
   }

   public void commandAction(Command c, Displayable d) {
      this.view = null;
      this.listener.show();
   }

   public boolean onResult(int code, Record item) {
      return false;
   }

   /** The text goes as UTF-8 bytes after their count, since it may pass writeUTF's 65535. */
   RecordBuffer serialize() throws Throwable {
      byte[] body = this.text.getBytes("UTF-8");
      RecordBuffer buffer = new RecordBuffer(64 + body.length + this.sender.length() + this.subject.length() + this.date.length() + this.uid.length());
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeInt(super.status);
      out.writeLong(super.timestamp);
      out.writeByte(1);
      out.writeUTF(this.sender);
      out.writeUTF(this.subject);
      out.writeUTF(this.date);
      out.writeUTF(this.uid);
      out.writeInt(body.length);
      out.write(body);
      out.flush();
      return buffer;
   }

   boolean deserialize(byte[] buf, int len) throws Throwable {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, 0, len));
      super.status = in.readInt();
      super.timestamp = in.readLong();
      in.readByte();
      this.sender = in.readUTF();
      this.subject = in.readUTF();
      this.date = in.readUTF();
      this.uid = in.readUTF();
      byte[] body = new byte[in.readInt()];
      in.readFully(body);
      this.text = new String(body, "UTF-8");
      return true;
   }
}
