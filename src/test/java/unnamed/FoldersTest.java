/*
 * Exercises MailMan's folders through this package's Phone helper, which opens a folder by its
 * key, presses commands by the numbers the screens give them and answers dialogs. The tests cover
 * each folder's list and store type, the account editor with its checks and in-use mark, number
 * and text settings, signatures, and a restart that must read every record back. Stores are also
 * filled and read directly through MessageStore, to set up rows and to check what was saved.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Jobs 1 to 5: the folders, accounts, settings and signatures, and a restart of the MIDlet. */
public class FoldersTest {
   @Test
   public void eachFolderOpensItsListAndBackReturns() {
      for (int i = 0; i < MailMan.FOLDER_KEYS.length; i++) {
         RecordList list = (RecordList)Phone.folder(MailMan.FOLDER_KEYS[i]);
         // FOLDER_KEYS and FOLDER_TYPES run in parallel: the i-th key opens a list over a store of
         // the i-th type.
         assertEquals(MailMan.FOLDER_TYPES[i], list.store.storeType);
         Phone.press(list, 50);
         // 50 leaves the folder, and the main list titled by mm00 must return.
         Phone.await(List.class, "mm00");
      }
   }

   @Test
   public void accountIsCheckedSectionBySectionSavedAndMarkedInUse() {
      // ann, added with no reply delay above the marked z9, takes the mark when chosen
      MailAccount delayed = new MailAccount();
      delayed.emailAddress = "z9@example.com";
      delayed.sortKey = 5;
      // Added straight into store 7 with sort key 5, so it is listed before the folder opens.
      new MessageStore(7).addItem(delayed, false);
      List accounts = Phone.folder("mm06");
      Phone.select(accounts, Phone.row(accounts, "z9@"));
      Phone.press(accounts, 1);
      MailAccountEditor editor = Phone.await(MailAccountEditor.class, null);
      Phone.select(editor, 0);
      Form identity = Phone.await(Form.class, "ms00");
      Phone.fill(identity, "Ann", "ann");
      Phone.press(identity, 10);
      // "ann" is no address, so the save is refused and the identity form stays.
      Phone.error();
      assertSame(identity, Phone.await(Form.class, "ms00"));
      Phone.fill(identity, null, "ann@example.com");
      Phone.press(identity, 10);
      Phone.select(Phone.await(MailAccountEditor.class, null), 1);
      Form incoming = Phone.await(Form.class, "ms01");
      assertEquals(TextField.PASSWORD, ((TextField)incoming.get(2)).getConstraints() & TextField.PASSWORD);
      assertEquals(0, ((TextField)incoming.get(1)).getConstraints() & TextField.PASSWORD);
      Phone.fill(incoming, "localhost", "ann", "");
      Phone.press(incoming, 11);
      // Refused because the password, field 2, is empty.
      Phone.error();
      assertSame(incoming, Phone.await(Form.class, "ms01"));
      Phone.fill(incoming, null, null, "pw", "");
      Phone.press(incoming, 11);
      // Refused again, now for the empty field 3; null in fill leaves a field as it is.
      Phone.error();
      assertSame(incoming, Phone.await(Form.class, "ms01"));
      Phone.fill(incoming, null, null, null, "110");
      Phone.press(incoming, 11);
      Phone.press(Phone.await(MailAccountEditor.class, null), 1);
      accounts = Phone.await(RecordList.class, "mm06");
      int row = Phone.row(accounts, "ann@example.com");
      Phone.select(accounts, row);
      MessageStore inUse = new MessageStore(7);
      inUse.loadAll(16);
      // loadAll(16) finds ann alone, with her password, so only one account holds the mark.
      assertEquals("ann@example.com", ((MailAccount)inUse.head).emailAddress);
      assertEquals("pw", ((MailAccount)inUse.head).password);
      assertNull(inUse.head.next);

      // leaving with a change asks: no keeps the editor, yes drops the change
      Phone.press(accounts, 2);
      Phone.select(Phone.await(MailAccountEditor.class, null), 0);
      Form changed = Phone.await(Form.class, "ms00");
      Phone.fill(changed, null, "bob@example.com");
      Phone.press(changed, 10);
      Phone.press(Phone.await(MailAccountEditor.class, null), 100);
      // No keeps the editor with the change; yes leaves it and drops the change.
      Phone.answer(false);
      Phone.press(Phone.await(MailAccountEditor.class, null), 100);
      Phone.answer(true);
      Phone.assertRow(Phone.await(RecordList.class, "mm06"), "bob@example.com", false);
      inUse.loadAll(16);
      // The store still holds ann, so the dropped edit was never saved.
      assertEquals("ann@example.com", ((MailAccount)inUse.head).emailAddress);

      // with b2 deleted above the marked c3, choosing ann clears c3's mark
      for (String address : new String[]{"b2@example.com", "c3@example.com"}) {
         MailAccount other = new MailAccount();
         other.emailAddress = address;
         new MessageStore(7).addItem(other, false);
      }
      Phone.press(accounts, 50);
      accounts = Phone.folder("mm06");
      Phone.select(accounts, Phone.row(accounts, "c3@"));
      // c3 was chosen first and holds the mark; b2 is then checked and deleted.
      accounts.setSelectedIndex(Phone.row(accounts, "b2@"), true);
      Phone.press(accounts, 10);
      Phone.answer(true);
      Phone.select(Phone.await(RecordList.class, "mm06"), Phone.row(accounts, "ann@"));
      inUse.loadAll(16);
      assertEquals("ann@example.com", ((MailAccount)inUse.head).emailAddress);
      assertNull(inUse.head.next);
   }

