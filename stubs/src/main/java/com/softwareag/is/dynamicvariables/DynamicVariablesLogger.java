// Stand-in for Integration Server's DynamicVariablesLogger: writes to standard error.
package com.softwareag.is.dynamicvariables;

public final class DynamicVariablesLogger {

    private DynamicVariablesLogger() {
    }

    public static void logError(String key, String arg) {
        System.err.println("ERROR " + DynamicVariablesHelper.getMessage(key, new Object[] {arg}));
    }
}
