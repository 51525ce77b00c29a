package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import multime.FakeDisplay;

/**
 * One mail session on a plain progress screen, working in a thread of its own with the account in
 * use: it receives (POP3) into the inbox or sends (SMTP) the outbox. At its end the list comes back,
 * rebuilt, and a failure is told to the user.
 */
class ItemDialog extends Form implements CommandListener, Runnable {
   FakeDisplay display;
   AccountCallback listener;
   RecordList owner;
   boolean send;
   MailAccount account;
   MessageStore store;
   StringItem progress;
   StreamConnection connection;
   InputStream in;
   OutputStream out;
   /** Seconds a reply may take, and the time by which the one awaited is overdue. */
   int timeout;
   long deadline;
   /** The user broke the work off; the thread then ends without a word. */
   boolean stopped;
   boolean finished;

   /** A null account is the one in use (0x10), a null store the owner's. */
   ItemDialog(String title, FakeDisplay display, AccountCallback listener, RecordList owner, boolean send, MailAccount account, MessageStore store) {
      super(title);
      this.display = display;
      this.listener = listener;
      this.owner = owner;
      this.send = send;
      this.account = account;
      this.store = store;
   }

   void start() {
      // A receive that was left pending is this one, and the next check counts from its end.
      if (!this.send) {
         MailMan.pendingCount = 0;
         MailMan.poll(0);
      }

      if (this.account == null) {
         MessageStore accounts = new MessageStore(7);
         accounts.loadAll(16);
         this.account = (MailAccount)accounts.head;
      }

      if (this.account == null) {
         MailMan.showError(MailMan.getText("e03"));
      } else {
         if (this.store == null) {
            this.store = this.owner.store;
         }

         this.append(this.progress = new StringItem(null, ""));
         this.addCommand(new Command(MailMan.getText("mi00"), Command.BACK, 50));
         if (!this.send) {
            this.addCommand(new Command(MailMan.getText("ms03"), Command.SCREEN, 3));
         }

         this.setCommandListener(this);
         this.display.setCurrent(this);
         new Thread(this).start();
      }
   }

   /**
    * Priority 3 opens the account's synchronization section; the work stops, and the editor ends
    * the session through finish(0). Any other command just stops it.
    */
   public synchronized void commandAction(Command c, Displayable d) {
      if (!this.finished) {
         this.stopped = true;
         if (c.getPriority() == 3) {
            this.close();
            MailAccountEditor editor = new MailAccountEditor(this.account, -1, 3);
            editor.session = this;
            editor.open(this.display, this.listener);
         } else {
            this.finish(1);
         }
      }
   }

   /**
    * Ends the session once and shows the owner's list rebuilt. Code 0 comes from the account's
    * editor: the account is stored, and a receive it broke off is left pending, so the inbox starts
    * it again at once with the new settings. Any other end of a receive sets the next check.
    */
   synchronized void finish(int code) {
      if (!this.finished) {
         this.finished = true;
         this.close();
         if (code == 0) {
            new MessageStore(7).saveItem(this.account);
            if (!this.send) {
               MailMan.pendingCount = 1;
            }
         } else if (!this.send) {
            MailMan.poll(this.account.pollInterval);
         }

         this.owner.loaded = false;
         this.listener.show();
      }
   }

   public void run() {
      String error = null;
      Timer watchdog = new Timer();
      // MIDP sockets have no timeout: an overdue reply closes the connection, and the read fails.
      watchdog.schedule(new TimerTask() {
         public void run() {
            if (System.currentTimeMillis() > ItemDialog.this.deadline) {
               ItemDialog.this.close();
            }
         }
      }, 1000, 1000);

      try {
         if (this.send) {
            this.timeout = this.account.smtpTimeout;
            this.connect(this.account.smtpHost, this.account.smtpPort, this.account.smtpUseSsl);
            this.sendAll();
         } else {
            this.timeout = this.account.serverTimeout;
            this.connect(this.account.serverHost, this.account.serverPort, this.account.useSsl);
            this.receive();
         }
      } catch (Throwable e) {
         error = e.getMessage() != null ? e.getMessage() : e.toString();
      }

      watchdog.cancel();
      synchronized(this) {
         if (!this.stopped) {
            this.finish(1);
            if (error != null) {
               MailMan.showError(error);
            }
         }
      }
   }

   void connect(String host, int port, boolean ssl) throws IOException {
      this.deadline = System.currentTimeMillis() + this.timeout * 1000L;
      this.connection = (StreamConnection)Connector.open((ssl ? "ssl://" : "socket://") + host + ":" + port);
      this.in = this.connection.openInputStream();
      this.out = this.connection.openOutputStream();
   }

