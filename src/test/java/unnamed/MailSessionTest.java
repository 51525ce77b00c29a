/*
 * Runs the MailMan MIDlet in the headless emulator, driven through Phone, against a GreenMail
 * server with POP3 and SMTP on free local ports. Before each test the GreenMail mailboxes and
 * local stores 1, 2 and 4 are emptied, and one account pointing at both servers is saved to store
 * 7. Tests change fields of the shared static account and call save before starting a session.
 * session opens a folder, presses its command of priority 4 and polls the list's dialog until it
 * reports finished. Results are checked on screen, in the folder's store and in GreenMail's
 * received messages.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** Jobs 6 and 7: sessions with POP3 and SMTP servers on this machine, and the inbox commands. */
public class MailSessionTest {
   /**
    * Started once for the class and shared by every test; purged before each one.
    */
   static GreenMail mail;
   /**
    * Kept apart so deliver and the account's smtpPort use the same SMTP setup.
    */
   static ServerSetup smtp;
   /**
    * Replaced before each test, but its record id carries over.
    */
   static MailAccount account = new MailAccount();

   /**
    * Binding port 0 lets the system pick an unused port; the socket is closed again and only the
    * number is returned.
    */
   static int freePort() throws Exception {
      try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
   }

   @BeforeClass
   public static void servers() throws Exception {
      smtp = new ServerSetup(freePort(), "localhost", "smtp");
      mail = new GreenMail(new ServerSetup[]{new ServerSetup(freePort(), "localhost", "pop3"), smtp});
      mail.start();
      // Login and password match the account's loginName and password set before each test.
      mail.setUser("bob@example.com", "bob", "secret");
      // Launches the emulator only on the first call in the JVM, then waits for the folder list
      // mm00.
      Phone.start();
   }

   @AfterClass
   public static void stop() {
      mail.stop();
   }

   /** Each test starts with empty mailboxes and folders and the account in use set for the servers. */
   @Before
   public void account() throws Exception {
      mail.purgeEmailFromAllMailboxes();
      // Empties local stores 1, 2 and 4 so that earlier tests leave no rows behind.
      for (int type : new int[]{1, 2, 4}) {
         MessageStore store = new MessageStore(type);
         store.loadAll(0);
         for (Record r = store.head; r != null; r = r.next) store.deleteItem(r, 100);
      }
      int id = account.recordId;
      // A fresh object resets every field an earlier test set (replyTo, useSignature, fetchAll,
      // the limits), while the old recordId is copied over.
      account = new MailAccount();
      account.recordId = id;
      // Bit 16 is the one the failure test clears, where starting a receive then gives error e03
      // with no session.
      account.status = 16 | 7;
      account.emailAddress = "bob@example.com";
      account.serverHost = account.smtpHost = "localhost";
      // Ports come from the running servers, so they always match the free ports picked at start.
      account.serverPort = mail.getPop3().getPort();
      account.smtpPort = smtp.getPort();
      account.loginName = account.smtpUser = "bob";
      account.password = account.smtpPassword = "secret";
      account.authMode = 2;
      assertTrue(new MessageStore(7).saveItem(account));
   }

   /**
    * Stores the account again after a test changes it; the result is not checked, unlike the
    * saveItem call in account.
    */
   static void save() {
      new MessageStore(7).saveItem(account);
   }

   /** Opens the folder, runs its session and waits for its end; the list is then shown again. */
   static RecordList session(String key) {
      // Command priority 4 starts the session; the loop waits up to 500 × 20 ms, so 10 seconds,
      // for the dialog to finish.
      RecordList list = (RecordList)Phone.folder(key);
      Phone.press(list, 4);
      for (int i = 0; i < 500 && (list.dialog == null || !list.dialog.finished); i++) Phone.sleep(20);
      assertTrue("session ended", list.dialog.finished);
      return list;
   }

