/*
 * Stores settings in one MIDP record store, one record per setting. Each record is a one-byte key
 * id followed by the value bytes. A key's position in keys gives its id in keyIds, and read and
 * write find a record by filtering on that id. load opens the store and copies the stored values
 * into Config and related classes, and it must run before read or write can reach the store. close
 * releases the store so that a later load opens it again.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore {

    // Хранилище записей
    private static RecordStore store = null;

    // Описание хранимых свойств
    public static String[] keys = {
      "M:YAPP-UIN",
      "M:YAPP-PWD",
      "S:FONT-SIZE",
      "S:SOFT-LEFT",
      "S:SOFT-RIGHT",
      "S:LIGHT-CONTROL",
      "B:WEBPAGE",
      "S:SCHEME",
      "B:BOOK",
      "S:SOUND",
      "S:VIBRO",
      "M:MESSENGER1-UIN",
      "M:MESSENGER1-PWD",
      "M:MESSENGER2-UIN",
      "M:MESSENGER2-PWD",

      "B:POSITION",
      "S:MESSENGER-HIDEOFFLINE",

      "S:MESSENGER0-NOGROUPS",
      "S:MESSENGER1-NOGROUPS",
      "S:MESSENGER2-NOGROUPS"
    };

    // Идентификаторы хранимых свойств
    public final static byte[] keyIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
        11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    // Загружает хранилище
    public static void load() {
        // The store is opened only once. Later calls do nothing until close sets store back to
        // null.
        if (store == null) {
            try {
                byte[] data;

                // Открываем хранилище
                store = RecordStore.openRecordStore("Yapp!", true);

                // A new, empty store returns here, leaving every default unchanged.
                if (store.getNumRecords() <= 0) {
                    return;
                }

                // Обрабатываем значения соответствующих полей
                if ((data = read("S:SOFT-LEFT")) != null) {
                    // The soft-right key is read only when a soft-left value exists. A malformed
                    // value throws NumberFormatException, which the handler below treats like any
                    // other load failure.
                    Config.softLeftKey = Short.parseShort(new String(data));

                    if ((data = read("S:SOFT-RIGHT")) != null) {
                        Config.softRightKey = Short.parseShort(new String(data));
                    }
                }

                // Получаем настройки
                for (int i = 0; i < keys.length; i++) {
                    // Keys without a branch below are read but ignored here, including the soft
                    // keys, which were handled above.
                    if ((data = read(keys[i])) != null) {
                        if (keys[i].equals("M:YAPP-UIN")) {
                            String strData = new String(data);

                            // Если логин не задан, то игнорирование
                            if (strData.equals("")) {
                                // An empty login is skipped, so Config.uin keeps its default.
                                // Integer.parseInt("") would throw and cause the whole store to be
                                // deleted.
                                continue;
                            }

                            Config.uin = Integer.parseInt(new String(data));
                        }


                        else if (keys[i].equals("M:YAPP-PWD")) {
                            Config.password = new String(data);
                        }


                        else if (keys[i].equals("S:FONT-SIZE")) {
                            FontUtils.fontSize = Short.parseShort(new String(data));
                        }


                        else if (keys[i].equals("S:LIGHT-CONTROL")) {
                            // Light control is on only when the stored value is 1 and the platform
                            // property does not contain the listed vendor string. String.valueOf
                            // turns a null property into "null", so indexOf can still be called.
                            Flags.lightControl = Short.parseShort(new String(data)) == 1;

                            // Корректируем на Sagem
                            Flags.lightControl = (Flags.lightControl && (String.valueOf(System.getProperty("microedition.platform")).indexOf("SAGEM") <= -1));
                        }


                        else if (keys[i].equals("S:SCHEME")) {
                            Config.scheme = Integer.parseInt(new String(data));
                        }


                        else if (keys[i].equals("S:SOUND")) {
                            Config.soundOn = Short.parseShort(new String(data)) == 1;
                        }


                        else if (keys[i].equals("S:VIBRO")) {
                            Config.vibrationOn = Short.parseShort(new String(data)) == 1;
                        }
                    }
                }
            }
            catch (Exception runtimeException) {
                // Оповестим...
                runtimeException.printStackTrace();

                // Закрываем настройки
                try {
                    // On any load error the store is closed, deleted and recreated empty, so every
                    // saved setting is lost. Values already copied into Config before the failure
                    // stay in effect.
                    if (store != null) {
                        store.closeRecordStore();
                    }

                    // При ошибке удаляем хранилище
                    RecordStore.deleteRecordStore("Yapp!");
                    // Later writes go to a new empty one.
                    store = RecordStore.openRecordStore("Yapp!", true);
                }
                catch (Exception exception1) {
                }
            }
        }
    }

    // Закрывает хранилище
    public static void close() {
        // Errors while closing are ignored, and store is set to null in every case.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception exception) {
        }

        store = null;
    }

    // Возвращает значение для указанного параметра
    public static byte[] read(String propertyName) {
        // Returns the value bytes without the id byte. It returns null for an unknown key, for a
        // key with no record, and on RecordStoreException. Because store is used without a null
        // check, load must have opened it first.
        int propertyId;

        // Выходим из метода, если не был найден соответствующий параметр
        if ((propertyId = indexOfKey(propertyName)) == -1) {
            return null;
        }

        try {
            RecordEnumeration result;

            // Формируем пул записей, из которых
            // надо будет прочитать соответствующую запись
            result = store.enumerateRecords(new KeyIdFilter(keyIds[propertyId]), null, false);

            // В том случае, если не была найдена запись, выходим из метода
            if (result.numRecords() <= 0) {
                return null;
            }

            // When several records share an id, only the first one returned by the enumeration is
            // used.
            byte[] record = result.nextRecord();

            // Возвращаем значение без первого байта-идентификатора
            return (new String(record, 1, record.length - 1)).getBytes();
        }
        catch (RecordStoreException exception) {
        }

        return null;
    }

    // Возвращает идентификатор (индекс) для свойства
    private static int indexOfKey(String key) {
        // A linear search. Because keyIds runs from 1 to 20, the id found through this index is
        // always the index plus 1.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                return i;
            }
        }

        return -1;
    }

    // Возвращает false только при ошибке записи
    public static boolean write(String key, byte[] data) {
        // Returns true even when nothing is written: a null argument, a closed store or an unknown
        // key. It returns false only if a store operation throws.
        int index;

        if (key == null || data == null) {
            return true;
        }

        try {
            // Если хранилище не открыто или не был
            // найден соответствующий идентификатор, ничего не записываем
            if (store == null || (index = indexOfKey(key)) == -1) {
                return true;
            }

            // Ищем запись с этим идентификатором
            RecordEnumeration resultSet = store.enumerateRecords(
            new KeyIdFilter(keyIds[index]), null, false);

            // Готовимся к записи
            byte[] record = new byte[data.length + 1];

            // Первый байт - идентификатор свойства, далее данные
            record[0] = keyIds[index];
            // For example, "S:SOUND" is at index 9 and has id 10, so the data "1" is stored as
            // {10, '1'}.
            System.arraycopy(data, 0, record, 1, data.length);

            // Сохраняем изменения
            if (resultSet.numRecords() > 0) {
                // An existing record is overwritten, which keeps one record per id. A new record
                // is added only when none matches.
                int recordId = resultSet.nextRecordId();
                store.setRecord(recordId, record, 0, record.length);
            }
            else {
                store.addRecord(record, 0, record.length);
            }

            return true;
        }
        catch (Exception runtimeException1) {
        }

        return false;
    }

    public static boolean writeShort(String key, short sValue) {
        // The value is stored as decimal text, the form that readShort and load parse back with
        // Short.parseShort.
        return write(key, Integer.toString(sValue).getBytes());
    }

    public static short readShort(String key) {
        byte[] data;

        // A missing value reads as 0. Text that does not parse as a short throws
        // NumberFormatException to the caller.
        if ((data = read(key)) == null) {
            return 0;
        }

        return Short.parseShort(new String(data));
    }
}