   void close() {
      try {
         this.in.close();
      } catch (Throwable e) {
         ;
      }

      try {
         this.out.close();
      } catch (Throwable e) {
         ;
      }

      try {
         this.connection.close();
      } catch (Throwable e) {
         ;
      }
   }

   /**
    * The fetch modes: "all" takes every message whole; "new only" skips the UIDs that the inbox
    * holds, hidden ones too; the default takes every message. Both cut a message past sizeLimit to
    * partialLimit. Fetched messages are deleted on the server unless the account keeps a copy.
    */
   void receive() throws IOException {
      this.command(null, "+");
      this.command("USER " + this.account.loginName, "+");
      this.command("PASS " + this.account.password, "+");
      int count = Integer.parseInt(word(this.command("STAT", "+"), 1));
      Hashtable known = new Hashtable();
      int fetched = 0;

      for(Record item = this.store.head; this.account.fetchNewOnly && item != null; item = item.next) {
         known.put(((AccountRecord)item).uid, item);
      }

      for(int i = 1; i <= count; ++i) {
         this.progress.setText(i + "/" + count);
         String uid = word(this.command("UIDL " + i, "+"), 2);
         if (known.get(uid) == null) {
            int limit = Integer.MAX_VALUE;
            if (!this.account.fetchAll && Integer.parseInt(word(this.command("LIST " + i, "+"), 2)) > this.account.sizeLimit) {
               limit = this.account.partialLimit;
            }

            // A line takes two bytes (CRLF) at least, so limit / 2 lines hold the first limit bytes.
            this.command(limit < Integer.MAX_VALUE ? "TOP " + i + " " + limit / 2 : "RETR " + i, "+");
            AccountRecord message = this.readMessage(limit);
            message.uid = uid;
            message.timestamp = System.currentTimeMillis();
            if (this.store.addItem(message, false) == null) {
               throw new IOException(MailMan.getText("e02"));
            }

            ++fetched;
            if ((this.account.status & 256) == 0) {
               this.command("DELE " + i, "+");
            }
         }
      }

      // The account's sound tells of new messages.
      if (this.account.sound && fetched > 0) {
         AlertType.INFO.playSound(Display.getDisplay(MailMan.midlet));
      }

      this.command("QUIT", "+");
   }

   /** Reads a message up to its "." line: From, Subject and Date, and the text cut at limit. */
   AccountRecord readMessage(int limit) throws IOException {
      AccountRecord message = new AccountRecord();
      StringBuffer field = new StringBuffer();
      // null while the header lasts
      StringBuffer text = null;

      String line;
      while(!(line = this.readLine()).equals(".")) {
         if (line.startsWith(".")) {
            line = line.substring(1);
         }

         if (text != null) {
            text.append(line).append('\n');
         } else if (line.startsWith(" ") || line.startsWith("\t")) {
            // a folded header line goes on with the field before it
            field.append(line);
         } else {
            String name = field.toString().toLowerCase();
            String value = field.toString().substring(name.indexOf(':') + 1).trim();
            if (name.startsWith("from:")) {
               message.sender = value;
            } else if (name.startsWith("subject:")) {
               message.subject = value;
            } else if (name.startsWith("date:")) {
               message.date = value;
            }

            field = new StringBuffer(line);
            if (line.length() == 0) {
               text = new StringBuffer();
            }
         }
      }

      message.text = text == null ? "" : text.toString();
      if (message.text.length() > limit) {
         message.text = message.text.substring(0, limit);
      }

      return message;
   }

