/*
 * Checks which troubleshooting page checkState returns for a combination of the stored language,
 * the enabled TTS engine setting, the listener grant and the installed packages. page() writes
 * those inputs and runs a fresh checker with its dialog turned off.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TroubleshootingCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("file", Context.MODE_PRIVATE);

    private int page(String language, String engine) {
        preferences.edit().putString("Language", language).commit();
        Settings.Secure.putString(context.getContentResolver(), "tts_enabled_plugins", engine);
        TroubleshootingChecker checker = new TroubleshootingChecker(context, null);
        // The dialog is turned off so the check returns only the page number.
        checker.showDialog = false;
        return checker.checkState();
    }

    @After
    public void reset() {
        // Both flags are static and set by the test, so they are reset after each run.
        TroubleshootingChecker.isChecking = false;
        NotificationService.bound = false;
    }

    @Test
    public void checkStateChoosesThePage() {
        // With nothing configured, the result is 1.
        assertEquals(1, new TroubleshootingChecker(context, null).checkState());
        // A language value such as "1.1" gives 2.
        assertEquals(2, page("1.1", "com.google.android.tts"));
        TroubleshootingChecker.isChecking = true;
        // While isChecking is set, even a valid language gives 2.
        assertEquals(2, page("en_US", "com.google.android.tts"));
        TroubleshootingChecker.isChecking = false;
        // A valid language with the Google engine but no listener grant gives 6.
        assertEquals(6, page("en_US", "com.google.android.tts"));

        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context, NotificationService.class).flattenToString());
        NotificationService.bound = true;
        // With the listener granted and bound: en_US gives 0 with the Google engine and 8 with
        // vocalizer_e.tts. iw_IL with the Google engine gives 4 before the vocalizer package is
        // installed and 5 after. iw_IL with vocalizer_e.tts gives 0.
        assertEquals(0, page("en_US", "com.google.android.tts"));
        assertEquals(8, page("en_US", "vocalizer_e.tts"));
        assertEquals(4, page("iw_IL", "com.google.android.tts"));
        PackageInfo vocalizer = new PackageInfo();
        vocalizer.packageName = "vocalizer_e.tts";
        shadowOf(context.getPackageManager()).installPackage(vocalizer);
        assertEquals(5, page("iw_IL", "com.google.android.tts"));
        assertEquals(0, page("iw_IL", "vocalizer_e.tts"));
    }
}
