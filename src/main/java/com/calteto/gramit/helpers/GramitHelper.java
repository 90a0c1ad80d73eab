/*
 * Asks the system for permissions on behalf of one activity that also implements
 * OnPermissionCallback. request stores the list and asks for the runtime permissions still
 * missing. The activity has to forward onRequestPermissionsResult and onActivityResult here so the
 * outcome can be sorted and reported. Later checks read grant state from the system, using
 * checkSelfPermission or canDrawOverlays for SYSTEM_ALERT_WINDOW. A SharedPreferences flag per
 * name says whether it was asked before, and together with the rationale flag it separates denied
 * names from declined ones.
 */
package com.calteto.gramit.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calteto.gramit.callbacks.OnPermissionCallback;
import com.calteto.gramit.models.Permission;
import com.calteto.gramit.values.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Asks the system for the permissions of one activity and reports each step to its
 * OnPermissionCallback.
 */
public class GramitHelper {

    /**
     * Request code of the runtime request made by request; requestAfterExplanation takes its code
     * from the caller instead.
     */
    public static final int REQUEST_PERMISSIONS = 1;
    // GramitActivity keeps 8 for the app settings screen.
    private static final int REQUEST_SYSTEM_ALERT_WINDOW = 9;
    private static final String SYSTEM_ALERT_WINDOW = Manifest.permission.SYSTEM_ALERT_WINDOW;

    private final Activity activity;
    private final OnPermissionCallback callback;
    /**
     * Holds the list from the last request call and is empty before it, so request must run before
     * the result handlers that read it.
     */
    private List<Permission> permissions = new ArrayList<>();

    /**
     * The intersection bound lets one object be both the activity and the callback, so both fields
     * refer to the same instance.
     */
    private <T extends Activity & OnPermissionCallback> GramitHelper(T activity) {
        this.activity = activity;
        this.callback = activity;
    }

    public static <T extends Activity & OnPermissionCallback> GramitHelper getInstance(T activity) {
        return new GramitHelper(activity);
    }

