/*
 * Keeps the shared contact list in a Vector that is also the lock for most edits. load parses a
 * binary list, merges records into existing contacts, moves ignored ones to hiddenContacts and
 * drops contacts the data no longer lists; it then redraws and queues a save. reorder regroups the
 * list for display, run writes non-system contacts to a record store, and loadContacts reads them
 * back. Form commands and menu results become Message calls, and the source form is told apart by
 * comparing it with the static form fields.
 */
package agent;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

public class ContactManager implements CommandListener, ResultListener, Runnable {
  /**
   * These kinds sit above the 0 to 19 range that load keeps for ordinary kinds, and their order
   * matters. kind < KIND_SYSTEM covers both of the others, so phone and high-priority contacts are
   * saved and run while system ones are not.
   */
  public static final int PRIORITY_HIGH = 101;
  public static final int TYPE_PHONE = 102;
  public static final int KIND_SYSTEM = 103;

  static {
    MultiME.classLoaded("agent.ae");
  }

  /**
   * contacts is the list and also the monitor that findContact, setAllStatus, reorder, load and
   * createContact lock on.
   */
  public static Vector contacts = new Vector(), hiddenContacts = new Vector();
  public static ContactManager instance = new ContactManager();

  /**
   * Contacts made by createContact get ids counting up from 200, while load numbers its records
   * from 20 upwards.
   */
  private static int nextId = 200;

  /**
   * commandAction tells the forms apart by comparing the source displayable with these fields, and
   * clears a field once its form is finished.
   */
  private static Form contactForm = null, phoneForm = null;
  private static CommandCanvas editForm = null;

