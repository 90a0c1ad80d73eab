/*
 * Starts a Gramit permission request as soon as the activity is created. When the answer comes
 * back through onActivityResult, it prints the grant code and the granted, denied and declined
 * names that GramitActivity put into the result Intent.
 */
package com.calteto.gramit.example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calteto.gramit.Gramit;
import com.calteto.gramit.models.Permission;
import com.calteto.gramit.values.Keys;

import java.util.Arrays;

/**
 * The caller's side: a host Activity asks for two permissions and reads what comes back.
 */
public class ExampleHostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // build() starts the request from this activity at once. CAMERA is mandatory and carries
        // its own popup text, while READ_CONTACTS sets only its name.
        Gramit.builder()
                .context(this)
                .permissions(Arrays.asList(
                        Permission.builder()
                                .permissionName(Manifest.permission.CAMERA)
                                .isMandatory(true)
                                .popupMessage("The camera takes your profile picture")
                                .build(),
                        Permission.builder()
                                .permissionName(Manifest.permission.READ_CONTACTS)
                                .build()))
                .build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and a RESULT_CANCELED answer, such as the one GramitActivity gives
        // when its background layer is tapped, are skipped, so data is only read after both checks
        // pass.
        if (requestCode == Gramit.GRAMIT_REQUEST_CODE && resultCode == RESULT_OK) {
            // getIntExtra yields 0 when the Intent has no grant code.
            System.out.println("GRANT_CODE " + data.getIntExtra(Keys.GRANT_CODE, 0)
                    + ", granted " + Arrays.toString(data.getStringArrayExtra(Keys.GRANTED_PERMISSIONS))
                    + ", denied " + Arrays.toString(data.getStringArrayExtra(Keys.DENIED_PERMISSIONS))
                    + ", declined " + Arrays.toString(data.getStringArrayExtra(Keys.DECLINED_PERMISSIONS)));
        }
    }
}
