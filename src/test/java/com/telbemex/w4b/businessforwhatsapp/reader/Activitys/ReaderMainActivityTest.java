/*
 * Drives the main reader screen and the first-run setup dialog held by
 * activity.checker.dialogHelper. The settings test flips each switch, checks its preference and,
 * for some, a WhatsApp message through post, then flips it back so later checks run with the
 * defaults. The setup tests step through the pages by pressing Bnext and waiting on the dialog's
 * title, because the pages change asynchronously. Static state set here, such as
 * NotificationService.bound, is reset before a test ends.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Activitys;

import android.app.Activity;
import android.content.ComponentName;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.NotificationService;
import com.telbemex.w4b.businessforwhatsapp.reader.ReaderTestBase;
import com.telbemex.w4b.businessforwhatsapp.reader.WhatsappAnnouncer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderMainActivityTest extends ReaderTestBase {

    @Test
    public void settingsAreSavedAndApplied() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.SCdisableGroups).performClick();
        assertFalse(preferences.getBoolean("isGroup", true));
        // With groups off a group message is silent; this switch is not turned back, and the later
        // checks use private messages only.
        assertEquals(Collections.emptyList(), post(whatsApp("Team", "Bob: hi", "Bob @ Team")));
        activity.findViewById(R.id.SCdisablePrivate).performClick();
        assertFalse(preferences.getBoolean("isPrivate", true));
        activity.findViewById(R.id.SCdisablePrivate).performClick();
        // performClick does not press a view, so the pressed state is set here before the first
        // click of this switch.
        activity.findViewById(R.id.SCnames).setPressed(true);
        activity.findViewById(R.id.SCnames).performClick();
        assertFalse(preferences.getBoolean("isSayName", true));
        // Without names only the text is read.
        assertEquals(Collections.singletonList("hi"), post(whatsApp("Ann", "hi", "Message from Ann")));
        activity.findViewById(R.id.SCnames).performClick();
        activity.findViewById(R.id.SCmessage).performClick();
        assertFalse(preferences.getBoolean("isSayMessage", true));
        activity.findViewById(R.id.SCmessage).performClick();
        activity.findViewById(R.id.SCdisableBluetooth).performClick();
        assertTrue(preferences.getBoolean("isBluetooth", false));
        activity.findViewById(R.id.SCdisableBluetooth).performClick();
        activity.findViewById(R.id.SCheadphoneHandsfreeOnly).performClick();
        assertTrue(preferences.getBoolean("isHandsfreeOnly", false));
        activity.findViewById(R.id.SCheadphoneHandsfreeOnly).performClick();

        drag(activity.findViewById(R.id.SBrepeat), 2);
        assertEquals(2, preferences.getInt("RepeatName", 1));
        // With a repeat of 2 the sender line is said twice before the text.
        assertEquals(Arrays.asList("Message from Bob", "Message from Bob", "hello"), post(whatsApp("Bob", "hello", "Message from Bob")));
        drag(activity.findViewById(R.id.SBvolume), 6);
        // The volume bar sets the music stream of the shadowed AudioManager to the bar's value.
        assertEquals(6, ((AudioManager) context.getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        activity.findViewById(R.id.Btest).performClick();
        // The test button speaks through WhatsappAnnouncer.tts, and waiting on the shadow's spoken
        // list keeps the next check from running before the speech.
        waitUntil(() -> shadowOf(WhatsappAnnouncer.tts).getSpokenTextList().contains(activity.getString(R.string.test_)));
        assertEquals(Collections.singletonList(activity.getString(R.string.test_)), spoken());

        // The first run's welcome page shows the switch off until the checks pass.
        waitForPage(activity, R.string.welcome);
        waitUntil(() -> !MainActivity.enableSwitch.isChecked());
        MainActivity.enableSwitch.setPressed(true);
        MainActivity.enableSwitch.performClick();
        assertTrue(preferences.getBoolean("isEnabled", false));
        MainActivity.enableSwitch.performClick();
        assertFalse(preferences.getBoolean("isEnabled", true));
        // Turning the switch off stores false and shows the disabled toast, and after that even a
        // private message is silent.
        assertEquals(activity.getString(R.string.whatsapp_announcer_is_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), post(whatsApp("Ann", "bye", "Message from Ann")));
    }

    /**
     * A local copy of the Context constant, since this test class is not a Context.
     */
    private static final String AUDIO_SERVICE = android.content.Context.AUDIO_SERVICE;

    /**
     * Polls until the setup dialog is showing and its TVtitle holds the given string; a page
     * counts only when both hold.
     */
    private void waitForPage(final MainActivity activity, final int title) throws Exception {
        waitUntil(() -> activity.checker.dialogHelper.isShowing() && activity.getString(title).equals(
                ((TextView) activity.checker.dialogHelper.dialog.findViewById(R.id.TVtitle)).getText().toString()));
    }

    /** Starts the reader on its first run and goes from the welcome page to the language page. */
    private MainActivity openLanguagePage() throws Exception {
        // Stored before the activity is built, so the setting is already present when the
        // first-run checks start.
        Settings.Secure.putString(context.getContentResolver(), "tts_enabled_plugins", "com.google.android.tts");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForPage(activity, R.string.welcome);
        activity.checker.dialogHelper.dialog.findViewById(R.id.Bnext).performClick();

        waitForPage(activity, R.string.language);
        return activity;
    }

    @Test
    public void setupPagesLeadThroughLanguageAndNotificationAccess() throws Exception {
        MainActivity activity = openLanguagePage();
        Spinner languages = (Spinner) activity.checker.dialogHelper.dialog.findViewById(R.id.Slanguage);
        for (int i = 0; i < languages.getCount(); i++) {
            // Finds the position by the item's text rather than by index.
            if ("English (United States)".equals(languages.getItemAtPosition(i))) languages.setSelection(i);
        }
        activity.checker.dialogHelper.dialog.findViewById(R.id.Bnext).performClick();
        // The displayed name is stored as the locale code en_US.
        assertEquals("en_US", preferences.getString("Language", null));
        // No old voice files: no prompt to remove them, and the next page follows at once.

        waitForPage(activity, R.string.notification_reader);
        activity.checker.dialogHelper.dialog.findViewById(R.id.Bnext).performClick();
        // Next starts the system notification-listener settings for a result, which the test
        // answers below.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // The service is listed as an enabled listener and marked bound before the result comes
        // back. The recheck that follows the result then finds notification access in place and
        // records isAllCheckWentWell.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context, NotificationService.class).flattenToString());
        NotificationService.bound = true;
        shadowOf(activity).receiveResult(new android.content.Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), Activity.RESULT_OK, null);
        waitUntil(() -> preferences.getBoolean("isAllCheckWentWell", false));
        // bound is static, so it is cleared for the other tests.
        NotificationService.bound = false;
    }

    @Test
    public void languagePageStartsWithThePromptAndListsBothHebrewEntries() throws Exception {
        MainActivity activity = openLanguagePage();
        Spinner languages = (Spinner) activity.checker.dialogHelper.dialog.findViewById(R.id.Slanguage);
        Button next = (Button) activity.checker.dialogHelper.dialog.findViewById(R.id.Bnext);
        // Runs the main looper so the spinner's items and Next's state settle before they are
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.select_language), languages.getItemAtPosition(0));
        // Next stays disabled while the prompt at position 0 is selected.
        assertFalse(next.isEnabled());
        java.util.List<Object> names = new java.util.ArrayList<>();
        for (int i = 0; i < languages.getCount(); i++) names.add(languages.getItemAtPosition(i));
        assertTrue(names.contains("Hebrew (Upgraded 280MB)"));
        languages.setSelection(names.indexOf("Hebrew (Lite 50MB)"));
        // The idle lets the selection callback run before Next is checked again.
        ShadowLooper.idleMainLooper();
        assertTrue(next.isEnabled());
        // After a check that passed, the voice data is checked by size alone, with no progress dialog.
        preferences.edit().putBoolean("isAllCheckWentWell", true).commit();
        next.performClick();
        // The Lite Hebrew entry is stored as iw_IL, and the download page follows.
        assertEquals("iw_IL", preferences.getString("Language", null));
        waitForPage(activity, R.string.download_language);
    }
}
