package agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

public class RecordStorage {
    private String storeName;

    static {
        MultiME.classLoaded("agent.s");
    }

    public RecordStorage(String name) {
        storeName = name;
    }

    /**
     * Получение списка существующих баз записей
     * @return Массив имен баз записей
     */
    public static String[] listStores() {
        try {
            return MultiME.listRecordStores("agent.s");
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Удаление базы записей
     * @param name Имя базы записей
     */
    public static void deleteStore(String name) {
        try {
            MultiME.deleteRecordStore(name, "agent.s");
        } catch(Exception e) {
        }
    }

    /**
     * Закрытие базы записей, если она была открыта
     */
    private static void close(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch(Exception e) {
        }
    }

    /**
     * Очистка базы записей
     * @param keep Запись, которая остается
     */
    private void clearRecords(int keep) {
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(storeName, true, "agent.s");
            RecordEnumeration en = store.enumerateRecords(null, null, false); // Все записи
            while (en.hasNextElement()) {
                int id = en.nextRecordId();
                if (id != keep) store.deleteRecord(id);
            }
        } catch(Exception e) {
        } finally {
            close(store);
        }
    }

    /**
     * Сохранить массив данных типа String
     * @param strings Массив данных
     */
    public void saveStrings(String[] strings) {
        RecordStore store = null;
        try {
            // Открытие или создание базы
            store = MultiME.openRecordStore(storeName, true, "agent.s");
            // Размещение записи
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Количество строк
            dos.writeInt(strings.length);
            // Поочередная запись строк
            for (int i = 0; i < strings.length; i++)
                dos.writeUTF(strings[i]);
            // Добавление записи; предыдущее сохранение удаляется только после нее
            byte[] data = baos.toByteArray();
            clearRecords(store.addRecord(data, 0, data.length));
            data = null;
            dos = null;
            baos.close();
            baos = null;
        } catch(Exception e) {
        } finally {
            close(store);
        }
    }

    /**
     * Получение массива строк из базы записей
     */
    public String[] loadStrings() {
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(storeName, false, "agent.s");
            // Перечисление записей в базе
            RecordEnumeration en = store.enumerateRecords(null, null, false);
            // Чтение первой записи
            byte[] data = en.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Читаем количество
            int count = dis.readInt();
            String[] strings = new String[count];
            // Поочередно читаем все строки
            for (int i = 0; i < count; i++)
                strings[i] = dis.readUTF();
            data = null;
            dis = null;
            bais.close();
            bais = null;
            return strings;
        } catch(Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * Сохранить таблицу в базе записей
     * @param table Таблица для сохранения
     */
    public void saveTable(Hashtable table) {
        try {
            String[] data = new String[table.size()];
            Enumeration en = table.keys();
            int index = 0;
            Object key;
            while (en.hasMoreElements()) {
                // Запись "ключ"="значение"
                key = en.nextElement();
                data[index] = key + "=" + table.get(key);
                index++;
            }
            key = en = null;
            // Фактическое сохранение
            saveStrings(data);
        } catch(Exception e) {
        }
    }

    /**
     * Собрать таблицу из базы записей
     * @return Таблица или null при ошибке
     */
    public Hashtable loadTable() {
        Hashtable result = new Hashtable();
        try {
            String[] data = loadStrings();
            if ((data != null) && (data.length > 0)) {
                int index;
                for (int i = 0; i < data.length; i++) {
                    // Вычисление разделителя между ключом и значением
                    index = data[i].indexOf('=');
                    if (index != -1)
                        result.put(data[i].substring(0, index),
                                data[i].substring(index + 1));
                }
            }
            data = null;
            return result;
        } catch(Exception e) {
            return null;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.s");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
