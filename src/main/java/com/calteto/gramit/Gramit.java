package com.calteto.gramit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.calteto.gramit.activities.GramitActivity;
import com.calteto.gramit.helpers.GramitHelper;
import com.calteto.gramit.models.Permission;
import com.calteto.gramit.values.Constants;
import com.calteto.gramit.values.Keys;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;

/**
 * This class manages the host app permissions to ask and handle.
 */

public class Gramit {

    /**
     * List of Permission that app want to request.
     */
    private List<Permission> permissions;
    private Activity activity;

    /**
     * This is default theme which will be used to show the dialogues if the host app does not provide a theme.
     */
    private int dialogueTheme = R.style.white_dialog_style;

    /**
     * Dialogue Settings title
     */
    private String openSettingText;

    /**
     * Dialogue Ok button text
     */
    private String popupOkButtonText;


    private static final String TAG = Gramit.class.getSimpleName();
    private boolean showContextualMessage = false;

    /**
     * Values sent back in the GRANT_CODE extra of the result intent.
     */
    public static final int FULL_PERMISSION_GRANT = 3;
    public static final int PARTIAL_PERMISSION_GRANT = 4;
    public static final int NO_PERMISSION_GRANT = 5;

    /**
     * The host activity receives the result in onActivityResult under this request code.
     */
    public static final int GRAMIT_REQUEST_CODE = 8001;


    /**
     * Gramit constructor; applies the defaults and immediately requests the permissions.
     *
     * @param context
     * @param permissions
     */

    @Builder
    private Gramit(@NonNull Activity context, @NonNull List<Permission> permissions, String openSettingText,
                   String popupOkButtonText,
                   int dialogueTheme, boolean showContextualMessage) {
        this.activity = context;
        this.permissions = permissions;
        this.openSettingText = openSettingText;
        this.popupOkButtonText = popupOkButtonText;
        // 0 means no theme given, which keeps the field's default.
        if (0 != dialogueTheme) {
            this.dialogueTheme = dialogueTheme;
        }
        this.showContextualMessage = showContextualMessage;
        // Defaults are filled in before request() because the intent extras are read from these
        // fields.
        setDefault();
        // Building a Gramit starts GramitActivity at once, so build() must be called from a live
        // Activity.
        request();
    }


    /**
     * Setting defaults
     */
    private void setDefault() {
        if (TextUtils.isEmpty(openSettingText)) {
            openSettingText = Constants.DEFAULT_OPEN_SETTING_TEXT;
        }

        if (TextUtils.isEmpty(popupOkButtonText)) {
            popupOkButtonText = Constants.DEFAULT_POP_UP_OK_BUTTON_TEXT;
        }

    }

    private Boolean isPermissionGranted() {
        boolean isPermissionEnabled = true;
        for (Permission permission : permissions) {
            // SYSTEM_ALERT_WINDOW is a special permission that runtime permission checks do not
            // report, so it gets its own check.
            isPermissionEnabled = permission.getPermissionName().equals(Manifest.permission.SYSTEM_ALERT_WINDOW)
                    ? GramitHelper.isSystemAlertGranted(activity) :
                    GramitHelper.isPermissionGranted(activity, permission.getPermissionName());

            Log.d("permission = " + permission.getPermissionName(), Boolean.toString(isPermissionEnabled));

            // Stops at the first permission not granted; an empty list counts as granted.
            if (!isPermissionEnabled) {
                return false;
            }
        }
        return isPermissionEnabled;
    }

    /**
     * Sends requests for permission
     */
    public void request() {
        // Must run before the extras are written so an empty request falls back to the manifest
        // list.
        checkGrantPermissionList();
        Log.d(TAG, "requesting for permissions");
        Intent intent = new Intent(activity, GramitActivity.class);
        intent.putParcelableArrayListExtra(Keys.PERMISSIONS, new ArrayList<>(permissions));
        intent.putExtra(Keys.OPEN_SETTINGS_TEXT, openSettingText);
        intent.putExtra(Keys.POP_UP_OK_BUTTON_TEXT, popupOkButtonText);
        intent.putExtra(Keys.THEME, dialogueTheme);
        intent.putExtra(Keys.SHOW_CONTEXTUAL_MESSAGE, showContextualMessage);
        activity.startActivityForResult(intent, GRAMIT_REQUEST_CODE);
    }

    /*
    if List is null or Empty. It creates a new Permission list from the permissions present in the manifest.
     */
    private void checkGrantPermissionList() {
        // If every manifest permission is already granted, the list stays empty and GramitActivity
        // finishes straight away with "No permission required".
        if (null == permissions || permissions.isEmpty()) {
            List<String> permissionStringList = getRequiredPermissions(activity);
            createPermissionsList(permissionStringList);
        }
    }

    /*
    Converts String list to a Permission list
     */
    private void createPermissionsList(List<String> permissionStringList) {
        permissions = new ArrayList<Permission>();
        for (String name : permissionStringList) {
            permissions.add(Permission.builder()
                    .permissionName(name)
                    .build());
        }
    }

    /**
     * Get the permissions listed in AndroidManifest.xml that are not granted yet
     *
     * @param context is the context of current activity
     * @return a list of permission names
     */
    public static List<String> getRequiredPermissions(Context context) {
        List<String> list = new ArrayList<>();
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled; it is null when the
            // manifest declares none.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] ps = info.requestedPermissions;
            if (null != ps) {
                for (String permission : ps) {
                    int result = ContextCompat.checkSelfPermission(context, permission);
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, permission + " has been granted");
                    } else {
                        Log.d(TAG, permission + " has not been granted");
                        Log.d(TAG, permission);
                        list.add(permission);
                    }
                }
            } else {
                Log.d(TAG, "No permissions requested");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the empty list is returned, so the caller behaves as if nothing were
            // required.
            e.printStackTrace();
        }
        return list;
    }

    public static GramitBuilder builder() {
        return new GramitBuilder();
    }

}
