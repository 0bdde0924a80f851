// Stand-in for Integration Server's Codable: an object the coder writes and reads as its named values.
package com.wm.util.coder;

public interface Codable {

    String[] getValueKeys();

    Object getValue(String key);

    void setValue(String key, Object value);
}
