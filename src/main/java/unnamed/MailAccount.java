/*
 * Keeps one mail account's settings as a Record, with the defaults a new account starts from, and
 * writes them to the record store and reads them back. serialize and deserialize walk the same
 * fields in the same order with DataOutputStream and DataInputStream, behind one format byte, so a
 * new field must be appended to both in the same place. The two list icons are drawn once in code
 * and shared by every account, and getIcon builds them on first use and picks one by the in-use
 * bit.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * A mail account (store type 7): the identity, the POP3 server it receives from and the SMTP server
 * it sends through, with the options that MailAccountEditor edits. sortKey holds the editor's
 * reply delay. Status 0x10 marks the account in use, 0x100 keeps a copy on the server.
 */
class MailAccount extends Record {
   /**
    * Null until initIcons runs, which sets both icons together, so a non-null checkedIcon means
    * both exist.
    */
   static Image checkedIcon;
   static Image uncheckedIcon;
   long createdTime;
   String userName = "";
   String emailAddress = "";
   String replyTo = "";
   String serverHost = "";
   String loginName = "";
   String password = "";
   int serverPort = 110;
   boolean useSsl;
   /**
    * Seconds: ItemDialog copies this, or smtpTimeout when sending, into its reply timeout, and a
    * reply slower than that closes the connection.
    */
   int serverTimeout = 60;
   String smtpHost = "";
   int smtpPort = 25;
   boolean smtpUseSsl;
   int smtpTimeout = 60;
   int authMode;
   String smtpUser = "";
   String smtpPassword = "";
   boolean fetchAll;
   boolean fetchNewOnly;
   int fetchPercent;
   boolean sound;
   /**
    * Bytes: unless fetchAll is set, a message whose LIST size is above sizeLimit is fetched with
    * TOP and cut to partialLimit, so with 2000 that is "TOP n 1000" and at most 2000 characters of
    * text.
    */
   int sizeLimit = 20000;
   int partialLimit = 2000;
   /**
    * Minutes handed to MailMan.poll when a receive ends; 0 or less sets no next check.
    */
   int pollInterval;
   boolean useSignature;
   int maxLength;

   /** There is no art: both icons are drawn here, a box and a filled box. */
   static void initIcons() {
      if (checkedIcon == null) {
         uncheckedIcon = icon(false);
         checkedIcon = icon(true);
      }

   }

   /** A 10 by 10 box on white, filled inside when checked. */
   static Image icon(boolean checked) {
      // 12 by 12 pixels, row by row: index 13 is x 1, y 1, on the black border; row and column 0
      // and 11 stay white, and the fill covers 3 to 8 on both axes.
      int[] rgb = new int[144];

      for(int i = 0; i < 144; ++i) {
         int x = i % 12;
         int y = i / 12;
         boolean box = x > 0 && x < 11 && y > 0 && y < 11;
         boolean inside = x > 2 && x < 9 && y > 2 && y < 9;
         rgb[i] = box && (x == 1 || x == 10 || y == 1 || y == 10 || checked && inside) ? 0xFF000000 : 0xFFFFFFFF;
      }

      // With false the alpha bytes are ignored, so every pixel is opaque.
      return Image.createRGBImage(rgb, 12, 12, false);
   }

   String describe() {
      // An account with no address yet is listed under the key mm05.
      return this.emailAddress.length() > 0 ? this.emailAddress : MailMan.getText("mm05");
   }

   /** The account in use shows the filled box. */
   Image getIcon() {
      initIcons();
      return (this.status & 16) != 0 ? checkedIcon : uncheckedIcon;
   }

   AccountCallback showEditor(int tag) {
      return new MailAccountEditor(this, tag, 0);
   }

   RecordBuffer serialize() throws Throwable {
      RecordBuffer buffer = new RecordBuffer(256);
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeInt(super.status);
      out.writeLong(super.timestamp);
      out.writeByte(1);
      out.writeLong(super.sortKey);
      out.writeLong(this.createdTime);
      out.writeUTF(this.userName);
      out.writeUTF(this.emailAddress);
      out.writeUTF(this.replyTo);
      out.writeUTF(this.serverHost);
      out.writeUTF(this.loginName);
      out.writeUTF(this.password);
      out.writeInt(this.serverPort);
      out.writeBoolean(this.useSsl);
      out.writeInt(this.serverTimeout);
      out.writeUTF(this.smtpHost);
      out.writeInt(this.smtpPort);
      out.writeBoolean(this.smtpUseSsl);
      out.writeInt(this.smtpTimeout);
      out.writeInt(this.authMode);
      out.writeUTF(this.smtpUser);
      out.writeUTF(this.smtpPassword);
      out.writeBoolean(this.fetchAll);
      out.writeBoolean(this.fetchNewOnly);
      out.writeInt(this.fetchPercent);
      out.writeBoolean(this.sound);
      out.writeInt(this.sizeLimit);
      out.writeInt(this.partialLimit);
      out.writeInt(this.pollInterval);
      out.writeBoolean(this.useSignature);
      out.writeInt(this.maxLength);
      out.flush();
      return buffer;
   }

   /** The fields in serialize's order; the format byte is read and ignored. */
   boolean deserialize(byte[] buf, int len) throws Throwable {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, 0, len));
      super.status = in.readInt();
      super.timestamp = in.readLong();
      // Skipping this byte keeps every later field aligned; a record too short for all the fields
      // throws EOFException out of here.
      in.readByte();
      super.sortKey = in.readLong();
      this.createdTime = in.readLong();
      this.userName = in.readUTF();
      this.emailAddress = in.readUTF();
      this.replyTo = in.readUTF();
      this.serverHost = in.readUTF();
      this.loginName = in.readUTF();
      this.password = in.readUTF();
      this.serverPort = in.readInt();
      this.useSsl = in.readBoolean();
      this.serverTimeout = in.readInt();
      this.smtpHost = in.readUTF();
      this.smtpPort = in.readInt();
      this.smtpUseSsl = in.readBoolean();
      this.smtpTimeout = in.readInt();
      this.authMode = in.readInt();
      this.smtpUser = in.readUTF();
      this.smtpPassword = in.readUTF();
      this.fetchAll = in.readBoolean();
      this.fetchNewOnly = in.readBoolean();
      this.fetchPercent = in.readInt();
      this.sound = in.readBoolean();
      this.sizeLimit = in.readInt();
      this.partialLimit = in.readInt();
      this.pollInterval = in.readInt();
      this.useSignature = in.readBoolean();
      this.maxLength = in.readInt();
      return true;
   }
}
