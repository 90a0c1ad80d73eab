/*
 * Shows the permission prompts for the list of permissions passed in through the intent extras and
 * reports the outcome back to the calling activity. onCreate reads the list and the dialogue
 * settings, and then hands requests to a GramitHelper, which answers through the
 * OnPermissionCallback methods. With contextual messages on, an introduction dialogue comes before
 * the first request. Explanation and settings dialogues appear when the helper asks for them, and
 * coming back from the settings screen requests the whole list again. Finishing through
 * finishCurrentActivity returns RESULT_OK with a grant code and three name arrays, while tapping
 * the background layer returns RESULT_CANCELED with no data.
 */
package com.calteto.gramit.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calteto.gramit.R;
import com.calteto.gramit.adapters.PermissionMessageAdapter;
import com.calteto.gramit.callbacks.OnPermissionCallback;
import com.calteto.gramit.decorators.LinePagerIndicatorDecoration;
import com.calteto.gramit.helpers.GramitHelper;
import com.calteto.gramit.models.Permission;
import com.calteto.gramit.values.DialogueType;
import com.calteto.gramit.values.Keys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.calteto.gramit.Gramit.FULL_PERMISSION_GRANT;
import static com.calteto.gramit.Gramit.NO_PERMISSION_GRANT;
import static com.calteto.gramit.Gramit.PARTIAL_PERMISSION_GRANT;

public class GramitActivity extends AppCompatActivity implements OnPermissionCallback {
    private final String TAG = GramitActivity.class.getName();
    private GramitHelper gramitHelper;
    private AlertDialog dialog;
    private Context context;
    private List<Permission> permissions = null;
    /**
     * Filled once in onCreate, keyed by permission name; a duplicate name keeps the last
     * Permission put, and names missing from the map are dropped by getPermissionsWithMessage.
     */
    private Map<String, Permission> permissionMap;
    private String openSettingTextMessage;
    private String popOkButtonTextMessage;
    private List<String> requiredPermissions;
    private RelativeLayout gramitLayer;
    /**
     * Request code for the app settings screen; onActivityResult uses it to tell a settings return
     * apart from codes that belong to the helper.
     */
    private static final int REQUEST_PERMISSION_SETTING = 8;
    private int dialogTheme;
    private boolean showContextualMessage = false;
    /**
     * These three arrays stay null until checkPermissionStatus fills them, which
     * finishCurrentActivity does just before reading them.
     */
    private String[] grantedPermissions;
    private String[] deniedPermissions;
    private String[] declinedPermissions;

    public GramitActivity() {
        this.permissionMap = new HashMap<>();
        this.requiredPermissions = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gramit);
        // The application context outlives this activity, so it is the one used for the toast and
        // the first-time flags.
        context = getApplicationContext();

        Bundle bundle = getIntent().getExtras();
        // Without extras, permissions stays null, which leads to the empty branch below, and
        // dialogTheme stays 0.
        if(bundle!=null){
            permissions = bundle.getParcelableArrayList(Keys.PERMISSIONS);

            openSettingTextMessage = bundle.getString(Keys.OPEN_SETTINGS_TEXT);
            popOkButtonTextMessage = bundle.getString(Keys.POP_UP_OK_BUTTON_TEXT);
            dialogTheme = bundle.getInt(Keys.THEME);
            showContextualMessage=bundle.getBoolean(Keys.SHOW_CONTEXTUAL_MESSAGE);
        }
        gramitLayer = findViewById(R.id.gramit_layer);
        gramitHelper = GramitHelper.getInstance(this);

