// Stand-in for Integration Server's IData: an ordered list of key/value pairs.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IData {

    final List<Map.Entry<String, Object>> entries = new ArrayList<>();

    IData() {
    }

    public IDataCursor getCursor() {
        return new IDataCursor(entries);
    }
}
