package com.telbemex.w4b.businessforwhatsapp.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.Activitys.MainActivity;

/**
 * Decides which troubleshooting page to show, if any, and drives the setup dialog and the main
 * enable switch from that result.
 */
public class TroubleshootingChecker {

    /**
     * Set to 1 once the user was sent to choose the default speech engine,
     * reset to 0 when the check is skipped.
     */
    public int errorState = 0;

    public AlertDialog dialog;
    public boolean showDialog = true;
    public TtsSetupDialog dialogHelper;
    boolean isFirstTime = true;
    private boolean showMessages = true;
    private Context context;
    private SharedPreferences prefs;
    private View rootView;
    int pageIndex = 0;
    /**
     * Shared by all instances. While it is true, checkState skips every check and reports page 2.
     */
    public static boolean isChecking = false;


    public TroubleshootingChecker(Context context , View rootView) {
        this.rootView = rootView;

        this.context = context;
        dialogHelper = new TtsSetupDialog(this.context);
        prefs = context.getSharedPreferences("file", Context.MODE_PRIVATE);

        //Boolean that will indicate that it is a first time user.
        isFirstTime = prefs.getBoolean("isFirstTimeTroubleshooting", true);
        //If it is first time - change it to false, because it will be true every time ;))
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is cleared as soon as it is read, so only the first instance ever created sees
        // isFirstTime true. That instance's checkState returns 1 without checking anything.
        editor.putBoolean("isFirstTimeTroubleshooting", false);
        editor.apply();
    }

