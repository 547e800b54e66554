/*
 * Shows the advanced reader settings: four switches and two seek bars. Each starts from a value in
 * the private "file" preferences, and each change is written back and then passed to
 * WhatsappAnnouncer.applySettings. onCreate sets up the layout and the interstitial ad, then calls
 * loadSettings before setListeners, so the start values are in place before any listener can react
 * to them. Turning notifications on also leads to a contacts-permission prompt. Leaving by back or
 * by the home arrow shows the interstitial first when one is loaded, and the static isActive flag
 * follows the start, resume, pause and stop calls.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Activitys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.ReaderUtils;
import com.telbemex.w4b.businessforwhatsapp.reader.WhatsappAnnouncer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdvancedSettingActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions, so the result of the contacts request can be told
     * apart from other permission requests.
     */
    private static final int contactsPermissionRequestCode = 222;
    /**
     * Static, so it is shared by every instance and can be read without a reference to the
     * activity; it is true from onStart until onPause, and false after onPause and onStop.
     */
    public static boolean isActive = false;
    /**
     * Kept so that onDestroy can dismiss the prompt if it is still open when the activity goes
     * away.
     */
    private AlertDialog contactsDialog;
    private SeekBar stopSpeechSeekBar;
    private TextView stopSpeechCounter;
    private SharedPreferences preferences;
    private SwitchCompat afterCallSwitch, readUnknownNumbersSwitch, screenOffOnlySwitch;
    /**
     * One editor is made in loadSettings and reused by every listener; each change is followed by
     * apply(), which writes it in the background.
     */
    private SharedPreferences.Editor preferencesEditor;
    private SeekBar stopSayNameSeekBar;
    private TextView stopSayNameCounter;
    private SwitchCompat notificationsSwitch;
    private Dialog dialog;
    /**
     * Created in onCreate, loaded in onResume and again after each close, and shown on back or
     * home once it is ready.
     */
    private InterstitialAd interstitialAd;

    /**
     * Shows the up arrow in the action bar; presses on it arrive in onOptionsItemSelected as
     * android.R.id.home.
     */
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }
    /**
     * Fills the screen from stored values. It runs before setListeners, so the setChecked and
     * setProgress calls here do not trigger the listeners that save and show toasts.
     */
    @SuppressLint("CommitPrefEdits")
    private void loadSettings() {
        setupActionBar();
        // The banner is added to this container at runtime, and the listener below makes the
        // container visible only after a banner has loaded.
        final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adView);
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainer.addView(mAdView);
        mAdView.loadAd(new AdRequest.Builder().build());
        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.setVisibility(View.VISIBLE);
            }
        });

        // Same preference file name, "file", that BluetoothAllowListActivity opens; private mode
        // keeps it to this app.
        preferences = getSharedPreferences("file", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        afterCallSwitch = (SwitchCompat) findViewById(R.id.SCafterCallSayMessages);
        readUnknownNumbersSwitch = (SwitchCompat) findViewById(R.id.SCreadUnknowNumbers);
        screenOffOnlySwitch = (SwitchCompat) findViewById(R.id.SCscreenOffOnly);
        stopSayNameSeekBar = (SeekBar) findViewById(R.id.SBstopSayName);
        stopSayNameCounter = (TextView) findViewById(R.id.TVcounter);
        notificationsSwitch = (SwitchCompat) findViewById(R.id.SCnotifications);
        stopSpeechSeekBar = (SeekBar) findViewById(R.id.SBstopSpeech);
        stopSpeechCounter = (TextView) findViewById(R.id.TVstopSpeechCounter);

        // Defaults when nothing is stored yet: reading after calls is on, while unknown numbers,
        // screen-off-only and notifications are off.
        afterCallSwitch.setChecked(preferences.getBoolean("isAfterCallSayMessages", true));
        readUnknownNumbersSwitch.setChecked(preferences.getBoolean("isReadUnknowNumbers", false));
        screenOffOnlySwitch.setChecked(preferences.getBoolean("isScreenOffOnly", false));
        notificationsSwitch.setChecked(preferences.getBoolean("isShowNotification", false));

        // The stop-say-name delay is kept as whole minutes; with nothing stored, the label reads
        // "0 " followed by the min string and the bar sits at 0.
        stopSayNameCounter.setText(preferences.getInt("StopSayName_min", 0) + " " + getString(R.string.min));
        stopSayNameSeekBar.setProgress(preferences.getInt("StopSayName_min", 0));

        // Sensitivity is stored as a float but the bar takes an int, so the value is cast: a
        // stored 7.0 shows as progress 7 with the label "7 " plus the sensitivity string.
        stopSpeechSeekBar.setProgress((int) preferences.getFloat("ShakeSensitivity", 0));
        stopSpeechCounter.setText(((int) preferences.getFloat("ShakeSensitivity", 0)) + " " + getString(R.string.sensitivity));
    }
    private void setListeners() {
        // onProgressChanged only updates the label while the thumb moves. The value is saved once,
        // in onStopTrackingTouch, so dragging from 2 to 9 writes 9 a single time rather than at
        // every step.
        stopSpeechSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                stopSpeechCounter.setText(progress + " " + getString(R.string.sensitivity));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isSettingsEnabled()) {
                    ReaderUtils.showToast(AdvancedSettingActivity.this, seekBar.getProgress() + " " + getString(R.string.sensitivity), Toast.LENGTH_SHORT);
                    stopSpeechCounter.setText(seekBar.getProgress() + " " + getString(R.string.sensitivity));
                    // Saved with putFloat to match the getFloat reads in loadSettings, since
                    // getFloat throws when the stored value under that key is not a float.
                    preferencesEditor.putFloat("ShakeSensitivity", seekBar.getProgress());
                    preferencesEditor.apply();
                    // Hands the edited preferences to WhatsappAnnouncer after apply(), so it reads
                    // the new value.
                    WhatsappAnnouncer.applySettings(preferences);
                } else {
                    // When settings are disabled, the bar snaps back to 0 and nothing is stored.
                    seekBar.setProgress(0);
                }
            }
        });
        // Same pattern as the sensitivity bar: the label follows the thumb, and the minutes are
        // stored on release.
        stopSayNameSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                stopSayNameCounter.setText(progress + " " + getString(R.string.min));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isSettingsEnabled()) {
                    ReaderUtils.showToast(AdvancedSettingActivity.this, getString(R.string.stop_saying_name_after_) + "\n" + seekBar.getProgress() + " " + getString(R.string.min), Toast.LENGTH_SHORT);
                    stopSayNameCounter.setText(seekBar.getProgress() + " " + getString(R.string.min));
                    // Stored with putInt, matching the getInt reads in loadSettings.
                    preferencesEditor.putInt("StopSayName_min", seekBar.getProgress());
                    preferencesEditor.apply();
                    WhatsappAnnouncer.applySettings(preferences);
                } else {
                    seekBar.setProgress(0);
                }
            }
        });

        // Pattern shared by all four switches. A tap while settings are disabled is undone by
        // setting the opposite state. Any other change shows a toast, stores the new state and
        // passes the preferences to WhatsappAnnouncer.
        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed limits the undo to changes made by touch; a change made from code
                // while settings are disabled goes on to the save branch.
                if (!isSettingsEnabled() && buttonView.isPressed()) {
                    notificationsSwitch.setChecked(!isChecked);
                } else {
                    if (isChecked)
                        ReaderUtils.showToast(AdvancedSettingActivity.this, getString(R.string.noti_taost), Toast.LENGTH_SHORT);
                    else
                        ReaderUtils.showToast(AdvancedSettingActivity.this, getString(R.string.noti_toast_negetive), Toast.LENGTH_SHORT);
                    preferencesEditor.putBoolean("isShowNotification", isChecked);
                    preferencesEditor.apply();
                    WhatsappAnnouncer.applySettings(preferences);
                    // Only turning notifications on leads toward the contacts prompt; turning them
                    // off asks for nothing.
                    if (isChecked)
                        requestContactsPermission();
                }
            }
        });

        afterCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isSettingsEnabled() && buttonView.isPressed()) {
                    afterCallSwitch.setChecked(!isChecked);
                } else {
                    if (isChecked)
                        ReaderUtils.showToast(AdvancedSettingActivity.this, getString(R.string.after_call_taost), Toast.LENGTH_SHORT);
                    else
                        ReaderUtils.showToast(AdvancedSettingActivity.this, getString(R.string.after_call_toast_negetive), Toast.LENGTH_SHORT);
                    preferencesEditor.putBoolean("isAfterCallSayMessages", isChecked);
                    preferencesEditor.apply();
                    WhatsappAnnouncer.applySettings(preferences);
                }
            }
        });

        readUnknownNumbersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isSettingsEnabled() && buttonView.isPressed()) {
                    readUnknownNumbersSwitch.setChecked(!isChecked);
                } else {
                    if (isChecked)
                        ReaderUtils.showToast(AdvancedSettingActivity.this, getString(R.string.phone_numbers_toast), Toast.LENGTH_SHORT);
                    else
                        ReaderUtils.showToast(AdvancedSettingActivity.this, getString(R.string.phone_numbers_toast_neg), Toast.LENGTH_SHORT);
                    preferencesEditor.putBoolean("isReadUnknowNumbers", isChecked);
                    preferencesEditor.apply();
                    WhatsappAnnouncer.applySettings(preferences);
                }
            }
        });

        screenOffOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isSettingsEnabled() && buttonView.isPressed()) {
                    screenOffOnlySwitch.setChecked(!isChecked);
                } else {
                    if (isChecked)
                        ReaderUtils.showToast(AdvancedSettingActivity.this, getString(R.string.screen_is_off_toast), Toast.LENGTH_SHORT);
                    else
                        ReaderUtils.showToast(AdvancedSettingActivity.this, getString(R.string.screen_is_off_toast_neg), Toast.LENGTH_SHORT);
                    preferencesEditor.putBoolean("isScreenOffOnly", isChecked);
                    preferencesEditor.apply();
                    WhatsappAnnouncer.applySettings(preferences);
                }
            }
        });


    }
    /**
     * Shows a yes/no prompt before the system permission request. Runtime permissions exist only
     * from API 23 (M); on older versions the permission comes with the install, so
     * nothing is asked. Nothing happens when the permission is already granted or the user picks
     * no.
     */
    private void requestContactsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // One listener serves both buttons. Only the positive button starts the system
                // permission request; the negative button matches no case, so the dialog simply
                // closes.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                ActivityCompat.requestPermissions(AdvancedSettingActivity.this,
                                        new String[]{Manifest.permission.READ_CONTACTS},
                                        contactsPermissionRequestCode);
                                break;
                        }
                    }
                };
                // Stored in contactsDialog so that onDestroy can close it.
                contactsDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.contacts_premission_for_noti)).setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener).show();
            }
        }
    }
    public boolean isSettingsEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * With a loaded interstitial, finishing waits until the ad closes, and the close handler
     * requests the next ad before it finishes. Without one, the activity finishes at once.
     */
    @Override
    public void onBackPressed() {
        if (interstitialAd.isLoaded()) {
            // The listener is set again on each back press, replacing any earlier one, so closing
            // the ad always leads to finish.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                    finish();
                }
            });
            interstitialAd.show();
        } else {
            finish();
        }
    }

    /**
     * The interstitial is created and given its unit id here, but its first load is requested in
     * onResume, which runs after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_setting);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        loadSettings();
        setListeners();
    }
    /**
     * Closes the permission prompt before the activity is destroyed, so it is not left tied to a
     * finished window.
     */
    @Override
    public void onDestroy() {
        if (contactsDialog != null) {
            contactsDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The up arrow takes the same ad-then-finish path as onBackPressed. The method returns true
     * for every item, so no selection is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { //Handle custom home button function
            if (interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();

                        AdRequest adRequest = new AdRequest.Builder().build();
                        interstitialAd.loadAd(adRequest);
                        finish();
                    }
                });
                interstitialAd.show();
            }else finish();
        }
        return true;
    }
    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }
    /**
     * Sets isActive and requests an interstitial if none is loaded, so one can be ready by the
     * time the user leaves. Any exception from the check or the load is caught and dropped, so
     * resuming goes on.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        try {
        if(!interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }catch (Exception e){}
    }
    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
    }
    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null) {
            dialog.dismiss();
        }
        isActive = false;
    }

}
