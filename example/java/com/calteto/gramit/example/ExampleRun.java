/*
 * Runs the example in Robolectric, which acts as the device. The host's onCreate starts
 * GramitActivity for result, and the test launches GramitActivity from that captured Intent and
 * answers its permission request. It then hands GramitActivity's result code and Intent back to
 * the host, whose onActivityResult prints them.
 */
package com.calteto.gramit.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.calteto.gramit.activities.GramitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the example with Robolectric as the device: the user allows the camera and denies the
 * contacts in the system's dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        GramitActivity gramit = Robolectric.buildActivity(GramitActivity.class, request.intent).setup().get();

        ShadowActivity.PermissionsRequest asked = shadowOf(gramit).getLastRequestedPermission();
        // The grant is recorded before the callback because GramitHelper reads grant state from
        // the package rather than from grantResults.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The results follow the asked order, CAMERA then READ_CONTACTS, so CAMERA is granted and
        // READ_CONTACTS is denied.
        gramit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        shadowOf(host).receiveResult(request.intent, shadowOf(gramit).getResultCode(), shadowOf(gramit).getResultIntent());
    }
}
