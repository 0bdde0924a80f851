// Stand-in for Integration Server's IDataCursor: a position in an IData's list of key/value pairs.
package com.wm.data;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;

public class IDataCursor {

    final List<Map.Entry<String, Object>> entries;
    private int index = -1;

    IDataCursor(List<Map.Entry<String, Object>> entries) {
        this.entries = entries;
    }

    public boolean first() {
        index = 0;
        return !entries.isEmpty();
    }

    /** Moves onto the first element with that key; stays where it is when there is none. */
    public boolean first(String key) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getKey().equals(key)) {
                index = i;
                return true;
            }
        }
        return false;
    }

    public boolean next() {
        return ++index < entries.size();
    }

    /** True while an element follows the current one. */
    public boolean hasMoreData() {
        return index + 1 < entries.size();
    }

    Map.Entry<String, Object> current() {
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    public String getKey() {
        return current() == null ? null : current().getKey();
    }

    public Object getValue() {
        return current() == null ? null : current().getValue();
    }

    /** Inserts after the current element and moves onto the new one. */
    public void insertAfter(String key, Object value) {
        entries.add(++index, new SimpleEntry<>(key, value));
    }

    public void destroy() {
    }
}
