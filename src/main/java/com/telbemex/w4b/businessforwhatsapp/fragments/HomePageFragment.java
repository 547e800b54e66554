/*
 * Main screen for sending a message to a phone number. The number is typed, spoken through
 * SpeechRecognizer, prefilled from the "mobile_no" argument, or chosen after loadCallLogs reads
 * unsaved numbers from the call log and opens page 4. The message is typed or arrives as a
 * PooledMessage with code 9001. sendWhatsAppMessage prefixes the country dial code, taken from the
 * SIM or the country picker without its "+", appends a history entry on a background thread and
 * opens a WhatsApp send link; sendSmsMessage hands the bare number and text to an SMS app.
 */
package com.telbemex.w4b.businessforwhatsapp.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbemex.w4b.businessforwhatsapp.MainActivity;
import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.logging.MessageListener;
import com.telbemex.w4b.businessforwhatsapp.logging.PooledMessage;
import com.telbemex.w4b.businessforwhatsapp.pojo.CallLog;
import com.telbemex.w4b.businessforwhatsapp.pojo.HistoryInfo;
import com.telbemex.w4b.businessforwhatsapp.pojo.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomePageFragment extends Fragment implements RecognitionListener, MessageListener {
    private static final String TAG = HomePageFragment.class.getSimpleName();
    EditText mobileInput;
    EditText messageInput;
    /**
     * Found by the same view id as speechButton, so both refer to one view; the speech callbacks
     * swap its image.
     */
    ImageView micIcon;
    private ImageView speechButton, callLogsButton, addMessageButton;
    private TextView sendMessageButton, sendSmsButton;
    TextView countryCodeText, countryNameText;
    /**
     * Shown when speech ends and hidden again on a result or an error.
     */
    RelativeLayout processInputLayout;
    private RelativeLayout countryPickerButton;
    AppCompatImageView flagImage;
    private Activity activity;

    private SpeechRecognizer speechRecognizer;
    private String pendingNumber;
    /**
     * Set in onCreate from the "mobile_no" argument and cleared in onCreateView after it has been
     * applied once, so a later view of the same fragment instance is not refilled.
     */
    private String prefilledNumber;
    private View rootView;
    private CountryPicker countryPicker;
    /**
     * Dial code without its plus sign. It stays empty until a SIM country is detected or a country
     * is picked; while empty, WhatsApp numbers go out with no country prefix.
     */
    private String countryDialCode = "";
    /**
     * Written by the history thread in sendWhatsAppMessage under the HomePageFragment class lock.
     */
    private List<HistoryInfo> historyItems;

    /**
     * Builds CallLog entries from a call-log cursor that the caller positions before the first row
     * and closes afterwards. Each row's type becomes a label and its date, read as milliseconds,
     * is formatted. Only rows with a null cached name are kept, in cursor order, which is newest
     * first from loadCallLogs. A non-empty result is saved with Utils.saveCallLogsData before page
     * 4 opens, the page CallLogDialogFragment marks as its own; otherwise a snackbar reports that
     * no history was found.
     */
    private void processCallLogs(Cursor cursor) {
        List<CallLog> callLogs = new ArrayList<>();
        while (cursor.moveToNext()) {

            String phNumber = cursor.getString(cursor.getColumnIndex("number"));
            String callerName = cursor.getString(cursor.getColumnIndex("name"));
            String callDate = cursor.getString(cursor.getColumnIndex("date"));
            int callType = Integer.parseInt(cursor.getString(cursor.getColumnIndex("type")));

            String texttype = "";

            // Any other type leaves the label empty.
            switch (callType) {
                case android.provider.CallLog.Calls.INCOMING_TYPE:
                    texttype = "INCOMING CALL";
                    break;
                case android.provider.CallLog.Calls.OUTGOING_TYPE:
                    texttype = "OUTGOING CALL";
                    break;
                case android.provider.CallLog.Calls.MISSED_TYPE:
                    texttype = "MISSED CALL";
                    break;
            }
            // only numbers that are not saved as contacts
            if (callerName == null) {
                // The "kk" pattern gives hours 1 to 24, so a call at midnight shows hour 24, not
                // 00.
                CallLog callLog = new CallLog(phNumber, callerName, new SimpleDateFormat("dd/MM/yyyy , kk:mm:ss ").format(new Date(Long.parseLong(callDate))), texttype);
                callLogs.add(callLog);
            }
        }
        if (callLogs.size() > 0) {
            Utils.saveCallLogsData(activity, callLogs);
            ((MainActivity) activity).openPage(4, null);
        } else {
            final Snackbar snackbar = Snackbar.make(rootView, "No call history found.", Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    /**
     * Shows a non-cancelable notice unless the "infoPopUpPref" flag is true. The positive button
     * just closes it, and the negative button sets the flag so later prefilled numbers skip it.
     * Because it is non-cancelable, it closes only through one of these two buttons.
     */
    private void showInfoPopup() {
        boolean hide = Utils.getBooleanParameter(activity, "infoPopUpPref");
        if (!hide) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.unsaved_info_popup_message)
                    .setPositiveButton(R.string.okay_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.setBooleanParameter(activity, "infoPopUpPref", true);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCancelable(false);
            alertDialog.setIcon(R.drawable.icon);
            alertDialog.setTitle("Important");
            alertDialog.show();
        }
    }

    /**
     * Must run after countryPicker is created. The listener copies the picked country into the
     * three views and into countryDialCode with its "+" stripped, then closes the picker; for
     * example "+44" shows as "( +44 )" and is stored as "44".
     */
    private void setupCountryPicker() {

        countryPicker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                countryNameText.setText(name);
                countryCodeText.setText("( " + dialCode + " )");
                countryDialCode = dialCode;
                countryDialCode = countryDialCode.replace("+", "");
                flagImage.setImageResource(flagDrawableResID);
                countryPicker.dismiss();
            }
        });

        // Runs after the listener is set. If no SIM country is found, countryDialCode stays empty
        // until the user picks a country.
        detectSimCountry();

    }

    /**
     * Fills the country views and countryDialCode from the SIM country, stripping the "+" the same
     * way as a manual pick. A null country leaves every value as it was.
     */
    private void detectSimCountry() {

        Country country = Country.getCountryFromSIM(activity);
        if (country != null) {
            flagImage.setImageResource(country.getFlag());
            countryCodeText.setText("( " + country.getDialCode() + " )");
            countryDialCode = country.getDialCode();
            countryDialCode = countryDialCode.replace("+", "");
            countryNameText.setText(country.getName());
        }
    }

    /**
     * Copies every country from Country.getAllCountries into a new ArrayList for the picker; must
     * run after countryPicker is created.
     */
    private void loadCountries() {
        ArrayList<Country> countries = new ArrayList<>();
        List<Country> list = Country.getAllCountries();
        for (Country temp : list) {
            countries.add(temp);
        }
        countryPicker.setCountriesList(countries);
    }

    /**
     * Hides the keyboard first, then asks MainActivity to show the message list with the value 5.
     */
    public void openPredefinedMessages() {
        Utils.hideSoftKeyboard(getActivity());
        ((MainActivity) activity).showMessageList(5);
    }

    @Override
    public void onMessage(final PooledMessage message) {
        // Only code 9001 is handled, replacing the message field with the pooled text; other codes
        // are ignored. Messages arrive only after the addListener call in onCreateView.
        switch (message.what) {
            case 9001: {
                messageInput.setText(message.text);
                break;
            }
        }
    }

    /**
     * Without RECORD_AUDIO it only asks for the permission, and nothing is started until the
     * method runs again with the permission granted. Up to five free-form hypotheses are
     * requested, though onResults uses just the first.
     */
    public void startSpeechRecognition() {
        Utils.hideSoftKeyboard(activity);
        if (activity.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            //Ask for permission
            Utils.requestRecordAudioPermission(activity);
        } else {
            // A new recognizer is created on every start, and the last one is destroyed. Results
            // come back through this fragment's RecognitionListener methods.
            if (speechRecognizer != null) speechRecognizer.destroy();
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            speechRecognizer.setRecognitionListener(this);
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "voice.recognition.test");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            speechRecognizer.startListening(intent);
        }
    }

    /**
     * Checks the trimmed number, then the trimmed message, and shows a snackbar for the first one
     * that is empty. The number goes out as typed, without countryDialCode. resolveActivity guards
     * against devices with no app for "smsto" links, and "sms_body" prefills the text.
     */
    public void sendSmsMessage() {
        Utils.hideSoftKeyboard(getActivity());
        String messageText = messageInput.getText().toString().trim();
        String phoneNo = mobileInput.getText().toString().trim();
        if (phoneNo.isEmpty()) {
            final Snackbar snackbar = Snackbar.make(rootView, getString(R.string.empty_mobile_number), Snackbar.LENGTH_SHORT);
            snackbar.show();
        } else if (messageText.isEmpty()) {
            final Snackbar snackbar = Snackbar.make(rootView, getString(R.string.empty_message_filed), Snackbar.LENGTH_SHORT);
            snackbar.show();
        } else {
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phoneNo, null));
            if (smsIntent.resolveActivity(activity.getPackageManager()) != null) {
                smsIntent.putExtra("sms_body", messageText);
                startActivity(smsIntent);
            } else {
                final Snackbar snackbar = Snackbar.make(rootView, getString(R.string.sms_service_unavailable), Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        }
    }

    /**
     * Validates before sending, in order: empty number, a number that is not all digits once
     * whitespace is removed, then an empty message, each with its own snackbar. For example "555
     * 0100" passes while "+1 555" fails on the "+". On success a background thread appends a
     * history entry and then opens the send link.
     */
    public void sendWhatsAppMessage() {
        Utils.hideSoftKeyboard(getActivity());
        final String messageText = messageInput.getText().toString().trim();
        // Example: dial code "1" and input "555 0100" give "15550100" here and "1 - 555 0100" on
        // the next line.
        final String phoneCompleteNumber = countryDialCode + mobileInput.getText().toString().trim().replaceAll("\\s+", "");
        final String simpleCompleteNumber = countryDialCode + " - " + mobileInput.getText().toString().trim();
        String phoneNo = mobileInput.getText().toString().trim();
        if (phoneNo.isEmpty()) {
            final Snackbar snackbar = Snackbar.make(rootView, getString(R.string.empty_mobile_number), Snackbar.LENGTH_SHORT);
            snackbar.show();
        } else if (!phoneNo.replaceAll("\\s+", "").matches("^[0-9]*$")) {
            final Snackbar snackbar = Snackbar.make(rootView, getString(R.string.invalid_mobile_number), Snackbar.LENGTH_SHORT);
            snackbar.show();
        } else if (messageText.isEmpty()) {
            final Snackbar snackbar = Snackbar.make(rootView, getString(R.string.empty_message_filed), Snackbar.LENGTH_SHORT);
            snackbar.show();
        } else {

            // The history read, append and save run inside a lock on HomePageFragment.class, so
            // two quick sends cannot both read the same list and drop one of the entries. The link
            // is opened only after the entry is saved.
            Thread addHistoryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (HomePageFragment.class) {
                    historyItems = Utils.getHistoryData(activity);
                    if (historyItems == null) {
                        historyItems = new ArrayList<>();
                    }
                    HistoryInfo historyInfo = new HistoryInfo();
                    // The spaced "dial - number" form is stored; HistoryFragment strips it back to
                    // digits when resending.
                    historyInfo.setMsgSentNumber(simpleCompleteNumber);
                    historyInfo.setMsgSentText(messageText);
                    historyInfo.setMsgSentDate(Utils.getCurrentDate());
                    historyItems.add(historyInfo);
                    Utils.saveHistoryData(activity, historyItems);
                    }
                    Intent sendMessage = new Intent(Intent.ACTION_VIEW);
                    sendMessage.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + phoneCompleteNumber
                            + "&text=" + Uri.encode(messageText)));
                    startActivity(sendMessage);
                }
            });
            addHistoryThread.start();
        }
    }

    /**
     * With READ_CALL_LOG granted, it queries every call sorted by date, newest first, and closes
     * the cursor in finally even when processing throws. Without the permission, it only requests
     * it with request code 1 and reads nothing this time.
     */
    public void loadCallLogs() {
        Cursor callLogCursor;
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
            callLogCursor = activity.getContentResolver()
                    .query(android.provider.CallLog.Calls.CONTENT_URI, null, null, null,
                            "date DESC");
            try {
                processCallLogs(callLogCursor);
            } finally {
                callLogCursor.close();
            }
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_CALL_LOG},
                    1);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get parameters
        if (getArguments() != null) {
            // The number is taken only when present; CallLogDialogFragment.openChat sends it under
            // this key.
            if (getArguments().getString("mobile_no") != null) {
                prefilledNumber = getArguments().getString("mobile_no");
            }
        }
    }

    /**
     * Registers this fragment for pooled messages, binds the views and click handlers, loads a
     * banner ad and marks navigation item 1. The country picker is created, filled and given its
     * listener before any prefilled number is applied.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        activity = getActivity();
        PooledMessage.addListener(this);
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        micIcon = rootView.findViewById(R.id.speech_number);
        mobileInput = rootView.findViewById(R.id.enter_mobile);
        messageInput = rootView.findViewById(R.id.enter_message);
        processInputLayout = rootView.findViewById(R.id.process_input_layout);

        speechButton = rootView.findViewById(R.id.speech_number);
        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeechRecognition();
            }
        });

        callLogsButton = rootView.findViewById(R.id.call_logs);
        callLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCallLogs();
            }
        });

        addMessageButton = rootView.findViewById(R.id.message_add);
        addMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPredefinedMessages();
            }
        });

        sendMessageButton = rootView.findViewById(R.id.sendMesage);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendWhatsAppMessage();
            }
        });

        sendSmsButton = rootView.findViewById(R.id.send_default_message);
        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSmsMessage();
            }
        });

        countryPickerButton = rootView.findViewById(R.id.country_picker_button1);
        countryPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryPicker.show(getFragmentManager(), "COUNTRY_PICKER");
            }
        });

        flagImage = rootView.findViewById(R.id.flag_image);
        countryCodeText = rootView.findViewById(R.id.country_code);
        countryNameText = rootView.findViewById(R.id.country_name);

        final AdView adView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        ((MainActivity) activity).updateNavigationIcons(1);

        // A new picker is made with each view; loadCountries and setupCountryPicker both need it,
        // so they follow.
        countryPicker = CountryPicker.newInstance("Select Country");
        loadCountries();
        setupCountryPicker();

        if (prefilledNumber != null && prefilledNumber.length() > 0) {
            // Only a leading "+91" is removed: "+911234567890" becomes "1234567890". Any other
            // prefix stays in the field, where sendWhatsAppMessage rejects a "+" as not a digit.
            if (prefilledNumber.startsWith("+91")) {
                prefilledNumber = prefilledNumber.substring(3, prefilledNumber.length());
            }
            mobileInput.setText(prefilledNumber);
            showInfoPopup();
            // Cleared so the number and popup are not applied again when the view is recreated.
            prefilledNumber = null;
        }
        return rootView;
    }

    /**
     * The mic turns active once the recognizer is ready; onEndOfSpeech, onError and onResults set
     * it back.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
        micIcon.setImageResource(R.drawable.mic_active);
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    /**
     * Shows the processing layout until onResults or onError hides it.
     */
    @Override
    public void onEndOfSpeech() {
        micIcon.setImageResource(R.drawable.mic);
        processInputLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(int error) {
        micIcon.setImageResource(R.drawable.mic);
        processInputLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResults(Bundle results) {
        Log.d(TAG, "onResults " + results);
        // Only the first hypothesis is used, written to the number field with the cursor placed at
        // its end. Spoken text can contain spaces or words, which sendWhatsAppMessage strips or
        // rejects.
        ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        mobileInput.setText("" + data.get(0));
        mobileInput.setSelection(mobileInput.getText().length());
        micIcon.setImageResource(R.drawable.mic);
        processInputLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }
}
