/*
 * Shared fixture for the reader tests. Each run clears the local broadcast singleton, creates
 * NotificationService through Robolectric, and offers helpers that post a notification, wait for
 * the service's executor and return only the phrases spoken since the previous call. set() commits
 * a value to the "file" preferences and reapplies them to WhatsappAnnouncer, so the change reaches
 * the announcer before the next post.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.telbemex.w4b.businessforwhatsapp.reader.concurrent.TaskExecutor;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The reader as the host starts it: NotificationService created, WhatsApp notifications posted to
 * it and the words that TextToSpeech was given since the last look.
 */
public abstract class ReaderTestBase {

    protected Context context;
    protected ServiceController<NotificationService> controller;
    protected NotificationService service;
    protected SharedPreferences preferences;
    /**
     * Size of the spoken list at the last spoken() call; the list keeps growing across a test, so
     * this offset separates new phrases from old ones.
     */
    protected int spokenBefore;
    /**
     * notification() increments this before use, so built notifications get post times 1001, 1002
     * and so on.
     */
    protected long when = 1000;

    @Before
    public void setUpReader() throws Exception {
        // The local broadcast manager is a process-wide singleton: drop the one that earlier
        // tests' announcers registered with.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
        // Only create() runs here; a test that needs the bound state calls controller.bind()
        // itself.
        controller = Robolectric.buildService(NotificationService.class).create();
        service = controller.get();
        preferences = context.getSharedPreferences("file", Context.MODE_PRIVATE);
        // Runs the work queued on the main looper during create before any test step.
        ShadowLooper.idleMainLooper();
    }

    protected StatusBarNotification notification(String pkg, String title, String text, String ticker, CharSequence... lines) {
        Notification notification = new Notification.Builder(context)
                .setContentTitle(title).setContentText(text).setTicker(ticker).setWhen(++when).build();
        // Every built notification carries a summary; the tests show that one without a summary is
        // not read.
        notification.extras.putString("android.summaryText", "2 new messages");
        // textLines is added only when lines are given, so the bundled form appears only on
        // request.
        if (lines.length > 0) {
            notification.extras.putCharSequenceArray("android.textLines", lines);
        }
        // Id 1 and a null tag for every notification, so notifications from one package differ
        // only in content and post time.
        return new StatusBarNotification(pkg, pkg, 1, null, 1000, 0, notification, Process.myUserHandle(), null, when);
    }

    protected StatusBarNotification whatsApp(String title, String text, String ticker, CharSequence... lines) {
        return notification("com.whatsapp", title, text, ticker, lines);
    }

    protected void await() {
        // Waits for an empty task on the service's executor; the tests rely on it finishing after
        // the work submitted before it.
        TaskExecutor.executeAndWait(service.mExecutor, new Runnable() {
            public void run() {
            }
        });
    }

    protected List<String> spoken() {
        List<String> all = shadowOf(WhatsappAnnouncer.tts).getSpokenTextList();
        // Copies the tail so that later speech cannot change the returned list.
        List<String> added = new ArrayList<>(all.subList(spokenBefore, all.size()));
        spokenBefore = all.size();
        return added;
    }

    protected List<String> post(StatusBarNotification sbn) {
        service.onNotificationPosted(sbn);
        await();
        return spoken();
    }

    protected void set(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        // Booleans, ints and floats are stored as such. Anything else must be a String[] and is
        // stored as a string set, so a duplicate entry is kept once.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else editor.putStringSet(key, new HashSet<>(Arrays.asList((String[]) value)));
        editor.commit();
        // Pushes the stored values into the announcer's static settings; a commit alone would not
        // reach it here.
        WhatsappAnnouncer.applySettings(preferences);
    }

    /** Runs the main looper until the screen's worker threads have done what is waited for. */
    protected static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds, idling the looper each round so that
        // results posted to the main thread are delivered.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last idle before the check, so that a result posted just as the loop ended is still
        // delivered.
        ShadowLooper.idleMainLooper();
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    /** Moves a bar as a user's drag does, ending with the release that stores it. */
    protected static void drag(android.widget.SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone does not call the stop-tracking callback, so it is called here with
        // the same bar.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    protected void broadcast(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        // Local broadcasts are delivered on the main looper, so it is idled before returning.
        ShadowLooper.idleMainLooper();
    }

}