  /**
   * A key without '@' matches the first contact whose value contains it; a key with '@' must equal
   * the address exactly. Returns null for an empty list or no match.
   */
  public static Contact findContact(String s) {
    synchronized (contacts) {
      if (contacts.size() > 0) {
        boolean byValue = s.indexOf('@') < 0;
        if (byValue) {
          for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            // This is containment, not equality: the key "222" matches a phone contact whose value
            // is "111,222,333".
            if (c.value.indexOf(s) >= 0) return c;
          }
        } else {
          for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            if (c.address.equals(s)) return c;
          }
        }
      }
      return null;
    }
  }

  public static Contact getContact(int i) {
    return (Contact) contacts.elementAt(i);
  }

  public static Contact findById(int id) {
    if (contacts.size() > 0) {
      Contact c;
      for (int i = 0; i < contacts.size(); i++) {
        c = (Contact) contacts.elementAt(i);
        if (c.id == id) return c;
      }
    }

    return null;
  }

  /**
   * Phone contacts show their value, all others their address.
   */
  public static String getDisplayName(int i) {
    Contact s = (Contact) contacts.elementAt(i);
    if (s.address.compareTo("phone") == 0) return s.value;
    return s.address;
  }

  /**
   * The address must match some contact. With no match, findContact returns null and this line
   * throws NullPointerException.
   */
  public static int getStatusOf(String address) {
    return findContact(address).status;
  }

  public static int count() {
    return contacts.size();
  }

  public static void setStatus(String address, int status) {
    Contact c = findContact(address);
    if (c == null) return;

    // The notification fires only when the status moves from zero or below to above zero, judged
    // on the raw incoming value.
    if ((c.status <= 0) && (status > 0))
      Notifier.show(1);

    c.status = status;
    // Any negative status has the sign bit set and is stored as 3, so a negative input never
    // triggers the notification above.
    if ((c.status & 0x80000000) != 0) c.status = 3;

    reorder();
    if (JAgent.display.getCurrent() == UiCommands.listScreen) UiCommands.show(true);
  }

  public static void setAllStatus(int status) {
    synchronized (contacts) {
      if (contacts.size() > 0) {
        for (int i = 0; i < contacts.size(); i++) {
          Contact c = (Contact) contacts.elementAt(i);
          // System contacts are skipped, so when load marks the list with -2 they are never swept
          // away.
          if (c.kind != KIND_SYSTEM) c.status = status;
        }
      }
    }
  }

  /**
   * Sorts by nickname, then regroups: pinned first, then status 1 to 4 in turn, then the rest below
   * PRIORITY_HIGH, then kind PRIORITY_HIGH or above. Each group is scanned in sorted order, so
   * names stay sorted within it. contacts is refilled in place, so every lock stays on the one
   * Vector.
   */
  public static synchronized void reorder() {
    synchronized (contacts) {
      int nContacts = count();
      if (nContacts == 0) return;

      int res, k = 0;
      boolean repeat;
      Contact[] newOrder = new Contact[nContacts];
      try {
        // sort by nickname, restarting from the top after every swap
        for (int i = 0; i < nContacts - 1; ) {
          repeat = false;
          Contact c1 = getContact(i), c2 = getContact(i + 1);
          res = -1;
          // Equal nicknames are never swapped, so their order is kept.
          if (!(0 == c2.nickname.compareTo(c1.nickname))) {
            res = c2.nickname.compareTo(c1.nickname);
            if (res < 0) {
              contacts.setElementAt(c2, i);
              contacts.setElementAt(c1, i + 1);
              repeat = true;
              i = 0;
            }
          }
          if (!repeat) i++;
        }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // i is not advanced after a removal, since the next element shifts into slot i.
      for (int i = 0; i < contacts.size(); ) {
        Contact c = getContact(i);
        if (c.pinned) {
          newOrder[k++] = c;
          contacts.removeElement(c);
        }
        else i++;
      }

      // Pinned contacts were already taken, so a pinned contact with status 2 stays in the pinned
      // group.
      for (int j = 1; j < 5; j++) {
        for (int i = 0; i < contacts.size(); ) {
          Contact c = getContact(i);
          if (c.status == j) {
            newOrder[k++] = c;
            contacts.removeElement(c);
          }
          else i++;
        }
      }

      for (int i = 0; i < contacts.size(); ) {
        Contact c = getContact(i);
        if (c.kind < PRIORITY_HIGH) {
          newOrder[k++] = c;
          contacts.removeElement(c);
        }
        else i++;
      }

      // Between them, the last two passes take every contact left, so contacts is empty and k
      // equals nContacts when the refill starts.
      for (int i = 0; i < contacts.size(); ) {
        Contact c = getContact(i);
        if (c.kind >= PRIORITY_HIGH) {
          newOrder[k++] = c;
          contacts.removeElement(c);
        }
        else i++;
      }
      for (int i = 0; i < k; i++) contacts.addElement(newOrder[i]);
    }
  }

  private static boolean fits(byte[] data, int offset, int length) {
    // Written as offset <= data.length - length so that a large length cannot overflow a sum.
    // Offset 8 with length 4 fits a 12-byte array exactly.
    return offset >= 0 && length >= 0 && offset <= data.length - length;
  }

  public static void load(byte[] data) {
    // The first 12 bytes hold four bytes that are skipped, the entry count at offset 4, and the
    // first header string's length at offset 8.
    if (!fits(data, 0, 12)) return;
    int Cnt = BinaryReader.readInt(data, 4);
    hiddenContacts.removeAllElements();

    // two header strings, read and skipped
    int o = 8, l = 0;
    l = BinaryReader.readInt(data, o);
    o += 4;
    if (!fits(data, o, l) || !fits(data, o + l, 4)) return;
    BinaryReader.readString(data, o, l);
    o += l;

    l = BinaryReader.readInt(data, o);
    o += 4;
    if (!fits(data, o, l)) return;
    BinaryReader.readString(data, o, l);
    o += l;

    // Each of the Cnt entries is an int followed by a length-prefixed string, and all are skipped.
    // A short array ends the whole load here, before the contact list is touched.
    for (int i = 0; i < Cnt; i++) {
      if (!fits(data, o, 8)) return;
      BinaryReader.readInt(data, o);
      o += 4;
      int l2 = BinaryReader.readInt(data, o);
      o += 4;
      if (!fits(data, o, l2)) return;
      BinaryReader.readString(data, o, l2);
      o += l2;
    }

    // first is raised before each record, so records get ids 20, 21 and onward by position. A
    // matched existing contact takes the new id too.
    int first = 19;

    Display.setProgress(70);
    synchronized (contacts) {
      String displayName;
      String address;
      String value;
      int flags;
      int forFlags;
      int status;
      int kind;
      // mark every contact; those still marked after the update are removed
      setAllStatus(-2);
      // Record: flags, kind, address, display name, forFlags, status, value; each string follows
      // its int length.
      while (o < data.length) {
        ++first;
        Contact c;
        // A record that does not fit ends parsing, but the sweep below still runs, so contacts not
        // reached before the cut-off are removed.
        if (!fits(data, o, 12)) break;
        flags = BinaryReader.readInt(data, o);
        o += 4;

        kind = BinaryReader.readInt(data, o);
        o += 4;

        l = BinaryReader.readInt(data, o);
        o += 4;

        if (!fits(data, o, l) || !fits(data, o + l, 4)) break;
        address = BinaryReader.readString(data, o, l);
        o += l;

        l = BinaryReader.readInt(data, o);
        o += 4;

        // The 12 bytes after the name are forFlags, status and the value length.
        if (!fits(data, o, l) || !fits(data, o + l, 12)) break;
        displayName = BinaryReader.readString(data, o, l);
        if (displayName.length() == 0) displayName = address;
        o += l;

        forFlags = BinaryReader.readInt(data, o);
        o += 4;

        status = BinaryReader.readInt(data, o);
        o += 4;
        // Every negative status becomes 3, so no record can leave a contact at -2.
        if ((status&0x80000000)!=0) status = 3;

        l = BinaryReader.readInt(data, o);
        o += 4;

        if (!fits(data, o, l)) break;
        value = BinaryReader.readString(data, o, l);
        o += l;

        // Phone records are matched by value, others by address, through findContact's '@' rule.
        if (address.equals("phone")) {
          c = findContact(value);
        }
        else {
          c = findContact(address);
        }

        if (c == null) {
          c = new Contact(first);
          contacts.addElement(c);
        }

        c.nickname = displayName;
        c.address = address;
        c.value = value;
        c.kind = kind;
        c.flags = flags;
        c.forFlags = forFlags;
        c.status = status;
        c.id = first;

        // Flag 0x10 moves the contact to hiddenContacts, which was emptied at the start of load.
        if ((c.flags & 0x10) != 0) {
          hiddenContacts.addElement(c);
          contacts.removeElement(c);
        }
        else {
          // Later rules win: a phone record with forFlags bit 0 set ends with kind PRIORITY_HIGH,
          // not TYPE_PHONE.
          if ((c.kind > 19) || (c.kind < 0))
            c.kind = 0;
          if (c.address.equals("phone")) c.kind = TYPE_PHONE;

          if ((c.forFlags & 1) != 0) c.kind = PRIORITY_HIGH;
        }
      }
      Display.setProgress(90);
      // Whatever still carries the -2 mark was not in the data and is removed.
      for (int i=0;i<contacts.size();) {
        Contact c = getContact(i);
        if (c.status == -2) {
          contacts.removeElementAt(i);
        } else i++;
      }
    }
    UiCommands.show(false);
    // callSerially queues run() on a fresh instance, which saves the updated list to the record
    // store.
    JAgent.display.callSerially(new ContactManager());
  }

  public static Contact createContact(String displayName) {
    // KIND_SYSTEM keeps this contact out of saves, runAllTasks and the -2 sweep in load.
    Contact c = new Contact(nextId++);
    c.nickname = displayName;
    c.address = displayName;
    c.value = new String();
    c.status = 0;
    c.kind = KIND_SYSTEM;
    synchronized (contacts) {
      contacts.addElement(c);
    }
    return c;
  }

  public void commandAction(Command command, Displayable displayable) {
    if (MultiME.previewCommandAction(this, command, displayable)) return;
    if (displayable == contactForm) {
      if (command == UiCommands.cmdSave) {
        boolean[] flags = new boolean[4];
        // Form items are read by position: 0 is the address, 1 the nickname and 2 the four-flag
        // group.
        ChoiceGroup g = (ChoiceGroup) contactForm.get(2);
        g.getSelectedFlags(flags);

        int contactFlags = 0;
        if (flags[1]) contactFlags |= 8;
        if (flags[2]) contactFlags |= 4;
        if (flags[3]) contactFlags |= 0x10;

        Message.sendContactEdit(0, 0, ((TextField) contactForm.get(0)).getString(), ((TextField) contactForm.get(1)).getString(), new String(), flags[0]);
        contactForm = null;
      }
      else {
        UiCommands.closeForm();
        contactForm = null;
      }
    }
    else if (displayable == editForm) {
      if (command == UiCommands.cmdApply) {
        Message.sendContactAction(UiCommands.currentContact.id,0,editForm.getSelected(),UiCommands.currentContact.address, UiCommands.currentContact.nickname);
      }
      else {
        UiCommands.closeScreen(false);
        editForm = null;
      }
    }
    else if (displayable == phoneForm) {
      if (command == UiCommands.cmdSave) {
        // The three numbers are joined with commas, such as "111,222,333", and sent with the
        // address "phone". load later matches such a record by this value.
        Message.sendContactEdit(1 << 20, KIND_SYSTEM, "phone", ((TextField) phoneForm.get(0)).getString(), ((TextField) phoneForm.get(1)).getString()+","+((TextField) phoneForm.get(2)).getString()+","+((TextField) phoneForm.get(3)).getString() ,false);
      }
      else {
        UiCommands.show(false);
      }
      phoneForm = null;
    }
  }

  /**
   * RESULT_OK confirms: menu 1 sends action 1 with the kind, menu 2 sends action 0 with
   * comboText as the name. Anything else redraws the list.
   */
  public void onResult(int menuId, int action, int index, String comboText) {
    if (action == ChoiceDialog.RESULT_OK) {
        switch (menuId) {
          case 1:
            Message.sendContactAction(UiCommands.currentContact.id, 1, UiCommands.currentContact.kind, UiCommands.currentContact.address, UiCommands.currentContact.nickname);
            break;
          case 2:
            Message.sendContactAction(UiCommands.currentContact.id, 0, UiCommands.currentContact.kind, UiCommands.currentContact.address, comboText);
            break;
        }
    }
    else {
        UiCommands.show(false);
    }
  }

  public static void showAddContactForm(String text, String displayName) {
    contactForm = new Form("Добавить контакт");
    contactForm.append(new TextField("Адрес", text, 50, TextField.EMAILADDR));
    contactForm.append(new TextField("Ник", displayName, 50, TextField.ANY));
    ChoiceGroup flagsGroup = new ChoiceGroup("Флаги", Choice.MULTIPLE);
    flagsGroup.append("Запрос авторизации", null);
    flagsGroup.append("Я всегда виден", null);
    flagsGroup.append("Я всегда невидим", null);
    flagsGroup.append("Игнорировать", null);
    flagsGroup.setSelectedIndex(0, true);
    contactForm.append(flagsGroup);

    // Any instance can serve as listener, since commandAction works only on static fields.
    contactForm.setCommandListener(new ContactManager());

    contactForm.addCommand(UiCommands.BACK);

    contactForm.addCommand(UiCommands.cmdSave);

    JAgent.display.setCurrent(contactForm);
  }

  public static void showDefaultAddForm() {
    ContactManager.showAddContactForm("@mail.ru", "Контакт");
  }

  public static void showAddPhoneForm() {
    phoneForm = new Form("Добавить телефонный");
    phoneForm.append(new TextField("Ник", null, 50, TextField.ANY));
    phoneForm.append(new TextField("Основной", null, 25, TextField.PHONENUMBER));
    phoneForm.append(new TextField("Доп. 1", null, 25, TextField.PHONENUMBER));
    phoneForm.append(new TextField("Доп. 2", null, 25, TextField.PHONENUMBER));

    phoneForm.setCommandListener(new ContactManager());
    phoneForm.addCommand(UiCommands.BACK);
    phoneForm.addCommand(UiCommands.cmdSave);

    JAgent.display.setCurrent(phoneForm);
  }

  public static void runAllTasks() {
    for (int i = 0; i < contacts.size(); i++) {
      Contact c = getContact(i);
      // Each contact's exception is caught and dropped, so one failure does not stop the rest.
      if (c.kind < KIND_SYSTEM) {
        try {
          c.run();
        }
        catch (Exception e) {}
      }
    }
  }

  public static void loadContacts() {
    try {
      RecordStorage aStore = new RecordStorage(UiCommands.storePrefix + "L");
      // The list is cleared before reading, and records whose id is already present are skipped,
      // so the first record with an id wins. An exception leaves whatever was read so far.
      contacts.removeAllElements();
      String[] data = aStore.loadStrings();
      if (data != null && data.length > 0) {
        for (int i = 0; i < data.length; i++) {
          Contact cont = new Contact(data[i]);
          if (findById(cont.id) == null) {
            contacts.addElement(cont);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * An empty list returns early and never overwrites the store. System contacts are left out.
   */
  public void run() {
    if (contacts.size() == 0) return;

    try {
      RecordStorage aStore = new RecordStorage(UiCommands.storePrefix + "L");
      String[] data = new String[contacts.size()];
      int l = contacts.size(), n = 0;
      // data is sized for every contact and n counts those kept. For five contacts with one system
      // contact, four records are copied into stored and saved.
      for (int i = 0; i < l; i++) {
        Contact c = getContact(i);
        if (c.kind < KIND_SYSTEM) {
          data[n++] = c.toRecord();
        }
      }

      String[] stored = new String[n];
      System.arraycopy(data, 0, stored, 0, n);
      aStore.saveStrings(stored);

      aStore = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  public ContactManager(){}

/**
 * Puts the static fields back to their initial values, with fresh empty Vectors.
 */
public static void staticClinitSuperClone() {
MultiME.classLoaded("agent.ae");
contacts=new Vector();
hiddenContacts=new Vector();
instance=new ContactManager();
nextId=200;
contactForm=null;
phoneForm=null;
editForm=null;
}

public static void staticSuperCleaningRoutine() {
contacts=null;
hiddenContacts=null;
instance=null;
nextId=0;
contactForm=null;
phoneForm=null;
editForm=null;
}
}
