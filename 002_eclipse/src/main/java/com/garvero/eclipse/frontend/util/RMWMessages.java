/*
 * Looks up plugin resource strings by key and fills MessageFormat patterns with string arguments.
 */
package com.garvero.eclipse.frontend.util;

import com.garvero.eclipse.RMWEclipsePlugin;

import java.text.MessageFormat;

public class RMWMessages {
     
    public static String getString(String key) {
        return RMWEclipsePlugin.getResourceString(key);
    }
    public static String getFormattedString(String value,String[] args) {
        return MessageFormat.format(value,args);
    }
    /**
     * Wraps the single argument in an array so it fills placeholder {0}.
     */
    public static String getFormattedString(String value,String arg) {
        return getFormattedString(value,new String[]{arg});
    }
}
