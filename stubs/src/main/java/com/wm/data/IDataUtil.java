// Stand-in for Integration Server's IDataUtil: keyed access through a cursor.
package com.wm.data;

import java.util.AbstractMap.SimpleEntry;

public final class IDataUtil {

    private IDataUtil() {
    }

    /** The value of the first element with that key, or null. */
    public static Object get(IDataCursor cursor, String key) {
        return cursor.first(key) ? cursor.getValue() : null;
    }

    public static String getString(IDataCursor cursor, String key) {
        return (String) get(cursor, key);
    }

    public static IData getIData(IDataCursor cursor, String key) {
        return (IData) get(cursor, key);
    }

    /** Replaces the value of the first element with that key, else appends one. */
    public static void put(IDataCursor cursor, String key, Object value) {
        if (cursor.first(key)) {
            cursor.current().setValue(value);
        } else {
            cursor.entries.add(new SimpleEntry<>(key, value));
        }
    }
}
