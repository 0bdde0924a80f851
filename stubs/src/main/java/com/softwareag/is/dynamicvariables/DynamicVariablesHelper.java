// Stand-in for Integration Server's DynamicVariablesHelper.
package com.softwareag.is.dynamicvariables;

import com.softwareag.is.dynamicvariables.resources.DynamicVariablesMsgBundle;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

public final class DynamicVariablesHelper {

    private DynamicVariablesHelper() {
    }

    public static String getMessage(String key, Object[] args) {
        return MessageFormat.format(ResourceBundle.getBundle(DynamicVariablesMsgBundle.class.getName()).getString(key), args);
    }

    /** Groups the properties by the part of the key before the first dot; the rest is the key in the group. */
    public static Map<String, Properties> groupProperties(Properties p) {
        Map<String, Properties> groups = new TreeMap<>();
        for (String key : p.stringPropertyNames()) {
            int dot = key.indexOf('.');
            if (dot >= 0) {
                groups.computeIfAbsent(key.substring(0, dot), g -> new Properties()).setProperty(key.substring(dot + 1), p.getProperty(key));
            }
        }
        return groups;
    }
}
