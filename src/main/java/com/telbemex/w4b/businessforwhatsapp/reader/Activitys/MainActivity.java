/*
 * Runs the main settings screen of the message reader. Each switch and seek bar is loaded from the
 * private SharedPreferences file "file". Each user change is written back with apply and then
 * passed on through WhatsappAnnouncer.applySettings(preferences), because apply updates the
 * in-memory values at once. A TroubleshootingChecker is created in initViews and run again from
 * onResume, from the language button and from restartCheck; skipNextReload keeps the resume that
 * follows restartCheck from starting a second check. A banner ad is loaded when the screen is
 * built, and an interstitial is shown before an on/off toggle takes effect when one is loaded.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Activitys;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.AppConstants;
import com.telbemex.w4b.businessforwhatsapp.reader.VoiceDataManager;
import com.telbemex.w4b.businessforwhatsapp.reader.TroubleshootingChecker;
import com.telbemex.w4b.businessforwhatsapp.reader.ReaderUtils;
import com.telbemex.w4b.businessforwhatsapp.reader.WhatsappAnnouncer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult; results that arrive with any other code
     * are ignored there.
     */
    public static final int PERMISSION_REQUEST_CODE = 156;
    /**
     * Public and static so other classes can tell whether this screen is between onStart and
     * onStop; it is set true in onStart and false in onStop.
     */
    public static boolean isStarted = false;
    /**
     * Action view of the menu_OnOff item, assigned in onCreateOptionsMenu; it stays null until the
     * menu is built, which is why onResume checks it for null.
     */
    public static SwitchCompat enableSwitch;
    /**
     * Assigned once in initViews and reused by the language button, restartCheck, onPause,
     * onResume and onDestroy; its errorState, showDialog and dialogHelper fields are read and
     * written directly from here.
     */
    protected TroubleshootingChecker checker;
    private SwitchCompat groupsSwitch;
    private SwitchCompat bluetoothSwitch;
    private SwitchCompat privateSwitch;
    private SwitchCompat namesSwitch;
    private SwitchCompat messageSwitch;
    private SwitchCompat handsfreeSwitch;
    /**
     * Dismissed in onStop and onDestroy when non-null; nothing in this class assigns it.
     */
    private Dialog dialog;
    private Button testButton;
    private Button bluetoothListButton;
    private Button languageButton;
    private Button scheduleButton;
    private Button advancedSettingButton;
    private Button groupsBlacklistButton;
    private Button contactsBlacklistButton;
    private SeekBar repeatSeekBar;
    private SeekBar volumeSeekBar;
    /**
     * Shared by every listener; each save pairs a put on preferencesEditor with apply before
     * WhatsappAnnouncer.applySettings reads this same object.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main1);
        // Created before initViews and setListeners because onResume and the menu switch listener
        // call isLoaded on it; its first load request is made in onResume.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // initViews must run first: setListeners attaches listeners to the view fields it assigns,
        // and a field left null would throw there.
        initViews();
        setListeners();
    }


    private void initViews() {
        // The container becomes visible only from onAdLoaded, so no empty banner area is shown
        // when loading fails.
        final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adView);
        AdView adView  = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.setVisibility(View.VISIBLE);
            }
        });
        preferences = getSharedPreferences("file",
                Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // The checker receives the groups switch view along with this activity; a page check is
        // started only later, by runPageCheck.
        checker = new TroubleshootingChecker(
                MainActivity.this,
                findViewById(R.id.SCdisableGroups));
        // Both flags are reset on each onCreate, so a recreated activity does not inherit a
        // checking state left in the static field.
        TroubleshootingChecker.isChecking = false;
        checker.showDialog = true;
        groupsSwitch = (SwitchCompat) findViewById(R.id.SCdisableGroups);
        bluetoothSwitch = (SwitchCompat) findViewById(R.id.SCdisableBluetooth);
        privateSwitch = (SwitchCompat) findViewById(R.id.SCdisablePrivate);
        namesSwitch = (SwitchCompat) findViewById(R.id.SCnames);
        handsfreeSwitch = (SwitchCompat) findViewById(R.id.SCheadphoneHandsfreeOnly);
        messageSwitch = (SwitchCompat) findViewById(R.id.SCmessage);
        contactsBlacklistButton = (Button) findViewById(R.id.Bcontacts_blacklist);
        groupsBlacklistButton = (Button) findViewById(R.id.Bgroups_blacklist);
        bluetoothListButton = (Button) findViewById(R.id.Bbluetooth_list);
        scheduleButton = (Button) findViewById(R.id.BSchedule);
        languageButton = (Button) findViewById(R.id.Blanguage);
        advancedSettingButton = (Button) findViewById(R.id.BadvancedSetting);
        repeatSeekBar = (SeekBar) findViewById(R.id.SBrepeat);
        volumeSeekBar = (SeekBar) findViewById(R.id.SBvolume);
        testButton = (Button) findViewById(R.id.Btest);

        // First-run defaults: the block runs while "isFirstTimeDemoCheck" is missing or true and
        // then stores false, so it runs once per preferences file. Keys not written here, such as
        // "isPrivate", rely on the getBoolean defaults used below.
        if(preferences.getBoolean("isFirstTimeDemoCheck", true)){
            preferencesEditor.putBoolean("isFirstTimeDemoCheck", false);
            preferencesEditor.putBoolean("isGroup", true);
            preferencesEditor.putBoolean("isAfterCallSayMessages", true);
            preferencesEditor.putBoolean("isReadUnknowNumbers", false);
            preferencesEditor.putBoolean("isShowNotification", false);
            preferencesEditor.apply();
        }
        // Called on every onCreate, so recreating the activity calls startAlarmReceiver again.
        ReaderUtils.startAlarmReceiver(this);

        // restore the switch states from the saved preferences
        groupsSwitch.setChecked(preferences.getBoolean("isGroup", true));
        privateSwitch.setChecked(preferences.getBoolean("isPrivate", true));
        bluetoothSwitch.setChecked(preferences.getBoolean("isBluetooth", false));
        namesSwitch.setChecked(preferences.getBoolean("isSayName", true));
        messageSwitch.setChecked(preferences.getBoolean("isSayMessage", true));
        handsfreeSwitch.setChecked(preferences.getBoolean("isHandsfreeOnly", false));
        final TextView repeatLvlLabel = (TextView) findViewById(R.id.TVrepeat);
        // "RepeatName" defaults to 1, the same floor the repeat seek bar enforces in its listener.
        repeatLvlLabel.setText(String.valueOf(preferences.getInt("RepeatName", 1)));
        repeatSeekBar.setProgress(preferences.getInt("RepeatName", 1));

        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentMusicVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int currentSystemVolume = manager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The bar starts at the lower of the music and system volumes; for example, music 9 and
        // system 5 give a progress and label of 5.
        int minVolume = Math.min(currentMusicVolume, currentSystemVolume);
        volumeSeekBar.setProgress(minVolume);
        // The range comes from the music stream only; onStopTrackingTouch applies the chosen value
        // to that stream.
        volumeSeekBar.setMax(maxVolume);
        final TextView levelVolLabel = (TextView) findViewById(R.id.TVlevel);
        levelVolLabel.setText(String.valueOf(minVolume));
    }

    private void setListeners() {
        advancedSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not guarded by canUseFeatures, unlike the scheduling and list buttons below.
                startActivity(new Intent().setClass(MainActivity.this, AdvancedSettingActivity.class));
            }
        });

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sent through LocalBroadcastManager with action AppConstants.testVoiceKey and a
                // "message" extra; only receivers registered with LocalBroadcastManager in this
                // process get it.
                Intent speakIntent = new Intent();
                speakIntent.setAction(AppConstants.testVoiceKey);
                speakIntent.putExtra("message", getString(R.string.test_));
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(speakIntent);
            }
        });

        handsfreeSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton resultView,
                                         boolean isChecked) {

                // The revert is limited to changes from a user press; programmatic setChecked
                // calls, which have isPressed false, fall through to the save branch. With
                // canUseFeatures returning true, the save branch is always taken.
                if (!canUseFeatures() && resultView.isPressed()) {
                    handsfreeSwitch.setChecked(!isChecked);
                } else {
                    if (isChecked)
                        ReaderUtils.showToast(MainActivity.this,
                                getString(R.string.working_with_handsfree_only), Toast.LENGTH_SHORT);
                    else
                        ReaderUtils.showToast(MainActivity.this,
                                getString(R.string.working_also_with_the_speaker), Toast.LENGTH_SHORT);
                    // Saved before applySettings so the announcer reads the new "isHandsfreeOnly"
                    // value from preferences.
                    preferencesEditor.putBoolean("isHandsfreeOnly", isChecked);
                    preferencesEditor.apply();
                    WhatsappAnnouncer.applySettings(preferences);
                }

            }
        });

        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike restartCheck, this path sets isChecking to true and re-enables showDialog
                // before clearing errorState and running the page check.
                TroubleshootingChecker.isChecking = true;
                checker.showDialog = true;
                checker.errorState = 0;
                checker.runPageCheck();
            }
        });

        volumeSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Field of the anonymous listener, fetched once when setListeners runs and
                    // reused on every release of the thumb.
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        //Setting the TextView based on the progress of the SeekBar
                        final TextView levelVolLabel = (TextView) findViewById(R.id.TVlevel);
                        // Runs for every progress change, including the programmatic one in
                        // onResume, so the label always matches the bar.
                        levelVolLabel.setText(String.valueOf(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The volume is applied only when the user releases the thumb, not at each
                        // step of the drag.
                        ReaderUtils.showToast(
                                MainActivity.this,
                                getString(R.string.speaking_volume_lvl) + "\n"
                                        + seekBar.getProgress(), Toast.LENGTH_SHORT);
                        // Flags of 0 ask AudioManager for no volume panel and no feedback sound.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                seekBar.getProgress(), 0);
                        int currentSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                        // The system stream is only raised, never lowered. For example, progress
                        // 10 with system 6 sets system to 10, while system 12 stays at 12.
                        if (currentSystemVolume < seekBar.getProgress()) {
                            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, seekBar.getProgress(), 0);
                        }
                    }
                });

        repeatSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Zero is not allowed: setProgress(1) re-enters this method with progress
                        // 1, and that second call updates the label. A drag to 0 therefore shows
                        // 1.
                        if (progress == 0) {
                            seekBar.setProgress(1);
                        } else{
                            //Setting the TextView based on the progress of the SeekBar
                            TextView repeatLvlLabel = (TextView) findViewById(R.id.TVrepeat);
                            repeatLvlLabel.setText(String.valueOf(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The repeat count is saved only on release, so intermediate drag values
                        // are never stored.
                        if (canUseFeatures()) {
                            ReaderUtils.showToast(MainActivity.this, getString(R.string.number_of_time_to_repate_) + "\n" + seekBar.getProgress(), Toast.LENGTH_SHORT);
                            //Setting the TextView based on the progress of the SeekBar
                            TextView repeatLvlLabel = (TextView) findViewById(R.id.TVrepeat);
                            repeatLvlLabel.setText(String.valueOf(seekBar.getProgress()));
                            preferencesEditor.putInt("RepeatName", seekBar.getProgress());
                            preferencesEditor.apply();
                            WhatsappAnnouncer.applySettings(preferences);
                        } else {
                            // When features are unavailable the bar falls back to 1, and nothing
                            // is saved.
                            seekBar.setProgress(1);
                        }
                    }
                });

        scheduleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scheduling and the three list screens below open only when canUseFeatures allows
                // it; otherwise the click does nothing, with no message.
                if (canUseFeatures())
                    startActivity(new Intent().setClass(MainActivity.this,
                            SchedulingActivity.class));
            }
        });

        bluetoothListButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canUseFeatures()) {
                    startActivity(new Intent().setClass(MainActivity.this,
                            BluetoothAllowListActivity.class));
                }
            }
        });

        groupsBlacklistButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canUseFeatures()) {
                    startActivity(new Intent().setClass(MainActivity.this,
                            GroupsActivity.class));
                }
            }
        });

        contactsBlacklistButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canUseFeatures()) {
                    startActivity(new Intent().setClass(MainActivity.this,
                            ContactsActivity.class));
                }
            }
        });

        groupsSwitch
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton resultView,
                                                 boolean isChecked) {
                        if (!canUseFeatures() && resultView.isPressed()) {
                            groupsSwitch.setChecked(!isChecked);
                        } else {
                            if (isChecked)
                                ReaderUtils.showToast(MainActivity.this,
                                        getString(R.string.messages_from_groups_activated),
                                        Toast.LENGTH_SHORT);
                            else
                                ReaderUtils.showToast(MainActivity.this,
                                        getString(R.string.messages_from_groups_deactivated),
                                        Toast.LENGTH_SHORT);
                            // Same save order as the other switches: put, apply, then
                            // applySettings so the announcer reads the updated preferences.
                            preferencesEditor.putBoolean("isGroup", isChecked);
                            preferencesEditor.apply();
                            WhatsappAnnouncer.applySettings(preferences);
                        }
                    }
                });

        bluetoothSwitch
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton resultView,
                                                 boolean isChecked) {
                        if (!canUseFeatures() && resultView.isPressed()) {
                            bluetoothSwitch.setChecked(!isChecked);
                        } else {
                            if (isChecked)
                                ReaderUtils.showToast(MainActivity.this,
                                        getString(R.string.blue_activite), Toast.LENGTH_SHORT);
                            else
                                ReaderUtils.showToast(MainActivity.this,
                                        getString(R.string.blue_deactivite), Toast.LENGTH_SHORT);
                            // "isBluetooth" defaults to false in initViews, while groups and
                            // private messages default to true.
                            preferencesEditor.putBoolean("isBluetooth", isChecked);
                            preferencesEditor.apply();
                            WhatsappAnnouncer.applySettings(preferences);
                        }
                    }
                });

        privateSwitch
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton resultView,
                                                 boolean isChecked) {
                        if (!canUseFeatures() && resultView.isPressed()) {
                            privateSwitch.setChecked(!isChecked);
                        } else {
                            if (isChecked)
                                ReaderUtils.showToast(MainActivity.this,
                                        getString(R.string.messages_from_pepole_activated),
                                        Toast.LENGTH_SHORT);
                            else
                                ReaderUtils.showToast(MainActivity.this,
                                        getString(R.string.messages_from_pepole_deactivated),
                                        Toast.LENGTH_SHORT);
                            preferencesEditor.putBoolean("isPrivate", isChecked);
                            preferencesEditor.apply();
                            WhatsappAnnouncer.applySettings(preferences);
                        }
                    }
                });

        namesSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton resultView,
                                         boolean isChecked) {
                if (!canUseFeatures() && resultView.isPressed()) {
                    namesSwitch.setChecked(!isChecked);
                } else {
                    // Only a user press is saved here. When onResume sets the switch to a
                    // different stored value, the listener still fires, but no toast is shown and
                    // nothing is written.
                    if (resultView.isPressed()) { // only react if the user pressed
                        // on it
                        if (isChecked)
                            ReaderUtils.showToast(MainActivity.this,
                                    getString(R.string.saying_names_activated), Toast.LENGTH_SHORT);
                        else
                            ReaderUtils.showToast(MainActivity.this,
                                    getString(R.string.saying_names_deactivated), Toast.LENGTH_SHORT);
                        preferencesEditor.putBoolean("isSayName", isChecked);
                        preferencesEditor.apply();
                        WhatsappAnnouncer.applySettings(preferences);
                    }
                }
            }
        });

        messageSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton resultView,
                                         boolean isChecked) {
                // Unlike namesSwitch, the save branch also runs for programmatic changes. When
                // onResume restores a different stored value, the toast is shown and that same
                // value is written back.
                if (!canUseFeatures() && resultView.isPressed()) {
                    messageSwitch.setChecked(!isChecked);
                } else {
                    if (isChecked)
                        ReaderUtils.showToast(MainActivity.this,
                                getString(R.string.saying_messages_activated), Toast.LENGTH_SHORT);
                    else
                        ReaderUtils.showToast(MainActivity.this,
                                getString(R.string.saying_messages_deactivated), Toast.LENGTH_SHORT);
                    preferencesEditor.putBoolean("isSayMessage", isChecked);
                    preferencesEditor.apply();
                    WhatsappAnnouncer.applySettings(preferences);
                }
            }
        });
    }

    /**
     * Single gate checked by every switch listener, the repeat seek bar and four of the buttons;
     * the shown body returns true, so each guarded action proceeds.
     */
    public boolean canUseFeatures() {
        return true;
    }


    void restartCheck() {
        // Set before the check runs: onActivityResult is delivered just before onResume, so the
        // resume that follows consumes this flag instead of starting a second check.
        skipNextReload = true;
        // Closes the current checker dialog without using the dialogHelper null check that onPause
        // has, then resets the state and runs the check again.
        checker.dialogHelper.close(false);
        TroubleshootingChecker.isChecking = false;
        checker.errorState = 0;
        checker.runPageCheck();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1, 3 and 5 only restart the check. Code 2 first reinitializes
        // text-to-speech so the new check runs against a fresh engine. Other codes do nothing.
        switch (requestCode) {
            case 1:
                restartCheck();
                break;
            case 2:
                WhatsappAnnouncer.reinitTts();
                restartCheck();
                break;
            case 3:
                restartCheck();
                break;
            case 5:
                restartCheck();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        Log.d("MainActivity", "onStart");
    }

    /**
     * Clears the started flag and dismisses any open dialogs.
     */
    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
        if(dialog!=null) {
            dialog.dismiss();
        }
        // These progress dialogs are static fields of other classes. Dismissing a dialog leaves
        // its reference in place, which is why onResume tests isShowing as well as null before it
        // blocks a check.
        if (ReaderUtils.speechProgressDialog != null) {
            ReaderUtils.speechProgressDialog.dismiss();
        }
        if (VoiceDataManager.progressDialog != null) {
            VoiceDataManager.progressDialog.dismiss();
        }
        Log.d("MainActivity", "onStop");

    }

    /**
     * Loaded in onResume whenever it is not loaded, and reloaded after each close in the on/off
     * listener, so a toggle can show a ready ad.
     */
    private InterstitialAd interstitialAd;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem menu_search = menu.findItem(R.id.menu_search);
        // The search item and its action view are both hidden, so this screen shows no search.
        menu_search.setVisible(false);
        SearchView getSearchItem = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        getSearchItem.setVisibility(View.GONE);


        MenuItem item = menu.findItem(R.id.menu_OnOff);
        enableSwitch = (SwitchCompat) item.getActionView();
        // A missing "isEnabled" key counts as enabled, the same default used in onResume.
        boolean isServiceEnable = preferences.getBoolean("isEnabled",true);
        enableSwitch.setChecked(isServiceEnable);
        if (isServiceEnable)
            enableSwitch.setText(R.string.on);
        else
            enableSwitch.setText(R.string.off);
        enableSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton resultView,
                                                 final boolean isChecked) {
                        // Only user presses act. The setChecked call in onResume may fire this
                        // listener, but it then shows no ad and saves nothing.
                        if (resultView.isPressed()) {
                            // When an interstitial is ready, the change is applied only after the
                            // ad closes, and the next ad request starts in the same callback.
                            // isChecked is final because the anonymous listener captures it.
                            if (interstitialAd.isLoaded()) {

                                interstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();
                                        AdRequest adRequest = new AdRequest.Builder().build();
                                        interstitialAd.loadAd(adRequest);


                                        applyEnabled(isChecked);
                                    }
                                });

                                interstitialAd.show();
                            } else {
                                // Without a loaded ad the change is applied immediately, so a
                                // failed ad load never blocks the toggle.
                                applyEnabled(isChecked);
                            }
                        }
                    }


                });
        return true;
    }

    /**
     * Updates the menu switch text, stores "isEnabled" and pushes the settings to the announcer,
     * in that order, so applySettings sees the new value.
     */
    private void applyEnabled(boolean isChecked) {
        if(isChecked) {
            ReaderUtils.showToast(MainActivity.this, getString(R.string.whatsapp_announcer_is_enabled), Toast.LENGTH_SHORT);
            enableSwitch.setText(R.string.on);
        }
        else {
            ReaderUtils.showToast(MainActivity.this, getString(R.string.whatsapp_announcer_is_disabled), Toast.LENGTH_SHORT);
            enableSwitch.setText(R.string.off);
        }
        preferencesEditor.putBoolean("isEnabled",isChecked);
        preferencesEditor.apply();
        WhatsappAnnouncer.applySettings(preferences);
    }



    /**
     * Set by restartCheck and cleared by the next qualifying onResume.
     */
    private boolean skipNextReload = false;

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MainActivity", "onPause");
        // Checker dialogs are dismissed and marked not showing. This keeps them from outliving
        // the window and lets the onResume condition run a new check.
        if(checker != null) {
            // The dialog references are kept after dismissal; onResume relies on isShowing, not
            // null, when it decides whether to run a new check.
            if(checker.dialog != null) checker.dialog.dismiss();
            if(checker.dialogHelper != null) {
                checker.dialogHelper.close(false);

            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // A request is made only when no ad is loaded, so an ad that is already loaded is kept
            // until the next toggle shows it.
            if (!interstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }

        }catch (Exception e){

        }
        if(volumeSeekBar!=null){
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Progress follows the current music volume, which may have changed while the screen
            // was away; the label follows through onProgressChanged.
            volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        }
        // These restore values that another screen may have changed. Each setChecked fires its
        // listener only when the state actually changes.
        if(enableSwitch!=null)
            enableSwitch.setChecked(preferences.getBoolean("isEnabled",true));
        if(messageSwitch!=null)
            messageSwitch.setChecked(preferences.getBoolean("isSayMessage",true));
        if(namesSwitch!=null)
            namesSwitch.setChecked(preferences.getBoolean("isSayName",true));
        if(checker!=null){
            // A page check runs only when no checker dialog and no speech or voice-data progress
            // dialog is showing. By operator precedence this means: either dialogHelper is null,
            // or neither its own dialog nor the holder's dialog is showing.
            if((checker.dialogHelper == null ||
                    (checker.dialogHelper.dialog==null||!checker.dialogHelper.dialog.isShowing()) &&
                            (checker.dialogHelper.languageDownloader == null ||
                                    checker.dialogHelper.languageDownloader.downloadTask == null ||
                                    checker.dialogHelper.languageDownloader.downloadTask.progressDialog == null ||
                                    !checker.dialogHelper.languageDownloader.downloadTask.progressDialog.isShowing()
                            )
            )&&!(ReaderUtils.speechProgressDialog!=null&&ReaderUtils.speechProgressDialog.isShowing())&&!(VoiceDataManager.progressDialog!=null&&VoiceDataManager.progressDialog.isShowing())) {
                // The flag is consumed once, so only the resume right after restartCheck is
                // skipped.
                if(skipNextReload) {
                    skipNextReload = false;
                } else {
                    // Same reset as restartCheck: isChecking and errorState are cleared before the
                    // check runs again.
                    TroubleshootingChecker.isChecking = false;
                    checker.errorState = 0;
                    checker.runPageCheck();
                }
            }
        }
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        // The field is dismissed only when it is non-null; the checker itself is read below
        // without a null check.
        if(dialog!=null) {
            dialog.dismiss();
        }
        // The task is told not to run a page check when its dialog is dismissed.
        if(checker.dialogHelper != null && checker.dialogHelper.languageDownloader !=  null && checker.dialogHelper.languageDownloader.downloadTask != null && checker.dialogHelper.languageDownloader.downloadTask.progressDialog != null) {
            checker.dialogHelper.languageDownloader.downloadTask.runPageCheckWhenDone = false;
            checker.dialogHelper.languageDownloader.downloadTask.progressDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Only grantResults[0] decides the outcome. An empty array counts as a denial, and
            // both outcomes show a long toast.
            case PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted.
                    ReaderUtils.showToast(MainActivity.this, getString(R.string.please_click_download_again_), Toast.LENGTH_LONG);
                } else {
                    ReaderUtils.showToast(MainActivity.this, getString(R.string.storge_no_permission_message), Toast.LENGTH_LONG);
                }
            }
        }
    }

}
