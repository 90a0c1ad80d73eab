/*
 * Drives GramitActivity through Robolectric for each outcome, with a plain Activity as the host.
 * request builds the Intent with Gramit's builder, start launches GramitActivity from it, and
 * answer replies to the last permission request as the system would. result requires the activity
 * to be finishing with RESULT_OK and the expected grant code. Grants are stored on the shared
 * application, so a grant made early in a test still holds for later starts in the same test.
 */
package com.calteto.gramit.activities;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.SYSTEM_ALERT_WINDOW;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calteto.gramit.Gramit;
import com.calteto.gramit.R;
import com.calteto.gramit.decorators.LinePagerIndicatorDecoration;
import com.calteto.gramit.models.Permission;
import com.calteto.gramit.values.Keys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each flow from a host's request to the result it gets back; the test answers for the system.
 */
@RunWith(RobolectricTestRunner.class)
public class GramitActivityTest {

    private Activity host;

    @Before
    public void setUp() {
        // Each test gets a fresh host, and the shadow state behind it is reset between tests.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Permission permission(String name, boolean mandatory) {
        return Permission.builder().permissionName(name).isMandatory(mandatory).build();
    }

    /**
     * Only the contextual-message flag varies, and the OK text is fixed to Continue. The Intent is
     * taken back from the host's shadow, not run.
     */
    private Intent request(boolean showContextualMessage, Permission... permissions) {
        Gramit.builder().context(host).permissions(Arrays.asList(permissions))
                .showContextualMessage(showContextualMessage).popupOkButtonText("Continue").build();
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    private GramitActivity start(Intent intent) {
        return Robolectric.buildActivity(GramitActivity.class, intent).setup().get();
    }

    /**
     * With the contextual message off, GramitActivity asks the system during setup, so requested
     * can be read right after start.
     */
    private GramitActivity start(Permission... permissions) {
        return start(request(false, permissions));
    }

    /** The system's answer to the last request: the names given are granted, the others denied. */
    private void answer(GramitActivity gramit, String... granted) {
        // A request must already have been made. Grants go into the shadow application before the
        // callback because GramitHelper reads grant state from there. For example, a request for
        // CAMERA and READ_CONTACTS answered with CAMERA gives GRANTED, then DENIED.
        ShadowActivity.PermissionsRequest asked = shadowOf(gramit).getLastRequestedPermission();
        shadowOf(host.getApplication()).grantPermissions(granted);
        List<String> grantedList = Arrays.asList(granted);
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grantedList.contains(asked.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        gramit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    private void rationaleDue(String name) {
        // Names that are not marked report no rationale, so they count as declined once they have
        // been asked before.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(name, true);
    }

    private static Intent result(GramitActivity gramit, int grantCode) {
        assertTrue(gramit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gramit).getResultCode());
        Intent data = shadowOf(gramit).getResultIntent();
        // A missing grant code reads as 0.
        assertEquals(grantCode, data.getIntExtra(Keys.GRANT_CODE, 0));
        return data;
    }

    private static Dialog shownDialog() {
        // Returns the dialog created last.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void clickButton(Dialog dialog) {
        // got_it_button is the dialog's action in every flow here: asking, asking again, or
        // opening settings.
        dialog.findViewById(R.id.got_it_button).performClick();
    }

    private static String[] requested(GramitActivity gramit) {
        return shadowOf(gramit).getLastRequestedPermission().requestedPermissions;
    }

    /** The colours of the two indicator lines, drawn centred 8 px above the bottom at density 1. */
    private static int[] drawIndicator(RecyclerView pages) {
        // At density 1 the lines are 16 px wide with a 4 px gap. Two pages span 182 to 198 and 202
        // to 218 at y 192, so x 190 and x 210 each sample one line.
        pages.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 400, 200);
        Bitmap drawn = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        pages.draw(new Canvas(drawn));
        return new int[]{drawn.getPixel(190, 192), drawn.getPixel(210, 192)};
    }

    @Test
    public void noListFallsBackToManifestPermissionsNotGrantedYet() {
        // The package's requested permissions play the manifest list. Since CAMERA is already
        // granted, only READ_CONTACTS is sent.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .requestedPermissions = new String[]{CAMERA, READ_CONTACTS};
        shadowOf(host.getApplication()).grantPermissions(CAMERA);
        Gramit.builder().context(host).build();
        List<Permission> asked = shadowOf(host).getNextStartedActivityForResult().intent
                .getParcelableArrayListExtra(Keys.PERMISSIONS);
        assertEquals(1, asked.size());
        assertEquals(READ_CONTACTS, asked.get(0).getPermissionName());

        shadowOf(host.getApplication()).grantPermissions(READ_CONTACTS);
        // Now that both manifest permissions are granted, nothing is left to ask. GramitActivity
        // shows a toast and finishes with NO_PERMISSION_GRANT.
        Gramit.builder().context(host).permissions(new ArrayList<>()).build();
        GramitActivity gramit = start(shadowOf(host).getNextStartedActivityForResult().intent);
        assertEquals("No permission required", ShadowToast.getTextOfLatestToast());
        result(gramit, Gramit.NO_PERMISSION_GRANT);
    }

    @Test
    public void allGrantedGivesFullGrant() {
        GramitActivity gramit = start(permission(CAMERA, true), permission(READ_CONTACTS, false));
        // Both names are asked in one request, in list order, even though only CAMERA is
        // mandatory.
        assertArrayEquals(new String[]{CAMERA, READ_CONTACTS}, requested(gramit));
        answer(gramit, CAMERA, READ_CONTACTS);
        assertArrayEquals(new String[]{CAMERA, READ_CONTACTS},
                result(gramit, Gramit.FULL_PERMISSION_GRANT).getStringArrayExtra(Keys.GRANTED_PERMISSIONS));
    }

    @Test
    public void deniedOptionalPermissionsGivePartialOrNoGrantAndTellDeniedFromDeclined() {
        rationaleDue(READ_CONTACTS);
        GramitActivity gramit = start(permission(CAMERA, false), permission(READ_CONTACTS, false), permission(RECORD_AUDIO, false));
        // On this first ask all three names are still first-time, so all are reported denied and
        // none declined. Optional denials do not keep the activity open.
        answer(gramit);
        Intent data = result(gramit, Gramit.NO_PERMISSION_GRANT);
        assertArrayEquals(new String[]{CAMERA, READ_CONTACTS, RECORD_AUDIO}, data.getStringArrayExtra(Keys.DENIED_PERMISSIONS));

        // asked before, and no rationale due for RECORD_AUDIO: the user chose not to be asked again
        gramit = start(permission(CAMERA, false), permission(READ_CONTACTS, false), permission(RECORD_AUDIO, false));
        answer(gramit, CAMERA);
        // One of the three names granted gives PARTIAL, where none granted gave NO above.
        // READ_CONTACTS counts as denied because its rationale is due.
        data = result(gramit, Gramit.PARTIAL_PERMISSION_GRANT);
        assertArrayEquals(new String[]{CAMERA}, data.getStringArrayExtra(Keys.GRANTED_PERMISSIONS));
        assertArrayEquals(new String[]{READ_CONTACTS}, data.getStringArrayExtra(Keys.DENIED_PERMISSIONS));
        assertArrayEquals(new String[]{RECORD_AUDIO}, data.getStringArrayExtra(Keys.DECLINED_PERMISSIONS));
    }

    @Test
    public void alreadyGrantedEndsAtOnce() {
        shadowOf(host.getApplication()).grantPermissions(CAMERA, READ_CONTACTS);
        // Nothing is asked when everything is already granted, whether one name is passed or
        // several.
        GramitActivity gramit = start(permission(CAMERA, true));
        result(gramit, Gramit.FULL_PERMISSION_GRANT);
        gramit = start(permission(CAMERA, true), permission(READ_CONTACTS, true));
        result(gramit, Gramit.FULL_PERMISSION_GRANT);
        assertNull(shadowOf(gramit).getLastRequestedPermission());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void introDialogShowsOnePagePerPermissionNotGrantedAndItsButtonAsks() {
        // RECORD_AUDIO is granted first, so only the two missing permissions get pages.
        shadowOf(host.getApplication()).grantPermissions(RECORD_AUDIO);
        Permission camera = Permission.builder().permissionName(CAMERA).popupMessage("For your photos")
                .popupThumbnailResourceId(android.R.drawable.ic_menu_camera).build();
        ActivityController<GramitActivity> controller = Robolectric.buildActivity(GramitActivity.class,
                request(true, camera, permission(READ_CONTACTS, false), permission(RECORD_AUDIO, false))).setup();
        GramitActivity gramit = controller.get();
        // With the contextual message on, nothing is asked until the dialog's button is pressed.
        assertNull(shadowOf(gramit).getLastRequestedPermission());

        Dialog dialog = shownDialog();
        RecyclerView pages = dialog.findViewById(R.id.gramit_relative_layout);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) pages.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // The holder is created and bound by hand, so the page content can be checked without a
        // layout pass.
        RecyclerView.ViewHolder page = adapter.createViewHolder(pages, 0);
        adapter.bindViewHolder(page, 0);
        assertEquals("For your photos", ((TextView) page.itemView.findViewById(R.id.permission_message)).getText().toString());
        ImageView thumbnail = page.itemView.findViewById(R.id.permission_thumbnail);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertEquals(android.R.drawable.ic_menu_camera, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        adapter.bindViewHolder(page, 1);
        // READ_CONTACTS has no popup text, so a default built from its name shows. Rebinding the
        // same holder, which has no thumbnail source this time, hides the image shown for the
        // first page.
        assertEquals("READ CONTACTS permission is required",
                ((TextView) page.itemView.findViewById(R.id.permission_message)).getText().toString());
        assertEquals(View.GONE, thumbnail.getVisibility());
        assertTrue(pages.getItemDecorationAt(0) instanceof LinePagerIndicatorDecoration);
        // Page 0 is active, so the left line has the active colour. After scrolling to page 1 the
        // two colours swap.
        assertArrayEquals(new int[]{0xff888888, 0xffcccccc}, drawIndicator(pages));
        pages.scrollToPosition(1);
        assertArrayEquals(new int[]{0xffcccccc, 0xff888888}, drawIndicator(pages));
        // The settings hint stays hidden in the intro and appears only in the really-declined
        // flow.
        assertEquals(View.GONE, dialog.findViewById(R.id.open_settings_text).getVisibility());
        assertEquals("Continue", ((TextView) dialog.findViewById(R.id.got_it_button)).getText().toString());

        // the user leaves the app and comes back: the dialog is still there
        controller.pause().stop().restart().start().resume();
        assertTrue(dialog.isShowing());
        clickButton(dialog);
        // Only the two paged names are asked for, not RECORD_AUDIO, which was already granted.
        assertArrayEquals(new String[]{CAMERA, READ_CONTACTS}, requested(gramit));
    }

    @Test
    public void mandatoryDeniedWithRationaleExplainsAndAsksAgain() {
        // CAMERA is mandatory and left denied with its rationale due, so it needs an explanation.
        // The activity stays open with a one-page dialog.
        rationaleDue(CAMERA);
        GramitActivity gramit = start(permission(CAMERA, true), permission(READ_CONTACTS, false));
        answer(gramit, READ_CONTACTS);
        assertFalse(gramit.isFinishing());
        Dialog dialog = shownDialog();
        assertEquals(1, ((RecyclerView) dialog.findViewById(R.id.gramit_relative_layout)).getAdapter().getItemCount());

        clickButton(dialog);
        // The second ask is for CAMERA alone, because READ_CONTACTS was granted in the first
        // answer.
        assertArrayEquals(new String[]{CAMERA}, requested(gramit));
        answer(gramit, CAMERA);
        result(gramit, Gramit.FULL_PERMISSION_GRANT);
    }

    @Test
    public void mandatoryReallyDeclinedBlocksUntilGrantedInSettings() {
        rationaleDue(READ_CONTACTS);
        // Both names are mandatory and denied. CAMERA has no rationale due, so it is really
        // declined, which outranks READ_CONTACTS' explanation, and the dialog shows one page.
        GramitActivity gramit = start(permission(CAMERA, true), permission(READ_CONTACTS, true));
        answer(gramit);
        Dialog dialog = shownDialog();
        assertEquals(1, ((RecyclerView) dialog.findViewById(R.id.gramit_relative_layout)).getAdapter().getItemCount());
        TextView settingsText = dialog.findViewById(R.id.open_settings_text);
        assertEquals(View.VISIBLE, settingsText.getVisibility());
        assertTrue(settingsText.getText().toString().startsWith("Please click Got it"));

        clickButton(dialog);
        // The button now opens this app's details screen in settings instead of asking again.
        ShadowActivity.IntentForResult settings = shadowOf(gramit).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.getPackageName(), settings.intent.getDataString());

        shadowOf(host.getApplication()).grantPermissions(CAMERA, READ_CONTACTS);
        // Granting both names in settings and returning, with a null Intent, leads to a full
        // grant.
        shadowOf(gramit).receiveResult(settings.intent, Activity.RESULT_OK, null);
        result(gramit, Gramit.FULL_PERMISSION_GRANT);
    }

    @Test
    public void systemAlertWindowGoesThroughTheOverlaySettingsScreen() {
        // The runtime request leaves out SYSTEM_ALERT_WINDOW. Once CAMERA is answered, the overlay
        // settings screen opens.
        GramitActivity gramit = start(permission(CAMERA, false), permission(SYSTEM_ALERT_WINDOW, false));
        assertArrayEquals(new String[]{CAMERA}, requested(gramit));
        answer(gramit, CAMERA);
        ShadowActivity.IntentForResult overlay = shadowOf(gramit).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(gramit).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new String[]{CAMERA, SYSTEM_ALERT_WINDOW},
                result(gramit, Gramit.FULL_PERMISSION_GRANT).getStringArrayExtra(Keys.GRANTED_PERMISSIONS));

        // The overlay flag is reset here. With the overlay permission as the only name, no runtime
        // request is made and the screen opens at once.
        ShadowSettings.setCanDrawOverlays(false);
        gramit = start(permission(SYSTEM_ALERT_WINDOW, true));
        assertNull(shadowOf(gramit).getLastRequestedPermission());
        overlay = shadowOf(gramit).getNextStartedActivityForResult();
        // A cancelled screen still ends with RESULT_OK, but with NO_PERMISSION_GRANT, because only
        // the granted list is re-read.
        shadowOf(gramit).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        result(gramit, Gramit.NO_PERMISSION_GRANT);
    }

    @Test
    public void tapOnTheLayerCancels() {
        GramitActivity gramit = start(permission(CAMERA, false));
        // A tap on the background layer finishes the activity with RESULT_CANCELED before anything
        // is answered.
        gramit.findViewById(R.id.gramit_layer).performClick();
        assertTrue(gramit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gramit).getResultCode());
    }
}
