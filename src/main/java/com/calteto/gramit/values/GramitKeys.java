/*
 * Public string constants for use as keys, mostly valued as their own names.
 */
package com.calteto.gramit.values;

public class GramitKeys {
    public static final String PERMISSIONS = "PERMISSIONS";
    public static final String POP_UP_OK_BUTTON_TEXT = "POP_UP_OK_BUTTON_TEXT";
    public static final String OPEN_SETTINGS_TEXT = "OPEN_SETTINGS_TEXT";
    public static final String THEME = "THEME";
    /**
     * Its value differs from its name, so code matching the raw string must use "SHOW_MESSAGE".
     */
    public static final String SHOW_CONTEXTUAL_MESSAGE = "SHOW_MESSAGE";
}