        // The activity still finishes with RESULT_OK here; with no permissions nothing counts as
        // granted, so the grant code is NO_PERMISSION_GRANT.
        if (null == permissions || permissions.isEmpty()) {
            Toast.makeText(context, "No permission required", Toast.LENGTH_SHORT).show();
            finishCurrentActivity();
        } else {


            createPermissionMap();
            if (showContextualMessage) {
                // The introduction dialogue lists only the permissions the helper returns, but its
                // button requests the full list.
                List<Permission> unchecked = gramitHelper.getRequiredPermissions(permissions);
                if (!unchecked.isEmpty()) {
                    showContextualMessageDialogue(getPermissionsWithMessage(GramitHelper.getPermissionNameList(unchecked)), DialogueType.INTO);
                } else {
                    gramitHelper.request(permissions);
                }
            } else {
                gramitHelper.request(permissions);
            }
        }
        // Tapping the transparent layer ends the flow with RESULT_CANCELED and no data intent, so
        // the caller gets no grant code in this case.
        gramitLayer.setOnClickListener(v->{
            Log.d(TAG, "Removing gramit transparent layer");
            setResult(RESULT_CANCELED);
            finish();
        });
    }


    private void createPermissionMap() {
        if (null != permissions && !permissions.isEmpty()) {
            for (Permission permission : permissions) {
                permissionMap.put(permission.getPermissionName(), permission);
            }
        }
    }

    private String[] getRequiredPermissions() {
        return requiredPermissions.toArray(new String[requiredPermissions.size()]);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            // Coming back from the settings screen requests the whole list again, so permissions
            // granted there are picked up; any other request code goes to the helper.
            gramitHelper.request(permissions);
        } else {
            gramitHelper.onActivityForResult(requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The parameter named permissions hides the field: it holds the names the system just
        // answered for, and these are what get passed to firstTimeAskingPermission with false
        // after the helper has handled the result.
        gramitHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GramitHelper.firstTimeAskingPermission(context, permissions, false);
    }

    @Override
    public void onPermissionGranted(@NonNull String[] permissionList) {
        Log.i("onPermissionGranted", "Permission(s) " + Arrays.toString(permissionList) + " Granted");
        finishCurrentActivity();
    }


    /**
     * Needs at least one granted permission for FULL_PERMISSION_GRANT; for example, 2 granted and
     * 1 denied gives PARTIAL_PERMISSION_GRANT, and 0 granted gives NO_PERMISSION_GRANT.
     */
    private int checkPermissionStatus() {
        String[] allPermissions = GramitHelper.getPermissionNameList(permissions);
        int grantedCode;
        grantedPermissions = gramitHelper.getGrantedPermissions(allPermissions);
        deniedPermissions = gramitHelper.getDeniedPermissions(allPermissions);
        declinedPermissions = gramitHelper.getDeclinedPermissions(allPermissions);
        if (grantedPermissions.length > 0 && deniedPermissions.length == 0 && declinedPermissions.length == 0) {
            grantedCode = FULL_PERMISSION_GRANT;
        } else if (grantedPermissions.length > 0) {
            grantedCode = PARTIAL_PERMISSION_GRANT;
        } else {
            grantedCode = NO_PERMISSION_GRANT;
        }
        return grantedCode;
    }


    @Override
    public void onPermissionDenied(@NonNull String[] permissionNames) {
        Log.i("onPermissionDenied", "Permission(s) " + Arrays.toString(permissionNames) + " Declined");
        // Only a denial of SYSTEM_ALERT_WINDOW alone starts the helper's overlay request; this
        // method never finishes the activity.
        if (permissionNames.length == 1 && permissionNames[0].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            gramitHelper.requestSystemAlertPermission();
        }
    }


    @Override
    public void onPermissionPreGranted(@NonNull String permissionName) {
        Log.i("onPermissionPreGranted", "Permission( " + permissionName + " ) preGranted");
        finishCurrentActivity();
    }


    /**
     * Shows a one-page explanation dialogue; its button calls requestAfterExplanation for that one
     * permission.
     */
    @Override
    public void onPermissionNeedExplanation(@NonNull String permissionName) {
        Log.i(TAG, "onPermissionNeedExplanation: Permission( " + permissionName + " ) preGranted");
        //Will show a dialog giving explanation message for the permission
        showContextualMessageDialogue(permissionName);
    }

    @Override
    public void onPermissionReallyDeclined(@NonNull String[] permissionNames) {
        //show a message for user to manually give permission from settings.
        if (permissionNames.length > 0) {
            Log.i("ReallyDeclined", "Permission " + Arrays.toString(permissionNames) + " can only be granted from settingsScreen");
            // Uses the SETTING dialogue, whose button opens the app settings screen instead of
            // asking again.
            showBlockingDialogue(permissionNames);
        } else {
            Log.i(TAG, "No really declined permissions");
        }
    }

    @Override
    public void onNoPermissionNeeded() {
        Log.i("onNoPermissionNeeded", "Permission(s) not needed");
        finishCurrentActivity();
    }


    /**
     * Keeps the order of the names given and skips names not in the map. An empty popup message is
     * filled with the default on the shared Permission object, so later dialogues reuse it.
     */
    private List<Permission> getPermissionsWithMessage(String[] permissionNames) {
        List<Permission> listPermission = new ArrayList<>();

        for (String name : permissionNames) {
            if (permissionMap.containsKey(name) && null != permissionMap.get(name)) {
                if (TextUtils.isEmpty(permissionMap.get(name).getPopupMessage())) {
                    String defaultMessage = prepareDefaultMessage(name);
                    permissionMap.get(name).setPopupMessage(defaultMessage);
                }
                listPermission.add(permissionMap.get(name));
            }
        }
        return listPermission;
    }

    /**
     * @param permission is the permission string
     * @return a beautify message of the permission string passed
     */
    private String prepareDefaultMessage(String permission) {
        if (null != permission) {
            // Expects at least three dot-separated parts and keeps only the third; for example,
            // "android.permission.READ_CONTACTS" becomes "READ CONTACTS permission is required".
            permission = permission.split("\\.")[2].replace("_", " ") + " permission is required";

        }
        return permission;
    }

    /**
     * Displays a dialog and gives a proper message to user about the permission(s).
     *
     * @param permissionNames array of permissions for which message will be displayed
     */
    public void showBlockingDialogue(String[] permissionNames) {
        List<Permission> permissionList = getPermissionsWithMessage(permissionNames);
        showContextualMessageDialogue(permissionList, DialogueType.SETTING);

    }

    /**
     * This method will open a system setting page.
     * It will open application details setting activity by default
     */
    private void openSettingsScreen() {
        // Opens the details page for this package; the result comes back to onActivityResult with
        // REQUEST_PERMISSION_SETTING.
        Intent settingsScreen = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsScreen.addCategory(Intent.CATEGORY_DEFAULT);
        Uri uri = Uri.parse("package:" + getPackageName());
        settingsScreen.setData(uri);
        this.startActivityForResult(settingsScreen, REQUEST_PERMISSION_SETTING);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An open dialog stays across a pause, so a user who leaves and comes back still sees it.
        if (null != dialog) {
            // Dismissing here stops the dialogue window from outliving its destroyed activity.
            dialog.dismiss();
        }
    }

    /**
     * Finishes this activity with proper resultCode and denied permission array
     */
    private void finishCurrentActivity() {
        // Computed before the extras are put, because this call is what fills the three arrays
        // read below.
        int result = checkPermissionStatus();
        Intent intent = new Intent();
        intent.putExtra(Keys.GRANT_CODE, result);
        intent.putExtra(Keys.GRANTED_PERMISSIONS, grantedPermissions);
        intent.putExtra(Keys.DENIED_PERMISSIONS, deniedPermissions);
        intent.putExtra(Keys.DECLINED_PERMISSIONS, declinedPermissions);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showContextualMessageDialogue(String permissionName) {
        String[] permissionNames = {permissionName};
        List<Permission> permissionList = getPermissionsWithMessage(permissionNames);
        showContextualMessageDialogue(permissionList, DialogueType.EXPLANATION);
    }

    private void showContextualMessageDialogue(List<Permission> listPermissions, DialogueType type) {
        // dialogTheme is 0 when no theme extra arrived, and a theme of 0 makes the builder fall
        // back to the default alert dialog theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialoguesView = inflater.inflate(R.layout.permission_pop_up_dialogue, null);
        builder.setView(dialoguesView);


        RecyclerView recyclerView = dialoguesView.findViewById(R.id.gramit_relative_layout);
        PermissionMessageAdapter adapter = new PermissionMessageAdapter(this, listPermissions);
        recyclerView.setAdapter(adapter);
        // The horizontal layout with a PagerSnapHelper shows one permission per page; the line
        // indicator is added only when there is more than one page.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        if (listPermissions.size() > 1) {
            recyclerView.addItemDecoration(new LinePagerIndicatorDecoration(Color.parseColor("#888888"), Color.parseColor("#CCCCCC")));
        }

        Button gotItButton = dialoguesView.findViewById(R.id.got_it_button);
        gotItButton.setText(popOkButtonTextMessage);
        // The dialog null check guards clicks before assignment; each type runs its own next step
        // and then the dialogue is dismissed. INTO requests every permission, SETTING opens the
        // settings screen, and EXPLANATION requests only the first listed permission.
        gotItButton.setOnClickListener(v -> {
            if (null != dialog) {
                switch (type) {
                    case INTO:
                        gramitHelper.request(permissions);
                        break;
                    case SETTING:
                        openSettingsScreen();
                        break;
                    case EXPLANATION:
                        gramitHelper.requestAfterExplanation(listPermissions.get(0).getPermissionName(), GramitHelper.REQUEST_PERMISSIONS);
                        break;


                }
                dialog.dismiss();
            }
        });

        TextView openSettingTextBox = dialoguesView.findViewById(R.id.open_settings_text);
        if (DialogueType.SETTING == type) {
            openSettingTextBox.setVisibility(View.VISIBLE);
            // The settings text is parsed as HTML, so markup in openSettingTextMessage is
            // rendered, not shown as raw tags.
            openSettingTextBox.setText(Html.fromHtml(openSettingTextMessage));
        } else {
            openSettingTextBox.setVisibility(View.GONE);
        }

        // A dialogue still showing is closed first, so only one is on screen before the field
        // points to the new one.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        //this dialogue is not cancelable
        dialog = builder.create();
        // With cancel turned off, back presses and outside taps leave it open, so its button is
        // the only way to close it.
        dialog.setCancelable(false);
        dialog.show();

    }


}
