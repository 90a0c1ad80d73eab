package com.calteto.gramit.values;

/**
 * Key strings. Each value must stay unique.
 */
public class Keys {
    // the text shown for opening setting options
    public static final String OPEN_SETTINGS_TEXT = "OPEN_SETTINGS_TEXT";

    /**
     * Key for the text of the popup's OK button.
     */
    public static final String POP_UP_OK_BUTTON_TEXT = "POP_UP_OK_BUTTON_TEXT";

    // permissions list to request
    public static final String PERMISSIONS = "PERMISSIONS";

    // theme to be used
    public static final String THEME = "THEME";

    // contextual message to be shown as popup
    public static final String SHOW_CONTEXTUAL_MESSAGE = "SHOW_MESSAGE";

    // grant code
    public static final String GRANT_CODE = "GRANT_CODE";

    // permissions that are granted
    public static final String GRANTED_PERMISSIONS = "GRANTED_PERMISSIONS";

    // permissions that are denied
    public static final String DENIED_PERMISSIONS = "DENIED_PERMISSIONS";

    // permissions that are declined
    public static final String DECLINED_PERMISSIONS = "DECLINED_PERMISSIONS";


}
