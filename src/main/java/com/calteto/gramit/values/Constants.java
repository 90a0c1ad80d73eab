/*
 * Holds default English texts for the permission dialogs and their buttons, the shared preferences
 * file name, and two distinct Long codes, 1 and 2, for request and settings alerts.
 */
package com.calteto.gramit.values;

public class Constants {

    /**
     * This message tells the user to click "Got it", the default OK button text below, so the two
     * should be changed together.
     */
    public static final String DEFAULT_OPEN_SETTING_TEXT = "Please click Got it and Go to App permissions and enable all the required permissions.";
    public static final String DEFAULT_POP_UP_OK_BUTTON_TEXT = "Got it";
    public static final String ALERT_DIALOGUE_SETTING_BUTTON = "Settings";
    public static final String ALERT_DIALOGUE_REQUEST_BUTTON = "Request";
    public static final String ALERT_DIALOGUE_NOT_NOW_BUTTON = "Not Now";
    public static final String ALERT_DIALOGUE_CANCEL_BUTTON = "Cancel";
    public static final String ALERT_DIALOGUE_DENY_BUTTON = "Deny";

    public static final String PREFS_FILE_NAME = "gramit_preferences";

    public static final Long REQUEST_ALERT = 1L;
    public static final Long SETTINGS_ALERT = 2L;
}