   /**
    * Sends every message of the outbox and deletes each one sent. authMode: 0 none, 1 AUTH LOGIN
    * and 2 AUTH PLAIN with the outgoing login, 3 AUTH PLAIN with the incoming login and password.
    */
   void sendAll() throws IOException {
      String email = this.account.emailAddress;
      String domain = email.substring(email.indexOf('@') + 1);
      this.command(null, "2");
      if (!this.command("EHLO " + domain, null).startsWith("2")) {
         this.command("HELO " + domain, "2");
      }

      String user = this.account.authMode == 3 ? this.account.loginName : this.account.smtpUser;
      String password = this.account.authMode == 3 ? this.account.password : this.account.smtpPassword;
      if (this.account.authMode == 1) {
         this.command("AUTH LOGIN", "3");
         this.command(base64(user), "3");
         this.command(base64(password), "2");
      } else if (this.account.authMode > 1) {
         this.command("AUTH PLAIN " + base64("\u0000" + user + "\u0000" + password), "2");
      }

      int sent = 0;
      // The first signature of the folder ends every message of an account that uses one.
      String signature = "";
      if (this.account.useSignature) {
         MessageStore signatures = new MessageStore(6);
         signatures.loadAll(0);
         if (signatures.head != null) {
            signature = "\n" + ((SignatureRecord)signatures.head).text;
         }
      }

      for(Record item = this.store.head; item != null; item = item.next) {
         SmtpRecord message = (SmtpRecord)item;
         this.progress.setText(Integer.toString(++sent));
         this.command("MAIL FROM:<" + email + ">", "2");

         int end;
         for(int start = 0; start < message.to.length(); start = end + 1) {
            end = message.to.indexOf(',', start);
            if (end < 0) {
               end = message.to.length();
            }

            String address = message.to.substring(start, end).trim();
            if (address.length() > 0) {
               this.command("RCPT TO:<" + address + ">", "2");
            }
         }

         this.command("DATA", "3");
         this.write("From: " + (this.account.userName.length() > 0 ? this.account.userName + " <" + email + ">" : email));
         if (this.account.replyTo.length() > 0) {
            this.write("Reply-To: " + this.account.replyTo);
         }

         this.write("To: " + message.to);
         this.write("Subject: " + message.subject);
         this.write("Date: " + date(System.currentTimeMillis()));
         this.write("Content-Type: text/plain; charset=UTF-8");
         this.write("");

         String text = message.text + signature;
         for(int start = 0; start <= text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0) {
               end = text.length();
            }

            String line = text.substring(start, end);
            // a line that starts with a dot gets a second one
            this.write(line.startsWith(".") ? "." + line : line);
         }

         this.command(".", "2");
         this.store.deleteItem(message, 100);
      }

      this.command("QUIT", "2");
   }

   /** Sends a line (none when null) and reads the reply, which must start with expect if given. */
   String command(String line, String expect) throws IOException {
      if (this.stopped) {
         throw new IOException();
      }

      if (line != null) {
         this.write(line);
      }

      String reply;
      do {
         reply = this.readLine();
      } while(this.send && reply.length() > 3 && reply.charAt(3) == '-');

      if (expect != null && !reply.startsWith(expect)) {
         throw new IOException(reply);
      }

      return reply;
   }

   void write(String line) throws IOException {
      this.out.write((line + "\r\n").getBytes("UTF-8"));
      this.out.flush();
   }

   String readLine() throws IOException {
      this.deadline = System.currentTimeMillis() + this.timeout * 1000L;
      ByteArrayOutputStream line = new ByteArrayOutputStream();

      int b;
      while((b = this.in.read()) != 10) {
         if (b < 0) {
            throw new IOException("EOF");
         }

         if (b != 13) {
            line.write(b);
         }
      }

      return new String(line.toByteArray(), "UTF-8");
   }

   /** The n-th word (from 0) of a line, words parted by single spaces. */
   static String word(String line, int n) {
      int start = 0;

      while(n-- > 0) {
         start = line.indexOf(' ', start) + 1;
      }

      int end = line.indexOf(' ', start);
      return end < 0 ? line.substring(start) : line.substring(start, end);
   }

   static String base64(String text) throws IOException {
      String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
      byte[] b = text.getBytes("UTF-8");
      StringBuffer sb = new StringBuffer();

      for(int i = 0; i < b.length; i += 3) {
         int n = (b[i] & 255) << 16 | (i + 1 < b.length ? (b[i + 1] & 255) << 8 : 0) | (i + 2 < b.length ? b[i + 2] & 255 : 0);

         // j - 1 < bytes left: each group of 3 bytes gives 4 digits, a shorter one is padded with '='
         for(int j = 0; j < 4; ++j) {
            sb.append(i + j - 1 < b.length ? digits.charAt(n >> 18 - 6 * j & 63) : '=');
         }
      }

      return sb.toString();
   }

   /** The Date header's form, in GMT: "Thu, 1 Jan 2009 10:05:00 +0000". */
   static String date(long time) {
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      c.setTime(new Date(time));
      int day = c.get(Calendar.DAY_OF_WEEK) - 1;
      int month = c.get(Calendar.MONTH);
      return "SunMonTueWedThuFriSat".substring(day * 3, day * 3 + 3) + ", " + c.get(Calendar.DAY_OF_MONTH) + " " + "JanFebMarAprMayJunJulAugSepOctNovDec".substring(month * 3, month * 3 + 3) + " " + c.get(Calendar.YEAR) + " " + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE)) + ":" + two(c.get(Calendar.SECOND)) + " +0000";
   }

   static String two(int n) {
      return n < 10 ? "0" + n : Integer.toString(n);
   }
}
