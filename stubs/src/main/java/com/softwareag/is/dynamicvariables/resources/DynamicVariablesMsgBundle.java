// Stand-in for Integration Server's message bundle of the configuration-variables framework.
package com.softwareag.is.dynamicvariables.resources;

import java.util.ListResourceBundle;

public class DynamicVariablesMsgBundle extends ListResourceBundle {

    public static final String DEBUG_MSG = "DEBUG_MSG";
    public static final String CFG_FILE_NOT_FOUND = "CFG_FILE_NOT_FOUND";

    @Override
    protected Object[][] getContents() {
        return new Object[][] {
            {DEBUG_MSG, "{0}"},
            {CFG_FILE_NOT_FOUND, "Configuration file {0} not found."},
        };
    }
}
