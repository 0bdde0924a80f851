package com.wm.adapter.sap.util;

import java.util.ResourceBundle;

/**
 * The adapter's log: message texts by adapter and message id, from LogMessages.properties.
 */
public final class Log {

    /**
     * Loaded once, when Log is first used. A missing bundle makes that first use fail.
     */
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.wm.adapter.sap.util.LogMessages");

    private Log() {
    }

    /**
     * Returns the text of the message with the argument in it; throws MissingResourceException for an unknown id.
     */
    public static String getMessage(int msgId, int adapterId, String arg) {
        // The key is adapterId.msgId. For example, adapter 101 and message 45 look up "101.45",
        // and arg fills the text's format specifier.
        return String.format(MESSAGES.getString(adapterId + "." + msgId), arg);
    }

    public static void log(int msgId, int adapterId, String arg) {
        // Written with the same order as the key, so adapter 101 and message 45 print
        // "[SAP.101.45]".
        System.err.println("[SAP." + adapterId + "." + msgId + "] " + getMessage(msgId, adapterId, arg));
    }
}