    private void showProblemDialog() {
        // Suppresses the "all ok" toast. checkState returns 0 right after this, and 0 would
        // otherwise take the success path in goToPage.
        showMessages = false;
        // This runs on its own thread with a prepared Looper because it is reached from
        // checkState, which runPageCheck calls off the UI thread. loop() keeps the thread alive
        // while the dialog is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.there_is_a_problem);
                builder.setMessage(R.string.we_could_not);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TroubleshootingChecker.this.dialog.dismiss();
                    }

                });
                TroubleshootingChecker.this.dialog = builder.create();
                // Dismissing the dialog ends this thread's loop.
                TroubleshootingChecker.this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) { Looper.myLooper().quit(); }
                });
                TroubleshootingChecker.this.dialog.show();
                Looper.loop();
                Looper.myLooper().quit();
            }
        }).start();
    }

    private void showAppMayNotWork() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.the_app_may_not_work);
        builder.setMessage(R.string.we_found_that_your_device_may);
        builder.setPositiveButton(R.string.understood, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TroubleshootingChecker.this.dialog.dismiss();

            }

        });
        TroubleshootingChecker.this.dialog = builder.create();
        dialog.show();

    }


    /**
     * checkState can block on the engine lookup and dialogs, so it runs on a worker thread. The
     * result is acted on only while MainActivity is started.
     */
    public void runPageCheck() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int page = checkState();
                if (MainActivity.isStarted) {
                    Log.d("GoToPage", "GoToPage " + page);
                    goToPage(page);
                }
            }
        }).start();

    }

    public void goToPage(final int page) {
        // Pages 0 and 100 end the check. 0 means success, and 100 means the checks passed but no
        // default speech engine was found.
        if(page == 0||page == 100){
            if (dialogHelper != null) {
                dialogHelper.close(false);
            }
            //Wait for it to show. And One more time for the views to be ready.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // This busy-waits, so it must stay off the UI thread. The UI changes are
                    // posted back through rootView.
                    while(MainActivity.enableSwitch == null){
                        Log.d("Troubleshooting.GoToPag","MainActivity.menu_OnOff == null");
                        ReaderUtils.sleep(50);
                    }
                    ReaderUtils.sleep(250);
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            if(page == 100){
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("isAllCheckWentWell", false);
                                editor.apply();
                                showAppMayNotWork();
                            }else{
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("isAllCheckWentWell", true);
                                editor.apply();
                            }

                            //Change the displayed enableSwitch
                            if (showMessages) {
                                AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

                                // A music stream volume from 0 to 3 adds a low-volume warning and
                                // makes the toast long.
                                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 4) {
                                    ReaderUtils.showToast(context, context.getString(R.string.all_ok_) + "\n" + context.getString(R.string.low_volume), Toast.LENGTH_LONG);
                                } else {
                                    ReaderUtils.showToast(context, context.getString(R.string.all_ok_), Toast.LENGTH_SHORT);
                                }
                            }
                            // The switch mirrors the saved isEnabled preference only after a
                            // passing check. Every other page forces it off.
                            MainActivity.enableSwitch.setChecked(prefs.getBoolean("isEnabled", true));

                        }
                    });
                }
            }).start();
            return;
        }

        //Set the Success State to its none. In order the next test to be uninterpreted by the last success.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAllCheckWentWell", false);
        editor.apply();

        //Change the displayed enableSwitch

        new Thread(new Runnable() {
            @Override
            public void run() {
                while(MainActivity.enableSwitch == null){
                    Log.d("Troubleshooting.GoToPag","MainActivity.menu_OnOff == null 2");
                    ReaderUtils.sleep(50);
                }
                ReaderUtils.sleep(250);
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.enableSwitch.setChecked(false);
                    }
                });
            }
        }).start();

        // Any page other than 0 and 100 ends first-time mode for this instance.
        isFirstTime = false;
        if(dialogHelper != null){
            dialogHelper.close(false);
            // Blocks until the old dialog is gone before a new one replaces dialogHelper, so this
            // path must not run on the thread that closes the dialog.
            waitForDialog();
        }
        // Kept in a field because show reads it later on the UI thread.
        pageIndex = page;
        dialogHelper = new TtsSetupDialog(context);
        if (MainActivity.isStarted) {
            if (MainActivity.isStarted) {
                ((MainActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dialogHelper.show(pageIndex,TroubleshootingChecker.this);
                    }
                });
            }
        }
    }

    /**
     * Checks for every possible situation that may make the app not speak.
     * Every possible situation has a different error state that will help to solve the problem for every case.
     * Every error state will link the user to the relevant page in the troubleshooting dialog.
     *
     * @return the error state.
     */
    public int checkState() {
        // "1.1" means no language has been chosen. A language string containing "iw_IL" turns on
        // the Hebrew checks.
        String language = prefs.getString("Language", "1.1");
        boolean isHebrew = language.contains("iw_IL");
        // Result codes are 1 for the first-time run, 2 for no language or a check already running,
        // 3 for Hebrew voice data not ready, 4 for the Vocalizer plug-in missing, 5 for the
        // plug-in not being the default engine, 6 for notification access off, 8 for Vocalizer
        // being default while Hebrew is not selected, 100 for no default engine, and 0 for nothing
        // more to show.
        int errorState = 1;
        showMessages = true;
        //The preference "isAllCheckWentWell" indicate if the last error state was a successful error state.
        //True - all the checks were successful.
        //False - didn't do any checks yet or there were some errors already.
        boolean isErrorStateSuccessful = prefs.getBoolean("isAllCheckWentWell", false);
        // Passed on to the voice data check as 2 when the previous run passed and as 1 otherwise.
        int lastCheckState = isErrorStateSuccessful ? 2 : 1;

        if (!isFirstTime) {
            if (language.equals("1.1")) {
                //No language selected yet.
                this.errorState = 0;
                errorState = 2;
            } else if (!isChecking) {
                //Checks that the voice data is ready in case that the user selected Hebrew.
                if (isHebrew && showDialog && !VoiceDataManager.checkIfAllFilesReady(language, context, lastCheckState)) {
                    errorState = 3;
                }
                //Check if the Vocalizer TTS plug-in is installed (in case Hebrew is the selected language).
                else if (isHebrew && !ReaderUtils.isPackageInstalled("vocalizer_e.tts", context)) {
                    errorState = 4;
                } else {
                    String defaultTTS = ReaderUtils.getDefaultTtsEngine(context);
                    //check if the Vocalizer TTS plug-in is the default service, in case Hebrew is selected.
                    if ( !defaultTTS.contains("vocalizer_e") && isHebrew) {
                        // The field is 1 only after page 5 was returned once. A second "-1" then
                        // falls through to the notification checks instead of page 5.
                        if (defaultTTS.equals("-1") && this.errorState == 1) {
                            if (!ReaderUtils.isNotificationListenerEnabled(context)) {
                                errorState = 6;
                            } else {
                                if (NotificationService.bound) {
                                    errorState = 100;
                                } else {
                                    // Access is granted but the listener is not bound. The
                                    // component is toggled to force a rebind, and the problem
                                    // dialog is shown instead of a page.
                                    ReaderUtils.toggleNotificationService(context);
                                    showProblemDialog();
                                    errorState = 0;
                                }
                            }
                        } else {
                            // Remembered so that a later "-1" is not sent to page 5 again.
                            this.errorState = 1;
                            errorState = 5;
                        }
                    }
                    //Vocalizer is the default engine but Hebrew is not the selected language.
                    else if (!isHebrew && defaultTTS.contains("vocalizer_e")) {
                        errorState = 8;
                    }
                    // If everything is cool.
                    else {
                        //first check if the app have the notification permission.
                        if (!ReaderUtils.isNotificationListenerEnabled(context)) {
                            errorState = 6;
                        } else {
                            //Check if the app is connected to the notification service.
                            if (!NotificationService.bound) {
                                ReaderUtils.toggleNotificationService(context);
                                showProblemDialog();
                                errorState = 0;
                            } else {
                                //No default speech engine could be found.
                                if (defaultTTS.equals("-1")) {
                                    errorState = 100;
                                } else {
                                    errorState = 0;
                                }
                            }
                        }
                    }
                }
            }
            //A check is already running.
            else {
                this.errorState = 0;
                errorState = 2;
            }
        }
        //Once past the voice data check, skip it from now on.
        if (errorState > 3 || errorState == 0) showDialog = false;
        return errorState;
    }


    /**
     * Polls every 50 ms and blocks the calling thread until the dialog closes. Do not call it from
     * the thread that dismisses the dialog.
     */
    public void waitForDialog() {
        if (dialogHelper != null) {
            while (dialogHelper.isShowing()) {
                Log.d("Troubleshooting.Wait...", "mProdialog.isShowing()");
                ReaderUtils.sleep(50);
            }
        }
    }

}
