/*
 * Drives MainActivity's click-to-send flow under Robolectric through clicks on the page views. It
 * checks the pages, outgoing intents, snackbars and stored data that result. Each test starts from
 * a fresh activity whose home page has been committed. The helpers look only inside whatever
 * fragment fills the container, so a test must idle the main looper after any page switch before
 * calling view. Outgoing intents come from the shadow's started-activity queue. Phone data comes
 * from a registered query-only provider and shadowed system services.
 */
package com.telbemex.w4b.businessforwhatsapp;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mukesh.countrypicker.CountryPicker;
import com.telbemex.w4b.businessforwhatsapp.adapters.AdsAdapter;
import com.telbemex.w4b.businessforwhatsapp.fragments.CallLogDialogFragment;
import com.telbemex.w4b.businessforwhatsapp.fragments.HistoryFragment;
import com.telbemex.w4b.businessforwhatsapp.fragments.HomePageFragment;
import com.telbemex.w4b.businessforwhatsapp.pojo.Ads;
import com.telbemex.w4b.businessforwhatsapp.pojo.Constants;
import com.telbemex.w4b.businessforwhatsapp.pojo.HistoryInfo;
import com.telbemex.w4b.businessforwhatsapp.pojo.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Click to send, run from the root MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class ClickToSendTest {

    /**
     * Replaced in the country-picker test, so the helpers then work on the new activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted during startup finish, so page() finds the home fragment.
        ShadowLooper.idleMainLooper();
    }

    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Throws NullPointerException if the container is empty or the page has no view yet.
     */
    private <T extends View> T view(int id) {
        return page().getView().findViewById(id);
    }

    /**
     * Returns null when the id is absent; snackbar relies on this to report that no snackbar is
     * showing.
     */
    private static TextView find(View view, int id) {
        return (TextView) view.findViewById(id);
    }

    /**
     * Idles first so a snackbar that was just shown is attached, then searches the whole window
     * rather than the page.
     */
    private String snackbar() {
        ShadowLooper.idleMainLooper();
        TextView text = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Tries up to 100 times with 20 ms sleeps, about two seconds in all, idling the looper between
     * tries so a send that completes later is still caught. Returns null if nothing started.
     * getNextStartedActivity consumes the intent, so each call returns a different one.
     */
    private Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return null;
    }

    private void type(String number, String message) {
        ((EditText) view(R.id.enter_mobile)).setText(number);
        ((EditText) view(R.id.enter_message)).setText(message);
    }

    /**
     * Rows read like "India (+91)". Matching the name plus " (" skips countries whose names only
     * begin with the given one, and every matching row is clicked.
     */
    private void pickCountry(String name) {
        view(R.id.country_picker_button1).performClick();
        ShadowLooper.idleMainLooper();
        // The picker dialog's view is the ListView itself, found by its COUNTRY_PICKER tag.
        ListView countries = (ListView) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("COUNTRY_PICKER")).getView();
        for (int i = 0; i < countries.getCount(); i++) {
            if (((String) countries.getItemAtPosition(i)).startsWith(name + " (")) {
                countries.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void navigatesBetweenPages() {
        assertTrue(page() instanceof HomePageFragment);
        activity.findViewById(R.id.nav_history).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof HistoryFragment);
        assertTrue(activity.findViewById(R.id.nav_history).isSelected());
        assertFalse(activity.findViewById(R.id.nav_home).isSelected());
        // Opening by number skips the navigation click, yet the call-log view still becomes
        // selected, so selection follows the shown page rather than the clicked view.
        activity.openPage(4, null);
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof CallLogDialogFragment);
        assertTrue(activity.findViewById(R.id.nav_call_logs).isSelected());
        // Each back press undoes one stacked replace: first history returns, then home.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof HistoryFragment);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof HomePageFragment);
    }

    @Test
    public void sendsViaWhatsAppAndKeepsHistory() throws Exception {
        // No country has been picked yet, so the typed digits go out with their space removed:
        // "447700 900123" becomes phone=447700900123.
        type("447700 900123", "Hi");
        view(R.id.sendMesage).performClick();
        assertEquals("https://api.whatsapp.com/send?phone=447700900123&text=Hi", nextStarted().getData().toString());
        // Clears the history stored by the first send, so the later get(0) reads the second send.
        Utils.saveHistoryData(activity, new ArrayList<HistoryInfo>());

        pickCountry("United Kingdom");
        assertEquals("United Kingdom", ((TextView) view(R.id.country_name)).getText().toString());
        assertEquals("( +44 )", ((TextView) view(R.id.country_code)).getText().toString());
        // With +44 picked, "7700 900123" also gives phone=447700900123. The text is
        // percent-encoded: spaces as %20, & as %26 and # as %23.
        type("7700 900123", "Hello & welcome #1");
        view(R.id.sendMesage).performClick();
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("https://api.whatsapp.com/send?phone=447700900123&text=Hello%20%26%20welcome%20%231", sent.getData().toString());
        HistoryInfo saved = Utils.getHistoryData(activity).get(0);
        // History keeps the dial code and the number as typed, spaces included.
        assertEquals("44 - 7700 900123", saved.getMsgSentNumber());
        assertEquals("Hello & welcome #1", saved.getMsgSentText());
        assertEquals(Utils.getCurrentDate(), saved.getMsgSentDate());

        activity.openPage(3, null);
        ShadowLooper.idleMainLooper();
        RecyclerView history = view(R.id.history_all_list);
        // A RecyclerView adds no child rows until it is measured and laid out, so the test does
        // both by hand.
        history.measure(0, 0);
        history.layout(0, 0, 1000, 1000);
        View row = history.getChildAt(0);
        assertEquals("44 - 7700 900123", find(row, R.id.tv_title).getText().toString());
        // Tapping a history row sends the same link again.
        row.performClick();
        assertEquals(Uri.parse("https://api.whatsapp.com/send?phone=447700900123&text=Hello%20%26%20welcome%20%231"), nextStarted().getData());
    }

    @Test
    public void refusesIncompleteInput() {
        // Three refusals in turn: an empty number, a number containing a letter, and a message of
        // one space sent by SMS. The last shows that a blank message counts as empty.
        type("", "hi");
        view(R.id.sendMesage).performClick();
        assertEquals(activity.getString(R.string.empty_mobile_number), snackbar());
        type("55a0100", "hi");
        view(R.id.sendMesage).performClick();
        assertEquals(activity.getString(R.string.invalid_mobile_number), snackbar());
        type("5550100", " ");
        view(R.id.send_default_message).performClick();
        assertEquals(activity.getString(R.string.empty_message_filed), snackbar());
        // No refused send starts an activity or writes history; the history stays null rather than
        // becoming an empty list.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(Utils.getHistoryData(activity));
    }

    @Test
    public void sendsAsSmsWhenAnAppHandlesIt() {
        type("5550100", "See you");
        view(R.id.send_default_message).performClick();
        // With no app handling smsto, the send is refused with a snackbar.
        assertEquals(activity.getString(R.string.sms_service_unavailable), snackbar());

        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "com.example.sms";
        sms.activityInfo.name = "com.example.sms.Compose";
        // Registers an app for exactly this intent. The send then starts smsto:5550100 with the
        // text in the sms_body extra.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", "5550100", null)), sms);
        view(R.id.send_default_message).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:5550100", sent.getData().toString());
        assertEquals("See you", sent.getStringExtra("sms_body"));
    }

    @Test
    public void countryPickerListsDialCodesAndPreselectsTheSimCountry() {
        view(R.id.country_picker_button1).performClick();
        ShadowLooper.idleMainLooper();
        ListView countries = (ListView) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("COUNTRY_PICKER")).getView();
        // More than 200 rows, each shaped "Name (+code)".
        assertTrue(countries.getCount() > 200);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < countries.getCount(); i++) rows.add((String) countries.getItemAtPosition(i));
        assertTrue(rows.contains("India (+91)"));

        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimCountryIso("in");
        // Only a new activity picks up the SIM country set above; the first activity is dropped.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("India", ((TextView) view(R.id.country_name)).getText().toString());
        assertEquals("( +91 )", ((TextView) view(R.id.country_code)).getText().toString());
    }

    @Test
    public void speechFillsTheNumber() {
        ImageView mic = view(R.id.speech_number);
        // Without permission, the first tap requests RECORD_AUDIO and READ_CALL_LOG together, in
        // that order.
        mic.performClick();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CALL_LOG),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Granting RECORD_AUDIO alone is enough for the next tap to start a recognizer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mic.performClick();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        // Ready-for-speech switches the icon to mic_active.
        assertEquals(R.drawable.mic_active, shadowOf(mic.getDrawable()).getCreatedFromResId());
        recognizer.triggerOnEndOfSpeech();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("5550100", "5550101")));
        recognizer.triggerOnResults(results);
        // Of several results, only the first fills the number, and the processing layout is hidden
        // again.
        assertEquals("5550100", ((EditText) view(R.id.enter_mobile)).getText().toString());
        assertEquals(View.GONE, view(R.id.process_input_layout).getVisibility());

        mic.performClick();
        recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // An error such as no match restores the idle mic icon.
        assertEquals(R.drawable.mic, shadowOf(mic.getDrawable()).getCreatedFromResId());
    }

    /** The phone's call log, the host's part: an unsaved number with +91 and a saved contact. */
    public static class PhoneCallLog extends QueryOnlyProvider {
        /**
         * Static so the test can switch between empty and filled results while Robolectric's
         * provider instance keeps answering. The test leaves it false.
         */
        static boolean empty;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and sort order are ignored, so every query gets the same rows.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "number", "name", "date", "type"});
            if (!empty) {
                // The first row has no name, and the second belongs to the saved contact Ann; the
                // call-log page lists only the nameless one.
                cursor.addRow(new Object[]{1, "+919876543210", null, "1700000000000", "3"});
                cursor.addRow(new Object[]{2, "+445550100", "Ann", "1700000100000", "1"});
            }
            return cursor;
        }
    }

    @Test
    public void callLogsOfUnsavedNumbersOpenTheHomePage() {
        view(R.id.call_logs).performClick();
        // Without permission, the tap asks for READ_CALL_LOG.
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Registers the fake provider under the system call-log authority, so the app's query
        // reaches it.
        Robolectric.setupContentProvider(PhoneCallLog.class, android.provider.CallLog.AUTHORITY);
        PhoneCallLog.empty = true;
        view(R.id.call_logs).performClick();
        // An empty cursor produces this snackbar.
        assertEquals("No call history found.", snackbar());
        PhoneCallLog.empty = false;
        view(R.id.call_logs).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof CallLogDialogFragment);
        RecyclerView logs = view(R.id.logs_all_list);
        logs.measure(0, 0);
        logs.layout(0, 0, 1000, 1000);
        // Only the unsaved number is listed.
        assertEquals(1, logs.getAdapter().getItemCount());
        View row = logs.getChildAt(0);
        assertEquals("+919876543210", find(row, R.id.tv_number).getText().toString());
        assertEquals("MISSED CALL", find(row, R.id.tv_log_type).getText().toString());

        row.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof HomePageFragment);
        // Choosing the row opens home with the +91 prefix stripped: "+919876543210" becomes
        // "9876543210". An info dialog is also shown.
        assertEquals("9876543210", ((EditText) view(R.id.enter_mobile)).getText().toString());
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button stores infoPopUpPref as true.
        assertTrue(Utils.getBooleanParameter(activity, "infoPopUpPref"));

        activity.openPage(4, null);
        ShadowLooper.idleMainLooper();
        logs = view(R.id.logs_all_list);
        logs.measure(0, 0);
        logs.layout(0, 0, 1000, 1000);
        logs.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // With the preference set, a second pick shows no new info dialog: the latest dialog is
        // either the old one or not showing.
        assertFalse(ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog().isShowing());

        Bundle otherCountry = new Bundle();
        otherCountry.putString("mobile_no", "+445550100");
        activity.openPage(1, otherCountry);
        ShadowLooper.idleMainLooper();
        // A +44 number passed through the mobile_no argument is shown unchanged, unlike the +91
        // number above.
        assertEquals("+445550100", ((EditText) view(R.id.enter_mobile)).getText().toString());
    }

    /**
     * Opens the message dialog and lays its list out 5000 px tall, so every row is bound and can
     * be reached through getChildAt.
     */
    private RecyclerView messageList() {
        view(R.id.message_add).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.messages_all_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    @Test
    public void predefinedMessagesFillTheMessageField() {
        RecyclerView list = messageList();
        assertEquals(Constants.mPredefinedMessages.length, list.getAdapter().getItemCount());
        // A fresh list holds exactly the built-in messages, and their rows hide the msgType
        // control.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.msgType).getVisibility());
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Constants.mPredefinedMessages[1], ((EditText) view(R.id.enter_message)).getText().toString());

        View dialog = messageList().getRootView();
        dialog.findViewById(R.id.createCustom).performClick();
        dialog.findViewById(R.id.okayClicked).performClick();
        ShadowLooper.idleMainLooper();
        // Creating a message with an empty text shows this snackbar inside the dialog.
        assertEquals("Enter your Message", find(dialog, android.support.design.R.id.snackbar_text).getText().toString());
        ((EditText) dialog.findViewById(R.id.custom_message)).setText("Our own offer");
        dialog.findViewById(R.id.okayClicked).performClick();
        list = dialog.findViewById(R.id.messages_all_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        // The custom message goes right after the built-ins: with six built-ins it sits at index
        // 6, and its stored type is 1.
        int last = Constants.mPredefinedMessages.length;
        assertEquals("Our own offer", find(list.getChildAt(last), R.id.predefined_message_text).getText().toString());
        assertEquals(Integer.valueOf(1), Utils.getMsgTypeData(activity).get(last));

        // Tapping msgType on the custom row removes it, leaving only the built-ins in both stored
        // lists.
        list.getChildAt(last).findViewById(R.id.msgType).performClick();
        assertEquals(Arrays.asList(Constants.mPredefinedMessages), Utils.getCustomMessagesData(activity).getmMessage());
        assertEquals(last, Utils.getMsgTypeData(activity).size());
    }

    @Test
    public void adCardsOpenTheStoreOrItsWebPage() {
        // Two ads parsed by Gson, with no image. The RecyclerView is attached to the container so
        // its cards get laid out.
        List<Ads> ads = Arrays.asList(new Gson().fromJson("[{\"link\":\"com.example.one\",\"name\":\"One\"},"
                + "{\"link\":\"com.example.two\",\"name\":\"Two\"}]", Ads[].class));
        RecyclerView cards = new RecyclerView(activity);
        cards.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(activity));
        cards.setAdapter(new AdsAdapter(activity, ads, cards));
        ((ViewGroup) activity.findViewById(R.id.fragment_container)).addView(cards);
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 5000);
        assertEquals("Two", find(cards.getChildAt(1), R.id.name).getText().toString());

        // With checkActivities on, startActivity fails for intents that no app resolves, so each
        // click's target must be registered first.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Page";
        String web = "http://play.google.com/store/apps/details?id=com.example.two";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With only the web URL resolvable, card two opens the Play web page.
        cards.getChildAt(1).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.one")), browser);
        cards.getChildAt(0).performClick();
        // Once the market link resolves, card one opens it instead, so the market link is
        // preferred whenever an app handles it.
        assertEquals("market://details?id=com.example.one", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
