/*
 * Checks the Intent that Gramit's builder starts for result. The Intent targets GramitActivity
 * with GRAMIT_REQUEST_CODE and carries default settings text, OK button text and theme when those
 * are unset or empty. Its Permission list must survive a Parcel round trip. A second build from
 * the same host shows that values that are given replace the defaults.
 */
package com.calteto.gramit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.calteto.gramit.activities.GramitActivity;
import com.calteto.gramit.models.Permission;
import com.calteto.gramit.values.Constants;
import com.calteto.gramit.values.Keys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GramitTest {

    @Test
    public void builderStartsGramitActivityForResultWithDefaults() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Permission camera = Permission.builder().permissionName(Manifest.permission.CAMERA).isMandatory(true)
                .popupMessage("For photos").popupThumbnailResourceId(7).popupThumbnailLocalUrl("/a.png")
                .popupThumbnailRemoteUrl("http://localhost/b.png").build();
        // The empty settings text is expected to come back as the default, like the unset OK
        // button text and theme.
        Gramit.builder().context(host).permissions(List.of(camera)).openSettingText("").showContextualMessage(true).build();

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Gramit.GRAMIT_REQUEST_CODE, started.requestCode);
        assertEquals(GramitActivity.class.getName(), started.intent.getComponent().getClassName());
        Bundle extras = started.intent.getExtras();
        assertEquals(Constants.DEFAULT_OPEN_SETTING_TEXT, extras.getString(Keys.OPEN_SETTINGS_TEXT));
        assertEquals(Constants.DEFAULT_POP_UP_OK_BUTTON_TEXT, extras.getString(Keys.POP_UP_OK_BUTTON_TEXT));
        assertEquals(R.style.white_dialog_style, extras.getInt(Keys.THEME));
        assertEquals(true, extras.getBoolean(Keys.SHOW_CONTEXTUAL_MESSAGE));

        // Writing the Intent to a Parcel and reading it back makes the Permission extras go
        // through real marshalling instead of being passed as the same objects.
        Parcel parcel = Parcel.obtain();
        started.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Without the library's class loader the Permission extras could not be recreated.
        received.setExtrasClassLoader(Permission.class.getClassLoader());
        List<Permission> permissions = received.getParcelableArrayListExtra(Keys.PERMISSIONS);
        assertEquals(1, permissions.size());
        // The parcelled copy is a new object, so it is compared by toString.
        assertEquals(camera.toString(), permissions.get(0).toString());

        // getNextStartedActivityForResult removes what it returns, so the next call yields this
        // second Intent.
        Gramit.builder().context(host).permissions(List.of(camera)).openSettingText("<b>Allow</b>")
                .popupOkButtonText("Continue").dialogueTheme(android.R.style.Theme_Dialog).build();
        extras = shadowOf(host).getNextStartedActivityForResult().intent.getExtras();
        assertEquals("<b>Allow</b>", extras.getString(Keys.OPEN_SETTINGS_TEXT));
        assertEquals("Continue", extras.getString(Keys.POP_UP_OK_BUTTON_TEXT));
        assertEquals(android.R.style.Theme_Dialog, extras.getInt(Keys.THEME));
    }
}