    public static boolean isPermissionGranted(Context context, String permissionName) {
        return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isSystemAlertGranted(Context context) {
        // SYSTEM_ALERT_WINDOW is granted through settings, so it is checked with canDrawOverlays
        // rather than checkSelfPermission.
        return Settings.canDrawOverlays(context);
    }

    /**
     * A null list gives an empty array, and names keep the list order.
     */
    public static String[] getPermissionNameList(List<Permission> permissions) {
        List<String> names = new ArrayList<>();
        if (null != permissions) {
            for (Permission permission : permissions) {
                names.add(permission.getPermissionName());
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * Remembers, per permission, whether it is still to be asked for the first time.
     */
    public static void firstTimeAskingPermission(Context context, String[] permissionNames, boolean isFirstTime) {
        // Uses the same file that isFirstTimeAsking reads. apply writes to disk later, but reads
        // see the new values at once.
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        for (String name : permissionNames) {
            editor.putBoolean(name, isFirstTime);
        }
        editor.apply();
    }

    private boolean isFirstTimeAsking(String permissionName) {
        // An unset key reads as true, so a name never recorded counts as not asked yet.
        return activity.getSharedPreferences(Constants.PREFS_FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(permissionName, true);
    }

    private boolean isGranted(String permissionName) {
        return SYSTEM_ALERT_WINDOW.equals(permissionName)
                ? isSystemAlertGranted(activity) : isPermissionGranted(activity, permissionName);
    }

    private boolean isRationaleDue(String permissionName) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
    }

    /**
     * Not granted, asked before, and no rationale due: the user chose not to be asked again.
     */
    private boolean isDeclined(String permissionName) {
        return !isGranted(permissionName) && !isFirstTimeAsking(permissionName) && !isRationaleDue(permissionName);
    }

    public List<Permission> getRequiredPermissions(@NonNull List<Permission> permissions) {
        List<Permission> required = new ArrayList<>();
        for (Permission permission : permissions) {
            if (!isGranted(permission.getPermissionName())) {
                required.add(permission);
            }
        }
        return required;
    }

    public String[] getGrantedPermissions(@NonNull String[] permissionNames) {
        return select(permissionNames, this::isGranted);
    }

    public String[] getDeclinedPermissions(@NonNull String[] permissionNames) {
        return select(permissionNames, this::isDeclined);
    }

    public String[] getDeniedPermissions(@NonNull String[] permissionNames) {
        // Together the three selectors split the not-granted names with no overlap. Declined means
        // asked before with no rationale due, and denied covers every other missing name,
        // including first-time asks and names whose rationale is due.
        return select(permissionNames, name -> !isGranted(name) && !isDeclined(name));
    }

    /**
     * Keeps the input order.
     */
    private static String[] select(String[] permissionNames, Predicate<String> rule) {
        List<String> selected = new ArrayList<>();
        for (String name : permissionNames) {
            if (rule.test(name)) {
                selected.add(name);
            }
        }
        return selected.toArray(new String[0]);
    }

    /**
     * Asks the system for every runtime permission of the list that is not granted yet;
     * SYSTEM_ALERT_WINDOW has its own settings screen.
     */
    public void request(@NonNull List<Permission> permissions) {
        // The list is stored before any early return so the result handlers see it.
        this.permissions = permissions;
        List<Permission> required = getRequiredPermissions(permissions);
        if (required.isEmpty()) {
            // With one permission its name is reported as pre-granted. With zero or several
            // permissions, onNoPermissionNeeded is called.
            if (permissions.size() == 1) {
                callback.onPermissionPreGranted(permissions.get(0).getPermissionName());
            } else {
                callback.onNoPermissionNeeded();
            }
            return;
        }
        // SYSTEM_ALERT_WINDOW cannot be requested through requestPermissions, so it is filtered
        // out of the runtime request.
        List<String> runtimePermissions = new ArrayList<>();
        for (Permission permission : required) {
            if (!SYSTEM_ALERT_WINDOW.equals(permission.getPermissionName())) {
                runtimePermissions.add(permission.getPermissionName());
            }
        }
        // When the overlay permission is the only one missing, the system is not asked and the
        // overlay permission is reported as denied at once.
        if (runtimePermissions.isEmpty()) {
            callback.onPermissionDenied(new String[]{SYSTEM_ALERT_WINDOW});
        } else {
            // The names go in list order, and the answer arrives through the activity's
            // onRequestPermissionsResult, which must forward it to this class.
            ActivityCompat.requestPermissions(activity, runtimePermissions.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    /**
     * Asks again for one name, with a request code chosen by the caller.
     */
    public void requestAfterExplanation(@NonNull String permissionName, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permissionName}, requestCode);
    }

    public void requestSystemAlertPermission() {
        // The package URI opens the overlay setting for this app alone.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_SYSTEM_ALERT_WINDOW);
    }

    /**
     * The result code is not examined, and the granted list is re-read from the system. Returning
     * from the screen without granting therefore just leaves SYSTEM_ALERT_WINDOW out of the list.
     */
    public void onActivityForResult(int requestCode) {
        if (requestCode == REQUEST_SYSTEM_ALERT_WINDOW) {
            callback.onPermissionGranted(getGrantedPermissions(getPermissionNameList(permissions)));
        }
    }

    /**
     * Reports the denied ones, then holds the flow up only for mandatory permissions: those that
     * can only be granted from the settings screen first, then one that needs an explanation.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissionNames, @NonNull int[] grantResults) {
        // The first report takes denials from grantResults, matched by index to permissionNames.
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissionNames.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissionNames[i]);
            }
        }
        if (!denied.isEmpty()) {
            callback.onPermissionDenied(denied.toArray(new String[0]));
        }

        List<String> reallyDeclined = new ArrayList<>();
        String needExplanation = null;
        boolean systemAlertMissing = false;
        // This second pass walks the stored list and asks the system again. Only mandatory names
        // that are still missing, and a missing overlay permission, can hold the flow. Optional
        // denials are only reported above, so onPermissionDenied can be called twice for one
        // result.
        for (Permission permission : permissions) {
            String name = permission.getPermissionName();
            if (isGranted(name)) {
                continue;
            }
            if (SYSTEM_ALERT_WINDOW.equals(name)) {
                systemAlertMissing = true;
            } else if (permission.getIsMandatory()) {
                // A missing mandatory name with no rationale due counts as really declined. Among
                // names whose rationale is due, only the first in list order is kept for an
                // explanation.
                if (!isRationaleDue(name)) {
                    reallyDeclined.add(name);
                } else if (null == needExplanation) {
                    needExplanation = name;
                }
            }
        }
        // The priority is really declined, then one explanation, then the overlay, then granted.
        // For example, mandatory CAMERA with its rationale due, plus READ_CONTACTS granted, leads
        // to onPermissionNeedExplanation(CAMERA).
        if (!reallyDeclined.isEmpty()) {
            callback.onPermissionReallyDeclined(reallyDeclined.toArray(new String[0]));
        } else if (null != needExplanation) {
            callback.onPermissionNeedExplanation(needExplanation);
        } else if (systemAlertMissing) {
            callback.onPermissionDenied(new String[]{SYSTEM_ALERT_WINDOW});
        } else {
            callback.onPermissionGranted(getGrantedPermissions(getPermissionNameList(permissions)));
        }
    }
}
