// Stand-in for Integration Server's DynamicVariablesException.
package com.softwareag.is.dynamicvariables;

public class DynamicVariablesException extends Exception {

    public DynamicVariablesException(String message) {
        super(message);
    }
}
