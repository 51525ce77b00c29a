package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One stored record of MailMan.recordStore, linked in a MessageStore by next. Every stored form
 * starts with the int status: its low 4 bits are the store type, 0x10 marks the account in use,
 * 0x20 a hidden entry, 0x80 a checked one and 0x100 an account's keep-a-copy option.
 */
abstract class Record {
   int status;
   long timestamp;
   long sortKey;
   Record next;
   /** The record's row in the List that shows it, or -1. */
   int listIndex = -1;
   /** The id in the record store, or -1 while the record is not stored. */
   int recordId = -1;

   abstract String describe();

   Image getIcon() {
      return null;
   }

   /** The screen that edits or shows the record, not yet opened; the tag goes back to onResult. */
   abstract AccountCallback showEditor(int tag);

   abstract RecordBuffer serialize() throws Throwable;

   /** Reads the first len bytes of buf, as serialize wrote them. */
   abstract boolean deserialize(byte[] buf, int len) throws Throwable;

   String sortText() {
      return this.describe();
   }

   /** An unstored copy: the stored form read into a new record of the same store type. */
   Record duplicate() throws Throwable {
      Record copy = new MessageStore(this.status & 15).createItem();
      RecordBuffer buffer = this.serialize();
      return copy != null && copy.deserialize(buffer.getBuffer(), buffer.size()) ? copy : null;
   }

   /**
    * Called by MessageStore.deleteItem with RecordList's code: a result of 0 or less keeps the
    * record, 1 to 99 keeps it stored but takes its row away, 100 or more deletes it. The base
    * deletes it for every code.
    */
   int delete(int code) {
      return 100;
   }

   /** The int that DataOutputStream.writeInt wrote at off. */
   static int readInt(byte[] buf, int off) {
      return (buf[off] & 255) << 24 | (buf[off + 1] & 255) << 16 | (buf[off + 2] & 255) << 8 | buf[off + 3] & 255;
   }
}