   @Test
   public void settingIsEditedAndAnEmptyNumberRefused() {
      // These calls supply the defaults that the list then shows as size=12 and name=abc.
      Setting.getInt("size", 12);
      Setting.getString("name", "abc");
      List settings = Phone.folder("mm07");
      Phone.select(settings, Phone.row(settings, "size=12"));
      TextBox number = Phone.await(TextBox.class, "int:size");
      number.setString("");
      Phone.press(number, 2);
      Phone.error();
      assertSame(number, Phone.await(TextBox.class, "int:size"));
      number.setString("34");
      Phone.press(number, 2);
      Phone.assertRow(Phone.await(RecordList.class, "mm07"), "size=34", true);
      // The saved 34 wins over the default 0 passed here.
      assertEquals(34, Setting.getInt("size", 0));

      Phone.select(settings, Phone.row(settings, "name=abc"));
      TextBox text = Phone.await(TextBox.class, "str:name");
      text.setString("xyz");
      Phone.press(text, 100);
      Phone.answer(false);
      Phone.press(Phone.await(TextBox.class, "str:name"), 100);
      Phone.answer(true);
      // Back with a change asks; yes drops it, so the text stays abc.
      Phone.assertRow(Phone.await(RecordList.class, "mm07"), "name=abc", true);
      assertEquals("abc", Setting.getString("name", null));
   }

   @Test
   public void signatureIsAddedAndEdited() {
      List signatures = Phone.folder("mm04");
      Phone.press(signatures, 1);
      // The box is titled by mm04 and 2 saves it, as in SignatureRecord's editor.
      TextBox box = Phone.await(TextBox.class, "mm04");
      box.setString("Regards");
      Phone.press(box, 2);
      signatures = Phone.await(RecordList.class, "mm04");
      signatures.setSelectedIndex(Phone.row(signatures, "Regards"), true);
      Phone.press(signatures, 2);
      box = Phone.await(TextBox.class, "mm04");
      box.setString("Kind regards");
      Phone.press(box, 2);
      Phone.assertRow(Phone.await(RecordList.class, "mm04"), "Kind regards", true);
      MessageStore stored = new MessageStore(6);
      stored.loadAll(0);
      // Store 6 is the signature store; the edited record is the last one loaded.
      assertEquals("Kind regards", ((SignatureRecord)stored.last()).text);
   }

   /** Every field that a record keeps (all but the editors' tag), as the test can see it. */
   static String fields(Record r) throws Exception {
      // Starts with the three fields every Record has, then adds the concrete class's own
      // primitive and String fields; forms, displays and other object fields are left out.
      StringBuilder sb = new StringBuilder(r.status + " " + r.timestamp + " " + r.sortKey);
      for (Field f : r.getClass().getDeclaredFields())
         if (!Modifier.isStatic(f.getModifiers()) && !f.getName().equals("tag") && (f.getType().isPrimitive() || f.getType() == String.class))
            sb.append(' ').append(f.getName()).append('=').append(f.get(r));
      return sb.toString();
   }

   /** Every type's stored fields, each set apart, read back the same after a restart. */
   @Test
   public void recordsOfEveryStoreSurviveARestart() throws Throwable {
      Phone.start();
      // The i-th record goes to the store of FOLDER_TYPES[i], so this order must match the
      // folders.
      Record[] records = {new AccountRecord(), new SmtpRecord(true), new AccountRecord(), new SignatureRecord(), new MailAccount(), new Setting()};
      String[] before = new String[records.length];
      for (int i = 0; i < records.length; i++) {
         int n = 0;
         // n counts every declared field, static ones too, so each field gets a value from its
         // position; String fields take their name and index instead, so "to" in record 1 becomes
         // "to1".
         for (Field f : records[i].getClass().getDeclaredFields()) {
            n++;
            if (Modifier.isStatic(f.getModifiers())) continue;
            if (f.getType() == String.class) f.set(records[i], f.getName() + i);
            if (f.getType() == int.class) f.setInt(records[i], n);
            if (f.getType() == long.class) f.setLong(records[i], n);
            if (f.getType() == boolean.class) f.setBoolean(records[i], n % 2 == 0);
         }
         // Timestamps 1000 to 1005 tell the records apart.
         records[i].timestamp = 1000 + i;
         assertNotNull(new MessageStore(MailMan.FOLDER_TYPES[i]).addItem(records[i], false));
         // The snapshot is taken after addItem, so anything the store set must also come back.
         before[i] = fields(records[i]);
      }
      // The old MIDlet is destroyed and the static routines of MessageStore and Setting run before
      // a new MailMan starts; the record stores stay, and the lists below read them back.
      Phone.midlet.destroyApp(true);
      MessageStore.staticSuperCleaningRoutine();
      MessageStore.staticClinitSuperClone();
      Setting.staticSuperCleaningRoutine();
      Phone.midlet = new MailMan();
      Phone.midlet.startApp();
      for (int i = 0; i < records.length; i++) {
         List list = Phone.folder(MailMan.FOLDER_KEYS[i]);
         Phone.assertRow(list, records[i].describe(), true);
         // The folder's store is walked by recordId to the record saved above.
         Record loaded = ((RecordList)list).store.head;
         while (loaded.recordId != records[i].recordId) loaded = loaded.next;
         assertEquals(before[i], fields(loaded));
         Phone.press(list, 50);
      }
   }
}
