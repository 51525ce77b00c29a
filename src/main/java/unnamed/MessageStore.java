/*
 * Keeps one store type's records as a singly linked list in memory, chained through head and next,
 * and backed by the RMS store in MailMan.recordStore. The first int of each stored record acts as
 * its flags, and the low four bits of those flags name the store type. A static recordIndex caches
 * id, flags and length for every record, so a later load can skip other types without reading
 * them. load fills the list through insertSorted, while saveItem and deleteRecord write through to
 * the store and keep the index in step via updateIndex.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;

import multime.MultiME;

class MessageStore
{
    /**
     * Held in the low four bits of each record's status. createItem uses it to choose the class to
     * build.
     */
    int storeType;
    /**
     * At 0, items are ordered by ascending sortKey. Any other value orders them by sortText.
     */
    int sortMode;
    Record head = null;
    /**
     * Maps an Integer store type to a Class. createItem falls back to it for types its switch does
     * not name.
     */
    static Hashtable itemTypes;
    /**
     * Holds an int[3] of recordId, flags and length per stored record, across all types. It is
     * static, so every MessageStore shares it. When null, it is not built and updateIndex does
     * nothing.
     */
    static Vector recordIndex;
    
    static
    {
        MultiME.classLoaded("dv");
        itemTypes = new Hashtable();
        recordIndex = null;
    }
    
    /**
     * Matches on listIndex, not recordId. Items that are not yet placed have listIndex -1, so a
     * negative index never matches.
     */
    Record findByIndex(int listIndex)
    {
        Record item = head;
        if (listIndex < 0) return null;
        for (; item != null; item = item.next) if (item.listIndex == listIndex) return item;
        return null;
    }
    
    public MessageStore(int type)
    {
        storeType = type;
        sortMode = 0;
    }
    
    /**
     * The item must be in the list. The loop stops at its predecessor, and the item's own next is
     * left unchanged.
     */
    void unlink(Record item)
    {
        if (item == head)
        {
            head = item.next;
            return;
        }
        
        Record current = head;
        while (current.next != item) current = current.next;
        current.next = item.next;
    }
    
    /**
     * Returns the new item's predecessor, or null when the item became head. The break needs a
     * strictly greater key, so equal keys go after existing ones. For example, inserting 3 into
     * 1,3,5 places it before 5 and returns the first 3. addAtEnd skips the comparisons and
     * appends.
     */
    Record insertSorted(Record item, boolean addAtEnd)
    {
        // This local shadows the field. It is reassigned from the field once the list is known to
        // be non-empty.
        Record head = this.head;
        Record current = null;
        
        if (this.head == null)
        {
            this.head = item;
            return null;
        }
        
        head = this.head;
        
        if (sortMode == 0)
        {
            long key = item.sortKey;
            while (head != null)
            {
                if (!addAtEnd && head.sortKey > key) break;
                current = head;
                head = head.next;
            }
        }
        else
        {
            String key = item.sortText();
            while (head != null)
            {
                if (!addAtEnd && head.sortText().compareTo(key) > 0) break;
                current = head;
                head = head.next;
            }
        }
        
        item.next = head;
        
        if (current != null) current.next = item;
        else this.head = item;
        
        return current;
    }
    
    /**
     * operation 0 adds an entry, 1 updates the matching entry and 2 removes it. Other values do
     * nothing.
     */
    void updateIndex(int operation, int recordId, int flags, int length)
    {
        if (recordIndex == null) return;
        
        try
        {
            if (operation == 0)
            {
                int[] data = new int[3];
                data[0] = recordId;
                data[1] = flags;
                data[2] = length;
                recordIndex.addElement(data);
                return;
            }
            
            // Update and remove act on the first entry with a matching recordId only.
            if ((operation != 1) && (operation != 2)) return;
            
            for (int i = 0; i < recordIndex.size(); i++)
            {
                int[] data = (int[]) recordIndex.elementAt(i);
                
                if (data[0] == recordId)
                {
                    if (operation == 1)
                    {
                        data[1] = flags;
                        data[2] = length;
                        recordIndex.setElementAt(data, i);
                    }
                    else
                    {
                        recordIndex.removeElementAt(i);
                    }
                    return;
                }
            }
        }
        catch (Throwable ignore)
        {
            // Any failure drops the index, so the next load rebuilds it from the store.
            recordIndex = null;
        }
    }
    
    /**
     * Walks to the tail. An empty list gives null.
     */
    Record last()
    {
        Record i = head;
        if (i != null) while (i.next != null) i = i.next;
        return i;
    }
    
    /**
     * A result of 0 or less changes nothing. 100 or more also deletes the stored record and
     * unlinks the item. If that store delete fails, the method returns 0 with the list untouched.
     */
    int deleteItem(Record item, int code)
    {
        if (item == null) return 0;
        
        int result = item.delete(code);
        
        if (result <= 0) return 0;
        
        if (result >= 100)
        {
            if (!deleteRecord(item.recordId)) return 0;
            
            unlink(item);
        }
        
        // For example, removing position 1 from 0,1,2,3 turns the items at 2 and 3 into 1 and 2.
        int id = item.listIndex;
        Record j = head;
        
        if (id < 0) return result;
        
        // close the gap left in the positions of the remaining items
        while (j != null)
        {
            if (j.listIndex > id) j.listIndex--;
            j = j.next;
        }
        
        return result;
    }
    
    boolean setFlags(int listIndex, int bitsToSet, int bitsToClear)
    {
        Record item = findByIndex(listIndex);
        if (item == null) return false;
        
        // Clearing happens before setting, so a bit named in both ends up set. The in-memory
        // change stays even if the save fails.
        item.status &= ~bitsToClear;
        item.status |= bitsToSet;
        
        return saveItem(item);
    }
    
    /**
     * A recordId of -1 marks an item never stored. addRecord's new id is kept in the item, so
     * later saves overwrite that record. Failures of any kind return false.
     */
    synchronized boolean saveItem(Record item)
    {
        if ((item == null) || (MailMan.recordStore == null)) return false;
        
        try
        {
            RecordBuffer buffer = item.serialize();
            
            if (item.recordId != -1)
            {
                MailMan.recordStore.setRecord(item.recordId, buffer.getBuffer(), 0, buffer.size());
                updateIndex(1, item.recordId, item.status, buffer.size());
            }
            else
            {
                item.recordId = MailMan.recordStore.addRecord(buffer.getBuffer(), 0, buffer.size());
                updateIndex(0, item.recordId, item.status, buffer.size());
            }
            
            return true;
        }
        catch (Throwable error)
        {
            return false;
        }
    }
    
    synchronized boolean deleteRecord(int recordId)
    {
        if ((MailMan.recordStore == null) || (recordId == -1)) return false;
        
        try
        {
            MailMan.recordStore.deleteRecord(recordId);
            updateIndex(2, recordId, 0, 0);
        }
        catch (Throwable error) { return false; }
        
        return true;
    }
    
    /**
     * Types 1 and 4 build the same class. Unknown types and instantiation failures give null.
     */
    Record createItem()
    {
        Class object;
        
        try
        {
            switch (storeType)
            {
            case 1:
            case 4:
                return new AccountRecord();
                
            case 2:
                return new SmtpRecord(true);
                
            case 6:
                return new SignatureRecord();
                
            case 7:
                return new MailAccount();
                
            case 8:
                return new Setting();
            }
            
            // Integer keys compare by value, so a fresh Integer finds the entry.
            object = (Class) itemTypes.get(new Integer(storeType));
            if (object != null) return (Record) object.newInstance();
        }
        
        catch (Throwable ignore) { }
        
        return null;
    }
    
    Record addItem(Record item, boolean addAtEnd)
    {
        // Overwrites the low four bits with storeType. For example, status 0x125 with storeType 7
        // becomes 0x127.
        item.status = (item.status & ~0x0f) | storeType;
        item.next = null;
        item.listIndex = -1;
        
        // Saving comes before linking, so a failed save leaves the list unchanged and returns
        // null.
        if (!saveItem(item)) return null;
        
        insertSorted(item, addAtEnd);
        return item;
    }
    
    Record loadAll(int flags)
    {
        return load(flags, null);
    }
    
    /**
     * Always returns null; the loaded items are reached through head. Flags 0 loads every record
     * of this type, and otherwise a record needs at least one bit in common with flags. A filter
     * result with bit 1 skips the item, and bit 2 stops after adding it.
     */
    synchronized Record load(int flags, RecordFilter filter)
    {
        head = null;
        
        if (MailMan.recordStore == null) return null;
        
        byte[] buffer = null;
        byte[] buf2 = null;
        
        // A reusable buffer for small records. If allocation fails, each record is read into a new
        // array instead.
        try { buf2 = new byte[2048]; }
        catch (Throwable e) { }
        
        // use the cached record index when it is already built
        if (recordIndex != null)
        {
            for (int i = 0; i < recordIndex.size(); i++)
            {
                int[] recordKey = (int[]) recordIndex.elementAt(i);
                int recordFlag = recordKey[1];
                
                if ((recordFlag & 0x0f) != storeType) continue;
                if ((flags != 0) && ((recordFlag & flags) == 0)) continue;
                
                int result = 0;
                if (filter != null) result = filter.checkFlags(recordFlag);
                if ((result & 1) != 0) continue;
                
                try
                {
                    int len = recordKey[2];
                    buffer = null;
                    
                    // buf2 is used only when the cached length fits and the bytes actually read
                    // match it. Otherwise getRecord allocates an array of the record's own size.
                    if ((len <= 2048) && (buf2 != null) && (MailMan.recordStore.getRecord(recordKey[0], buf2, 0) == len))
                        buffer = buf2;
                    
                    if (buffer == null) buffer = MailMan.recordStore.getRecord(recordKey[0]);
                    // Records shorter than 4 bytes cannot hold the flags int and are skipped.
                    if ((buffer == null) || (len < 4)) continue;
                    
                    Record item = createItem();
                    if ((item == null) || !item.deserialize(buffer, len)) continue;
                    
                    if (filter != null) result |= filter.checkRecord(item);
                    if ((result & 1) != 0) continue;
                    
                    item.next = null;
                    item.listIndex = -1;
                    item.recordId = recordKey[0];
                    
                    insertSorted(item, false);
                    
                    if ((result & 2) != 0) break;
                }
                catch (Throwable ignore) { }
            }
            
            return null;
        }
        
        // Sized for the current record count plus 50, growing by 50. If creation fails, the index
        // stays null and no index is built.
        try { recordIndex = new Vector(MailMan.recordStore.getNumRecords() + 50, 50); }
        catch (Throwable e) { }
        
        try
        {
            RecordEnumeration enumeration = MailMan.recordStore.enumerateRecords(null, null, false);
            
            while (enumeration.hasNextElement())
            {
                buffer = null;
                int index = enumeration.nextRecordId();
                
                int len = MailMan.recordStore.getRecordSize(index);
                
                if ((len <= 2048) && (buf2 != null) && (MailMan.recordStore.getRecord(index, buf2, 0) == len))
                    buffer = buf2;
                
                if (buffer == null) buffer = MailMan.recordStore.getRecord(index);
                if ((buffer == null) || (len < 4)) continue;
                
                int value = Record.readInt(buffer, 0);
                
                // The entry is added before the type test, so the index covers every record in the
                // store, not just this type.
                updateIndex(0, index, value, len);
                
                if ((value & 0x0f) != storeType) continue;
                if ((flags != 0) && ((value & flags) == 0)) continue;
                
                int result = 0;
                if (filter != null) result = filter.checkFlags(value);
                if ((result & 1) != 0) continue;
                
                try
                {
                    Record item = createItem();
                    if ((item == null) || !item.deserialize(buffer, len)) continue;
                    
                    if (filter != null) result |= filter.checkRecord(item);
                    if ((result & 1) != 0) continue;
                    
                    item.next = null;
                    item.listIndex = -1;
                    item.recordId = index;
                    
                    insertSorted(item, false);
                    
                    // The index stops short of the later records, so it is dropped and the next
                    // full load builds it again.
                    if ((result & 2) != 0) { recordIndex = null; break; }
                }
                catch (Throwable ignore) { }
            }
            
            enumeration.destroy();
        }
        catch (Throwable error) { return null; }
        
        return null;
    }
    
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("dv");
        itemTypes = new Hashtable();
        recordIndex = null;
    }
    
    public static void staticSuperCleaningRoutine()
    {
        itemTypes = null;
        recordIndex = null;
    }
}
