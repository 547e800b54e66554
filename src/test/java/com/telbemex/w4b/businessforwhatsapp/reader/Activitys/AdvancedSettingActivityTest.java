/*
 * Drives the advanced settings screen by tapping its switches and dragging its seek bars, checks
 * each stored preference, then feeds a WhatsApp notification through post to see the setting
 * change what is spoken. The steps build on each other, since every switch stays in the state the
 * test left it.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Activitys;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.ReaderTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingActivityTest extends ReaderTestBase {

    @Test
    public void savesAndAppliesEachSetting() {
        AdvancedSettingActivity activity = Robolectric.buildActivity(AdvancedSettingActivity.class).setup().get();
        activity.findViewById(R.id.SCafterCallSayMessages).performClick();
        assertFalse(preferences.getBoolean("isAfterCallSayMessages", true));
        // While isReadUnknowNumbers is still false, a sender that is a phone number is named as
        // Unknown number, and the message text is still read.
        assertEquals(java.util.Arrays.asList("Message from Unknown number", "hi"),
                post(whatsApp("+44 7700 900123", "hi", "Message from +44 7700 900123")));
        activity.findViewById(R.id.SCreadUnknowNumbers).performClick();
        assertTrue(preferences.getBoolean("isReadUnknowNumbers", false));
        assertEquals(java.util.Arrays.asList("Message from +1 555 0100", "hi"),
                post(whatsApp("+1 555 0100", "hi", "Message from +1 555 0100")));
        activity.findViewById(R.id.SCscreenOffOnly).performClick();
        assertTrue(preferences.getBoolean("isScreenOffOnly", false));
        // With screen-off-only on, nothing is spoken here.
        assertEquals(Collections.emptyList(), post(whatsApp("Ann", "hi", "Message from Ann")));

        drag(activity.findViewById(R.id.SBstopSayName), 5);
        assertEquals(5, preferences.getInt("StopSayName_min", 0));
        drag(activity.findViewById(R.id.SBstopSpeech), 30);
        // The stop-speech bar is stored as a float under ShakeSensitivity.
        assertEquals(30f, preferences.getFloat("ShakeSensitivity", 0), 0);

        activity.findViewById(R.id.SCnotifications).performClick();
        assertTrue(preferences.getBoolean("isShowNotification", false));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The permission request follows the dialog's positive button only once the main looper
        // runs.
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
