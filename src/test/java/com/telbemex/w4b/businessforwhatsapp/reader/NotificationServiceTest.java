/*
 * Drives NotificationService through ReaderTestBase. Each test posts WhatsApp-shaped
 * notifications, waits for the service's executor, and compares the phrases that TextToSpeech
 * received since the last look. Settings are committed to preferences and pushed into
 * WhatsappAnnouncer before a post, so each assertion sees the filter state the test has just
 * chosen. Other tests use the service's start commands, its removal and sensor callbacks, and
 * local broadcasts, then check the status-bar notification, the started activities and the toasts.
 * The SpeakingTextToSpeech shadow is installed for the whole class so that the shake test can
 * report speech in progress.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;

import com.telbemex.w4b.businessforwhatsapp.QueryOnlyProvider;
import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.Activitys.AdvancedSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading WhatsApp notifications: the host creates NotificationService, which parses
 * each notification, filters it in WhatsappAnnouncer and speaks through TextToSpeech.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationServiceTest.SpeakingTextToSpeech.class)
public class NotificationServiceTest extends ReaderTestBase {

    /** Lets a test say that speech is going on, which the host's engine never reports. */
    @Implements(TextToSpeech.class)
    public static class SpeakingTextToSpeech extends ShadowTextToSpeech {
        /**
         * Static, so a test can set it without a handle on the shadow instance. It is false unless
         * a test raises it, and the shake test lowers it again when it ends.
         */
        static boolean speaking;

        @Implementation
        protected boolean isSpeaking() {
            return speaking;
        }
    }

    @Test
    public void readsEachFormOfWhatsAppNotification() {
        // Private chat: the ticker is spoken as the name phrase, and the content text is spoken as
        // the message.
        assertEquals(Arrays.asList("Message from Ann", "Hello there"),
                post(whatsApp("Ann", "Hello there", "Message from Ann")));
        // Group chat: the ticker "Bob @ Team" becomes the padded "in group" phrase, and the "Bob:
        // " prefix is stripped from the text.
        assertEquals(Arrays.asList("Bob  in group  Team ", "see you at 5"),
                post(whatsApp("Team", "Bob: see you at 5", "Bob @ Team")));
        // Bundled notification titled WhatsApp: only the last text line is read. Its "Cat @ Club:
        // " label is cut off, but the colon inside "meet: 5pm" stays.
        assertEquals(Arrays.asList("Cat  in group  Club ", "meet: 5pm"),
                post(whatsApp("WhatsApp", "2 messages", "Cat @ Club", "Ann: hi", "Cat @ Club: meet: 5pm")));
        // Bundled private message: the last line loses its "Dan: " prefix.
        assertEquals(Arrays.asList("Message from Dan", "Are you there?"),
                post(whatsApp("WhatsApp", "2 messages", "Message from Dan", "Dan: Are you there?")));
        // The emoji, two chars long, becomes a single space, so " X " turns into three spaces.
        // Digits, dots, "$" and "+" pass through unchanged.
        assertEquals(Arrays.asList("Message from Eve", "Good morning   and see version 1.1 at $20 + tax"),
                post(whatsApp("Eve", "Good morning \uD83D\uDE00 and see version 1.1 at $20 + tax", "Message from Eve")));
    }

    @Test
    public void ignoresOtherAppsAndNotificationsWithoutSummary() {
        // The same notification from another package yields nothing, so the package name alone
        // decides whether a notification is read.
        assertEquals(Collections.emptyList(), post(notification("com.example.chat", "Ann", "Hello", "Message from Ann")));
        StatusBarNotification noSummary = whatsApp("Ann", "Hello", "Message from Ann");
        // The builder always adds a summary, so removing it shows that its absence alone stops
        // reading.
        noSummary.getNotification().extras.remove("android.summaryText");
        assertEquals(Collections.emptyList(), post(noSummary));
    }

    @Test
    public void readsLongMessageInPiecesWithNoTextLost() {
        StringBuilder text = new StringBuilder();
        // Appends "word0 word1 ..." until the text is at least 900 characters long, which the
        // assertions expect to be read as exactly two pieces.
        for (int i = 0; text.length() < 900; i++) {
            text.append("word").append(i).append(' ');
        }
        String message = text.toString().trim();
        List<String> spoken = post(whatsApp("Ann", message, "Message from Ann"));
        // The first spoken entry is the name phrase; the rest are the message pieces.
        List<String> pieces = spoken.subList(1, spoken.size());
        assertEquals(2, pieces.size());
        StringBuilder joined = new StringBuilder();
        for (String piece : pieces) {
            assertTrue(piece.length() <= 500);
            joined.append(piece);
        }
        // Spaces are ignored because a split may drop or move the space at a piece boundary; every
        // other character must survive, in order.
        assertEquals(message.replace(" ", ""), joined.toString().replace(" ", ""));
    }

    @Test
    public void filtersByChatKindAndBlacklists() {
        set("isGroup", false);
        // With isGroup false, a group message is dropped while a private one still gives name plus
        // text.
        assertEquals(Collections.emptyList(), post(whatsApp("Team", "Bob: hi", "Bob @ Team")));
        assertEquals(2, post(whatsApp("Ann", "hi", "Message from Ann")).size());
        set("isGroup", true);
        set("isPrivate", false);
        // With isPrivate false, only private chats are dropped.
        assertEquals(Collections.emptyList(), post(whatsApp("Ann", "hello", "Message from Ann")));
        assertEquals(2, post(whatsApp("Team", "Bob: hello", "Bob @ Team")).size());
        set("isPrivate", true);
        set("ContactNamesBlackList", new String[]{"Ann"});
        set("GroupsNameBlackList", new String[]{"Club"});
        // The contact blacklist blocks a private chat, the group blacklist blocks the group Club,
        // and the third case shows that the contact list also blocks that sender inside a group.
        assertEquals(Collections.emptyList(), post(whatsApp("Ann", "again", "Message from Ann")));
        assertEquals(Collections.emptyList(), post(whatsApp("Club", "Bob: again", "Bob @ Club")));
        assertEquals(Collections.emptyList(), post(whatsApp("Team", "Ann: in a group", "Ann @ Team")));
        // A sender and group on neither list still pass, so the blacklists have not turned reading
        // off as a whole.
        assertEquals(2, post(whatsApp("Team", "Bob: again", "Bob @ Team")).size());
    }

    @Test
    public void staysQuietInQuietHoursSilentModeAndWhenDisabled() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        now.add(Calendar.MINUTE, 1);
        String end = format.format(now.getTime());
        now.add(Calendar.MINUTE, 1);
        // The start is two minutes ahead and the end one minute ahead, so the window wraps round
        // the day and covers the present minute on every day #1 to #7. For example, at 10:00 the
        // window runs from 10:02 to 10:01.
        String start = format.format(now.getTime());
        set("ScheduleSet", new String[]{"true$" + start + "$" + end + "$#1#2#3#4#5#6#7#"});
        assertEquals(Collections.emptyList(), post(whatsApp("Ann", "one", "Message from Ann")));
        set("ScheduleSet", new String[]{"false$" + start + "$" + end + "$#1#2#3#4#5#6#7#"});
        // The same window stored as disabled lets speech through.
        assertEquals(2, post(whatsApp("Ann", "two", "Message from Ann")).size());

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Silent and vibrate ringer modes both suppress reading.
        assertEquals(Collections.emptyList(), post(whatsApp("Ann", "three", "Message from Ann")));
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(Collections.emptyList(), post(whatsApp("Ann", "four", "Message from Ann")));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // A zero system-stream volume also silences reading with a normal ringer. The volume goes
        // back to 5, the base-class value, before the next case.
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
        assertEquals(Collections.emptyList(), post(whatsApp("Ann", "five", "Message from Ann")));
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);

        set("isEnabled", false);
        // With isEnabled false, nothing is read even though every other condition passes.
        assertEquals(Collections.emptyList(), post(whatsApp("Ann", "six", "Message from Ann")));
    }

    @Test
    public void handsfreeOnlyReadsWithHeadset() {
        set("isHandsfreeOnly", true);
        // With handsfree-only set and no headset event yet, nothing is read.
        assertEquals(Collections.emptyList(), post(whatsApp("Ann", "one", "Message from Ann")));
        // The service is bound before the headset broadcast is sent, and the looper is idled so
        // the broadcast is delivered before the next post.
        controller.bind();
        context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertEquals(2, post(whatsApp("Ann", "two", "Message from Ann")).size());
    }

    @Test
    public void bluetoothAllowListNeedsListedDiscoveredDevice() {
        set("isBluetooth", true);
        set(AppConstants.bluetoothAllowListKey, new String[]{"AA:BB:CC:DD:EE:FF@a@Car@a@true"});
        // The device is on the allow list but not in service.deviceList, so nothing is read.
        assertEquals(Collections.emptyList(), post(whatsApp("Ann", "one", "Message from Ann")));
        service.deviceList.add("AA:BB:CC:DD:EE:FF");
        assertEquals(2, post(whatsApp("Ann", "two", "Message from Ann")).size());
        set(AppConstants.bluetoothAllowListKey, new String[]{"AA:BB:CC:DD:EE:FF@a@Car@a@false"});
        // The same entry with its last field false blocks reading, even though the address is
        // still in deviceList.
        assertEquals(Collections.emptyList(), post(whatsApp("Ann", "three", "Message from Ann")));
    }

    @Test
    public void speaksNamesAsSetAndSkipsRepeats() {
        StatusBarNotification first = whatsApp("Ann", "one", "Message from Ann");
        assertEquals(2, post(first).size());
        // Posting the identical notification object again is taken as a repeat and reads nothing.
        assertEquals(Collections.emptyList(), post(first));

        set("RepeatName", 3);
        // RepeatName 3 speaks the name phrase three times before the message.
        assertEquals(Arrays.asList("Message from Bob", "Message from Bob", "Message from Bob", "two"),
                post(whatsApp("Bob", "two", "Message from Bob")));

        set("RepeatName", 1);
        set("StopSayName_min", 5);
        // Bob was the sender just named, so with StopSayName_min 5 only his text is spoken.
        assertEquals(Collections.singletonList("three"), post(whatsApp("Bob", "three", "Message from Bob")));
        // Ann was named earlier in this test, yet her name is spoken. So the suppression covers
        // the sender named last, not every recent one.
        assertEquals(Arrays.asList("Message from Ann", "four"), post(whatsApp("Ann", "four", "Message from Ann")));
    }

    @Test
    public void statusBarNotificationStepsThroughReadMessages() {
        set("isShowNotification", true);
        post(whatsApp("Ann", "one", "Message from Ann"));
        post(whatsApp("Team", "Bob: two", "Bob @ Team"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The status notification's title shows position over total; after two reads it stands at
        // 2/2.
        assertEquals("2/2", shadowOf(manager).getNotification(AppConstants.notificationId).extras.getString(Notification.EXTRA_TITLE));

        // prevAction steps back one, to 1/2.
        service.onStartCommand(new Intent(AppConstants.prevAction), 0, 1);
        assertEquals("1/2", shadowOf(manager).getNotification(AppConstants.notificationId).extras.getString(Notification.EXTRA_TITLE));
        // playAction reads the message at the current position through the executor, so await()
        // comes before looking at the spoken list.
        service.onStartCommand(new Intent(AppConstants.playAction), 0, 2);
        await();
        assertEquals(Arrays.asList("Message from Ann", "one"), spoken());
        // nextAction steps forward to 2/2.
        service.onStartCommand(new Intent(AppConstants.nextAction), 0, 3);
        assertEquals("2/2", shadowOf(manager).getNotification(AppConstants.notificationId).extras.getString(Notification.EXTRA_TITLE));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.whatsapp");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.whatsapp";
        info.activityInfo.name = "com.whatsapp.Main";
        // Registers a launcher activity for the WhatsApp package so that the open action has
        // something to start.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, info);
        service.onStartCommand(new Intent(AppConstants.openWhatsAppAction), 0, 4);
        assertEquals("com.whatsapp", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        // Opening WhatsApp also removes the status-bar notification.
        assertNull(shadowOf(manager).getNotification(AppConstants.notificationId));

        post(whatsApp("Ann", "three", "Message from Ann"));
        assertEquals(1, shadowOf(manager).size());
        // Removing a matching WhatsApp notification removes the status notification and empties
        // the reader's recent messages.
        service.onNotificationRemoved(whatsApp("Ann", "three", "Message from Ann"));
        assertEquals(0, shadowOf(manager).size());
        assertTrue(service.reader.recentMessages.isEmpty());
    }

    /** The phone's contacts, the host's part: Ann's WhatsApp raw contact, id 7, and her number. */
    public static class AnnsContact extends QueryOnlyProvider {
        /**
         * Answers only two lookups: a raw-contacts query whose second selection argument is "Ann",
         * giving id 7, and a phones query whose first argument is "7". Every other query gets an
         * empty cursor with the same two columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"contact_id", "data1"});
            // selectionArgs[1] is read without a length check, so a raw-contacts query sent here
            // must carry at least two arguments.
            if (uri.getPath().startsWith("/raw_contacts") && selectionArgs[1].equals("Ann")) cursor.addRow(new Object[]{"7", null});
            if (uri.getPath().startsWith("/data/phones") && selectionArgs[0].equals("7")) cursor.addRow(new Object[]{"7", "+447700900123"});
            return cursor;
        }
    }

    @Test
    public void tappingTheNotificationOpensTheLatestSendersChat() throws Exception {
        // Registers AnnsContact under the contacts authority, so resolver queries on that
        // authority reach it.
        Robolectric.setupContentProvider(AnnsContact.class, ContactsContract.AUTHORITY);
        set("isShowNotification", true);
        post(whatsApp("Bob", "one", "Message from Bob"));
        post(whatsApp("Ann", "two", "Message from Ann"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent is a PendingIntent. Its saved intent names the latest sender under
        // EXTRA_KEY, compared after trim, so surrounding spaces are allowed.
        Intent tapped = shadowOf(shadowOf(manager).getNotification(AppConstants.notificationId).contentIntent).getSavedIntent();
        assertEquals("Ann", tapped.getStringExtra(NotificationService.EXTRA_KEY).trim());

        service.onStartCommand(tapped, 0, 1);
        // The chat start happens asynchronously, so the test polls with waitUntil.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chat opens as an smsto: URI with the contact's number, aimed at the WhatsApp
        // package.
        assertEquals("smsto:+447700900123", chat.getDataString());
        assertEquals("com.whatsapp", chat.getPackage());
    }

    @Test
    public void clockKeepsTheAfternoonAndNoTaskIsNotForeground() {
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Shifts the default zone so local time is about 15:00. For example, at 09:xx UTC the zone
        // becomes GMT+06:00, and at 20:xx UTC it becomes GMT-05:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00", 15 - utcHour)));
        try {
            // getNowMillis must agree with the system clock within two seconds, so an afternoon
            // hour must not lose twelve hours.
            assertTrue(Math.abs(ReaderUtils.getNowMillis() - System.currentTimeMillis()) < 2000);
        } finally {
            // Restores the zone even if the assertion fails, so later tests see the real zone.
            TimeZone.setDefault(zone);
        }
        assertFalse(ReaderUtils.isAppInForeground(context));
    }

    @Test
    public void localBroadcastsSwitchSettingsAndSpeak() throws Exception {
        broadcast("READ_LAST_MESSAGE");
        // The fresh service has read nothing yet, so READ_LAST_MESSAGE only shows the no-message
        // toast.
        assertEquals(context.getString(R.string.no_message_to_play), ShadowToast.getTextOfLatestToast());

        broadcast("READ_NAMES" + AppConstants.offSuffix);
        assertFalse(WhatsappAnnouncer.settings.isSayName);
        // The off suffix changes both the in-memory setting and the stored preference; afterwards
        // a post speaks only the text.
        assertFalse(preferences.getBoolean("isSayName", true));
        assertEquals(Collections.singletonList("hello"), post(whatsApp("Ann", "hello", "Message from Ann")));
        broadcast("READ_NAMES" + AppConstants.onSuffix);
        assertTrue(WhatsappAnnouncer.settings.isSayName);

        broadcast("READ_LAST_MESSAGE");
        await();
        // The replay runs through the executor; the replayed text carries a trailing space.
        assertEquals(Arrays.asList("Message from Ann", "hello "), spoken());

        broadcast("READ_MESSAGE" + AppConstants.offSuffix);
        assertFalse(WhatsappAnnouncer.settings.isSayMessage);
        assertEquals(context.getString(R.string.saying_messages_deactivated), ShadowToast.getTextOfLatestToast());
        // With messages off, only the name phrase is spoken.
        assertEquals(Collections.singletonList("Message from Bob"), post(whatsApp("Bob", "hi", "Message from Bob")));
        // READ_MESSAGE with no suffix turns message reading back on.
        broadcast("READ_MESSAGE");
        assertTrue(WhatsappAnnouncer.settings.isSayMessage);

        broadcast("CLICK_ACTIVE_BUTTON" + AppConstants.offSuffix);
        assertFalse(WhatsappAnnouncer.settings.isEnabled);
        assertEquals(context.getString(R.string.whatsapp_announcer_is_disabled), ShadowToast.getTextOfLatestToast());
        broadcast("CLICK_ACTIVE_BUTTON" + AppConstants.onSuffix);
        assertTrue(WhatsappAnnouncer.settings.isEnabled);

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(AppConstants.testVoiceKey).putExtra("message", "testing voice"));
        ShadowLooper.idleMainLooper();
        // The test-voice text is spoken on another thread, so the loop polls for up to about five
        // seconds (100 × 50 ms) before comparing.
        for (int i = 0; i < 100 && shadowOf(WhatsappAnnouncer.tts).getSpokenTextList().size() == spokenBefore; i++) {
            Thread.sleep(50);
        }
        assertEquals(Collections.singletonList("testing voice"), spoken());

        // LOAD_APP starts MainActivity.
        broadcast("LOAD_APP");
        assertEquals(com.telbemex.w4b.businessforwhatsapp.reader.Activitys.MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shakeStopsSpeech() {
        set("ShakeSensitivity", 41f);
        AdvancedSettingActivity.isActive = true;
        // Lets two seconds of queued main-looper work run before the sensor event.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // Reports speech in progress, so the shake has something to stop.
        SpeakingTextToSpeech.speaking = true;
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // A single accelerometer sample of 25 on x, with sensitivity set to 41, is expected to
        // stop speech, raise stopRequested and show the shake toast.
        service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{25f, 0f, 0f}).build());
        assertTrue(shadowOf(WhatsappAnnouncer.tts).isStopped());
        assertTrue(WhatsappAnnouncer.stopRequested);
        assertEquals(context.getString(R.string.device_has_shaken_), ShadowToast.getTextOfLatestToast());
        // Resets both static flags so that later tests start with the settings screen inactive and
        // no speech reported.
        AdvancedSettingActivity.isActive = false;
        SpeakingTextToSpeech.speaking = false;
    }
}