   static int count(MessageStore store, String text) {
      int n = 0;
      // Counts hidden records too, since it walks the store and not the shown list; the hide step
      // in the inbox test relies on this.
      for (Record r = store.head; r != null; r = r.next) if (r.describe().indexOf(text) >= 0) n++;
      return n;
   }

   /**
    * Puts a message straight into store 2, the one that the mm02 session sends from, without going
    * through the editor.
    */
   static void queue(String subject) {
      SmtpRecord message = new SmtpRecord(true);
      message.to = "bob@example.com";
      message.subject = subject;
      new MessageStore(2).addItem(message, false);
   }

   static void deliver(String subject, String text) {
      // Sends through GreenMail's SMTP side to bob, so the next POP3 session finds it in bob's
      // mailbox.
      GreenMailUtil.sendTextEmail("bob@example.com", "ann@example.com", subject, text, smtp);
   }

   @Test
   public void messageWrittenInTheOutboxIsSentThenReceivedAndShown() throws Exception {
      account.replyTo = "ann@example.com";
      account.useSignature = true;
      save();
      // Two signatures are stored; the body check below expects "Regards", the first one added.
      for (String text : new String[]{"Regards", "Other"}) {
         SignatureRecord signature = new SignatureRecord();
         signature.text = text;
         new MessageStore(6).addItem(signature, false);
      }
      List outbox = Phone.folder("mm02");
      Phone.press(outbox, 1);
      Form form = Phone.await(Form.class, "mi03");
      // The fields are recipients, subject and body; the body has lines that start with dots to
      // check that they survive the SMTP and POP3 round trip.
      Phone.fill(form, "bob@example.com, ann@example.com", "Hello", "Line one\n.\n..two\nend");
      // Priority 2 stores the message, and it then shows in the mm02 list.
      Phone.press(form, 2);
      Phone.assertRow(Phone.await(RecordList.class, "mm02"), "Hello", true);
      RecordList sent = session("mm02");
      // A message that was sent is no longer in the store.
      assertEquals(0, count(sent.store, "Hello"));
      Phone.assertRow(Phone.await(RecordList.class, "mm02"), "Hello", false);
      // There are two received copies because the message had two recipients.
      assertEquals(2, mail.getReceivedMessages().length);
      assertEquals("Hello", mail.getReceivedMessages()[0].getSubject());
      assertNotNull(mail.getReceivedMessages()[0].getSentDate());
      assertEquals("ann@example.com", mail.getReceivedMessages()[0].getHeader("Reply-To")[0]);
      // Line ends arrive as CRLF and the signature follows the body.
      assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).endsWith("end\r\nRegards"));

      RecordList inbox = session("mm01");
      Phone.await(RecordList.class, "mm01");
      Phone.select(inbox, Phone.row(inbox, "Hello"));
      Form view = Phone.await(Form.class, "Hello");
      // In the view, item 0 holds the sender, item 1 the subject and item 3 the body.
      assertTrue(((StringItem)view.get(0)).getText().indexOf("bob@example.com") >= 0);
      assertEquals("Hello", ((StringItem)view.get(1)).getText());
      assertTrue(((StringItem)view.get(3)).getText().startsWith("Line one\n.\n..two\nend"));
      // Priority 100 leaves the view and returns to the mm01 list.
      Phone.press(view, 100);
      Phone.await(RecordList.class, "mm01");
   }

   /** A wrong password, a closed port, a silent server and no account in use. */
   @Test
   public void failedSessionIsToldAndLeavesTheListAsItWas() throws Exception {
      deliver("Kept", "text");
      account.password = "wrong";
      save();
      RecordList inbox = session("mm01");
      // A POP3 login with the wrong password ends with the server's -ERR text shown, and nothing
      // is fetched.
      assertTrue(Phone.error().startsWith("-ERR"));
      assertEquals(0, count(inbox.store, "Kept"));
      account.password = "secret";
      // The port was bound and then closed, so nothing listens on it.
      account.serverPort = freePort();
      save();
      session("mm01");
      assertNotNull(Phone.error());
      // The socket listens but never answers; serverTimeout 1 lets the session end instead of
      // waiting.
      try (ServerSocket silent = new ServerSocket(0)) {
         account.serverPort = silent.getLocalPort();
         account.serverTimeout = 1;
         save();
         session("mm01");
         assertNotNull(Phone.error());
      }
      // The wrong SMTP password is only used after bit 16 is set again below.
      account.smtpPassword = "wrong";
      account.status &= ~16;
      save();
      // Pressed directly rather than through session, because no session dialog appears when no
      // account is in use.
      Phone.press(Phone.folder("mm01"), 4);
      assertEquals("e03", Phone.error());
      account.status |= 16;
      save();
      queue("Refused");
      RecordList outbox = session("mm02");
      // The SMTP server refuses the login with a 5xx reply; the message stays queued and only
      // "Kept" ever reached GreenMail.
      assertTrue(Phone.error().startsWith("5"));
      assertEquals(1, count(outbox.store, "Refused"));
      assertEquals(1, mail.getReceivedMessages().length);
   }

   /** 0 none, 1 AUTH LOGIN, 3 AUTH PLAIN with the incoming login and password. */
   @Test
   public void otherAuthModesSendToo() throws Exception {
      for (int mode : new int[]{0, 1, 3}) {
         account.authMode = mode;
         // Mode 3 uses the incoming login and password, so a wrong smtpPassword must still send.
         account.smtpPassword = mode == 3 ? "wrong" : "secret";
         save();
         queue("Auth" + mode);
         // An empty store after each session means the queued message was sent.
         assertNull(session("mm02").store.head);
      }
      assertEquals(3, mail.getReceivedMessages().length);
   }

   /** Move to saved, delete (which hides), delete for good, show all, delete all, each confirmed. */
   @Test
   public void inboxCommandsActThroughRecordDelete() {
      deliver("Move", "m");
      deliver("Hide", "h");
      deliver("Gone", "g");
      deliver("Rest", "r");
      RecordList inbox = session("mm01");
      Phone.await(RecordList.class, "mm01");
      // Each command below is pressed by its priority number on the selected row.
      inbox.setSelectedIndex(Phone.row(inbox, "Move"), true);
      Phone.press(inbox, 45);
      Phone.assertRow(inbox, "Move", false);
      assertEquals(0, count(inbox.store, "Move"));
      RecordList saved = (RecordList)Phone.folder("mm03");
      Phone.assertRow(saved, "Move", true);

      inbox = (RecordList)Phone.folder("mm01");
      inbox.setSelectedIndex(Phone.row(inbox, "Hide"), true);
      // Priority 10 hides the row after the confirmation, but the record stays in the store.
      Phone.press(inbox, 10);
      Phone.answer(true);
      Phone.assertRow(Phone.await(RecordList.class, "mm01"), "Hide", false);
      assertEquals(1, count(inbox.store, "Hide"));
      inbox.setSelectedIndex(Phone.row(inbox, "Gone"), true);
      // Priority 48 deletes for good; answering no first must keep the row.
      Phone.press(inbox, 48);
      Phone.answer(false);
      Phone.assertRow(Phone.await(RecordList.class, "mm01"), "Gone", true);
      Phone.press(inbox, 48);
      Phone.answer(true);
      Phone.assertRow(Phone.await(RecordList.class, "mm01"), "Gone", false);
      assertEquals(0, count(inbox.store, "Gone"));
      // Priority 47 shows every entry again, hidden ones included.
      Phone.press(inbox, 47);
      Phone.assertRow(Phone.await(RecordList.class, "mm01"), "Hide", true);

      // with every entry shown, delete all deletes the hidden ones and hides the rest
      Phone.press(inbox, 11);
      Phone.answer(true);
      assertEquals(0, Phone.await(RecordList.class, "mm01").size());
      assertEquals(0, count(inbox.store, "Hide"));
      assertEquals(1, count(inbox.store, "Rest"));
      // Show all again, then delete all with priority 49, so no record is left.
      Phone.press(inbox, 47);
      Phone.press(inbox, 49);
      Phone.answer(true);
      assertNull(inbox.store.head);
   }

   /** Only new by UID with a copy kept, then the default mode's size limit, then all. */
   @Test
   public void fetchModesDecideWhatComesAndWhatStays() throws Exception {
      // Bit 256 with fetchNewOnly keeps the server's copy and fetches by UID only the messages not
      // seen yet.
      account.status |= 256;
      account.fetchNewOnly = true;
      save();
      deliver("Once", "o");
      RecordList inbox = session("mm01");
      // A second session must not fetch "Once" again.
      session("mm01");
      assertEquals(1, count(inbox.store, "Once"));
      inbox = (RecordList)Phone.folder("mm01");
      inbox.setSelectedIndex(Phone.row(inbox, "Once"), true);
      Phone.press(inbox, 10);
      Phone.answer(true);
      // Even after the row is hidden it is not fetched again, and the server still holds the
      // message.
      assertEquals(1, count(session("mm01").store, "Once"));
      assertEquals(1, mail.getReceivedMessages().length);

      mail.purgeEmailFromAllMailboxes();
      account.status &= ~256;
      account.fetchNewOnly = false;
      account.sizeLimit = 1300;
      account.partialLimit = 100;
      save();
      StringBuffer big = new StringBuffer();
      while (big.length() < 3000) big.append("0123456789\r\n");
      deliver("Cut", big.toString());
      inbox = session("mm01");
      // In this mode the server's copies are removed after fetching.
      assertEquals(0, mail.getReceivedMessages().length);
      account.fetchAll = true;
      save();
      deliver("Whole", big.toString());
      inbox = session("mm01");
      for (Record r = inbox.store.head; r != null; r = r.next) {
         String text = ((AccountRecord)r).text;
         // "Cut" was over sizeLimit, so only partialLimit characters, 100, were kept; with
         // fetchAll "Whole" comes whole, with CRLF turned into LF.
         if (r.describe().indexOf("Cut") >= 0) assertEquals(100, text.length());
         if (r.describe().indexOf("Whole") >= 0) assertTrue(text.length() > 1300 && text.startsWith("0123456789\n"));
      }
      // The product is 1 only when exactly one "Cut" and one "Whole" record exist.
      assertEquals(1, count(inbox.store, "Cut") * count(inbox.store, "Whole"));
   }

   /** The session's sync command opens the editor; leaving it stores the account and receives again once. */
   @Test
   public void syncSettingsDuringAReceiveRestartItOnce() throws Exception {
      // The server never answers, so the receive session stays open while the test works its
      // dialog.
      try (ServerSocket silent = new ServerSocket(0)) {
         account.serverPort = silent.getLocalPort();
         save();
         Phone.press(Phone.folder("mm01"), 4);
         ItemDialog first = Phone.await(ItemDialog.class, null);
         // Priority 3 on the session dialog opens the ms03 settings editor.
         Phone.press(first, 3);
         Form sync = Phone.await(Form.class, "ms03");
         ((ChoiceGroup)sync.get(0)).setSelectedIndex(1, true);
         Phone.press(sync, 13);
         // Leaving the editor must start a new session dialog, with nothing left pending, so the
         // receive restarts only once.
         ItemDialog again = Phone.await(ItemDialog.class, null);
         assertNotSame(first, again);
         assertEquals(0, MailMan.pendingCount);
         // Priority 50 ends the restarted session and returns to mm01.
         Phone.press(again, 50);
         Phone.await(RecordList.class, "mm01");
         MessageStore stored = new MessageStore(7);
         stored.loadAll(16);
         assertTrue(((MailAccount)stored.head).fetchAll);
      }
   }
}
