/*
 * Static helpers for the reader: time and folder-size arithmetic, a styled single toast, package,
 * Bluetooth, screen and notification-listener checks, length-based text chunking, opening system
 * screens, finding the default speech engine and a repeating service alarm. toast, tts, ttsReady
 * and speechProgressDialog are process-wide shared state, and getDefaultTtsEngine uses the last
 * three. Methods that call startActivityForResult cast the context to MainActivity, so they need
 * that activity, whose onActivityResult receives request codes 1, 3, 4 or 7.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.Activitys.MainActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressLint("NewApi")
public class ReaderUtils {
    private static String logTag = "Utility";

    /**
     * Last toast from showToast, kept so the next call can cancel it; at most one toast from this
     * class is on screen.
     */
    private static Toast toast;

    public static TextToSpeech tts;

    /**
     * Volatile because the TextToSpeech init callback writes it while getDefaultTtsEngine polls it
     * in a loop.
     */
    public static volatile boolean ttsReady = false;
    public static ProgressDialog speechProgressDialog;

    /**
     * Formats the current time to whole seconds and parses it back, which drops the milliseconds:
     * 10:15:30.742 becomes the millis of 10:15:30.000. Both steps use the default locale and time
     * zone; if parsing fails the result is 60001.
     */
    public static long getNowMillis() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-M-yyyy HH:mm:ss", Locale.getDefault());
        Date nowDate = new Date();

        long millis = 60001;
        try {
            String nowDateString = formatter.format(nowDate);

            Date parsedDate = formatter.parse(nowDateString);

            millis = parsedDate.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return millis;
    }

    /**
     * Sums the bytes of every file below dir, recursing into subfolders. Returns 0 when dir does
     * not exist or cannot be read.
     */
    public static long getFolderSize(File dir) {
        // A plain file passed as dir gives 0, because listFiles returns null for anything that is
        // not a directory.
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile())
                    size += file.length();
                else
                    size += getFolderSize(file);
            }
        }
        return size;
    }


    /**
     * Every Java platform must support UTF-8, so the "1.1" fallback is reached only if that
     * exception is thrown; malformed bytes decode to the replacement character instead of failing.
     */
    public static String bytesToUtf8(byte[] tempBuffer) {
        try {

            String text = new String(tempBuffer, "UTF-8");
            return text;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "1.1";

    }

    /**
     * The interrupt is only printed and the thread's interrupted flag stays cleared, so polling
     * loops built on this keep waiting.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void openPlayStore(Context context, String packageName) {
        try {

            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + packageName)));

        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + packageName)));
        }
    }

    /**
     * Cancels any previous toast, then styles the new one through its default view: the
     * android.R.id.message TextView gets white, bold, centred text and DP16 left and right
     * padding, with top and bottom padding kept.
     */
    public static void showToast(Context context, String text, final int length) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, length);

        final TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setGravity(Gravity.CENTER);

        textView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.DP16), textView.getPaddingTop(), context.getResources().getDimensionPixelSize(R.dimen.DP16), textView.getPaddingBottom());
        toast.getView().setBackgroundColor(Color.parseColor("#3F51B5"));
        toast.show();

    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested. The result is true when that task's top activity belongs
        // to this package, and false when no task is listed.
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);

        return(!taskInfo.isEmpty() && taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName()));
    }

    public static boolean isPackageInstalled(final String packageName, final Context context) {
        boolean isInstalled = false;
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return isInstalled;
    }

    /**
     * Returns true at the first bonded device whose MAC address is in devices, and false when
     * there is no adapter or no bonded device; devices must not be null, since contains is called
     * on it.
     */
    public static boolean isAnyBondedDeviceInSet(Set<String> devices) {
        boolean res = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter(); // Local Bluetooth adapter
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter
                    .getBondedDevices();
            if (pairedDevices != null) {

                // If there are paired devices
                if (pairedDevices.size() > 0) {
                    // Loop through paired devices
                    for (BluetoothDevice device : pairedDevices) {

                        if (device != null && device.getAddress() != null) {

                            if (devices.contains(device.getAddress())) {

                                res = true;
                                break;
                            }

                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Cuts str into chunks of maxLength characters; c matters only where it falls at a chunk
     * boundary or ends str, and there it is dropped. With maxLength 3, "abcdef" gives
     * ["abc","def"], "abc def" gives ["abc","def"], "ab cd" gives ["ab ","cd"], and an empty str
     * gives an empty array.
     */
    public static String[] splitByCharAndLength(String str, char c, int maxLength) {
        List<String> res = new ArrayList<String>();

        int count = 0;
        String line = "";

        for (int i = 0; i < str.length(); i++) {
            // Entered when the chunk already holds maxLength characters or i is the last index; a
            // full chunk makes the while loop append nothing, so it only ever adds the final
            // character of str, unless that character is c.
            if (!(count < maxLength && i + 1 < str.length())) {

                while (i < str.length()
                        && str.charAt(i) != c
                        && line.length() < maxLength) {
                    line += str.charAt(i);

                    i++;
                }

                // After a full chunk, i points at the first character not yet taken; stepping back
                // lets the loop's i++ land on it again so it opens the next chunk. When that
                // character is c, i is left as is and the increment skips it.
                if (line.length() == maxLength && i < str.length()
                        && str.charAt(i) != c) i--;

                res.add(line);

                line = new String();
                count = 0;

                continue;
            }

            line += str.charAt(i);
            count++;
        }

        return res.toArray(new String[res.size()]);
    }

    public static String getInstallerPackage(final Context context) {
        final String packageName = context.getPackageName();
        final PackageManager packageManager = context.getPackageManager();
        return  packageManager.getInstallerPackageName(packageName);
    }

    /**
     * The package lookup makes an absent package return false without launching anything;
     * otherwise the uninstall screen opens with request code 7, and true is returned before the
     * user decides.
     */
    public static boolean uninstallPackage(final Context context, final String packageName) {
        try {
            //Create a new package object
            ((MainActivity) context).startActivityForResult(new Intent(Intent.ACTION_DELETE,
                    Uri.fromParts("package", context.getPackageManager().getPackageInfo(packageName, 0).packageName, null)), 7);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the secure setting tts_enabled_plugins when it is set. Otherwise it creates a
     * TextToSpeech and asks for its default engine at once; if there is none, it blocks the
     * caller, polling every 100 ms until onInit fires, asks again and then rereads the setting.
     * Every exit after creation shuts the instance down, and the result is "-1" when no name is
     * found, which checkState tests for.
     */
    public static String getDefaultTtsEngine(final Context context) {
        Log.d("getDefalutTTSName", "START");

        final String ENGINE_KEY = "tts_enabled_plugins";

        String name = Settings.Secure.getString(context.getContentResolver(), ENGINE_KEY);
        if (name == null) {
            // Cleared before the new instance is built, so the wait below ends only on this
            // instance's onInit.
            ttsReady = false;
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    ttsReady = true;
                }
            });
            try {
                if (tts != null) {
                    name = tts.getDefaultEngine();
                    if (name != null) {
                        tts.shutdown();
                        return name;
                    }
                }
            } catch (Exception e) {
                // if not connected to a text-to-speech engine interface
            }
            // The progress dialog gets its own Looper thread so it can show while this thread
            // waits. It is shown only while MainActivity is started, and the thread loops only
            // until it is dismissed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Looper.prepare();
                        speechProgressDialog = new ProgressDialog(context);
                        speechProgressDialog.setTitle(context.getString(R.string.please_wait_));
                        speechProgressDialog.setMessage(context.getString(R.string.waiting_for_the_speech_engine_to_be_ready));
                        speechProgressDialog.setIndeterminate(true);
                        speechProgressDialog.setCancelable(false);
                        speechProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) { Looper.myLooper().quit(); }
                        });
                        if (MainActivity.isStarted) speechProgressDialog.show();

                        if (speechProgressDialog.isShowing()) Looper.loop();
                        Looper.myLooper().quit();
                    } catch (Exception e) {
                        if (speechProgressDialog != null) speechProgressDialog.dismiss();
                    }

                }
            }).start();
            // onInit sets the flag whatever status it receives, so a failed initialisation also
            // ends the wait; no timeout applies.
            while (!ttsReady) {
                Log.d("getDefalutTTSName", "!isTTSready");
                ReaderUtils.sleep(100);
            }

            Log.d("getDefalutTTSName", "END");
            if (ReaderUtils.speechProgressDialog != null && ReaderUtils.speechProgressDialog.isShowing())
                ReaderUtils.speechProgressDialog.dismiss();

            try {
                if (tts != null) {
                    name = tts.getDefaultEngine();
                    if (name != null) {
                        tts.shutdown();
                        return name;
                    }
                }
            } catch (Exception e) {
                // if not connected to a text-to-speech engine interface
            }
            if (tts != null) tts.shutdown();

            name = Settings.Secure.getString(context.getContentResolver(), ENGINE_KEY);

            if (name == null) name = "-1";

        }

        return name;
    }

    public static void openVocalizerInstall(final Context context) {
        File appVocalizer=new File(Environment.getExternalStorageDirectory().getPath()+File.separator+"VocalizerEx"+File.separator+"vocalizer_e.tts_1.0.2.3p.apk");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(appVocalizer), "application/vnd.android.package-archive");
        ((MainActivity) context).startActivityForResult(intent, 1);
    }

    /**
     * Toggles the listener component first, then opens the listener settings screen with request
     * code 3, the same code openNotificationListenerSettings uses.
     */
    public static void openNotificationSettings(final Context context) {
        toggleNotificationService(context);
        ((MainActivity) context).startActivityForResult(new Intent(
                "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 3);
    }

    /**
     * The setting holds the enabled listeners' component names in one string, and the check is a
     * substring test for this package's name; a null setting gives false.
     */
    public static boolean isNotificationListenerEnabled(final Context context) {
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (flat != null) {
            return flat.contains(pkgName);
        }

        return false;
    }

    /**
     * Disabling and then enabling leaves NotificationService enabled, and DONT_KILL_APP keeps the
     * process alive; checkState calls this when the listener is permitted but not bound.
     */
    public static void toggleNotificationService(final Context context) {
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context,
                        NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context,
                        NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void openNotificationListenerSettings(final Context context) {
        ((MainActivity) context).startActivityForResult(new Intent(
                "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 3);
    }

    public static void openSoundSettings(final Context context) {
        ((MainActivity) context).startActivityForResult(new Intent(
                Settings.ACTION_SOUND_SETTINGS), 4);
    }

    /**
     * Before API 20 the deprecated PowerManager check is used. From API 20 any display in a state
     * other than STATE_OFF counts, so a dozing display or an active second display also gives
     * true.
     */
    @SuppressLint("NewApi")
    public static boolean isScreenOn(final Context context) {
        boolean screenOn = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            //noinspection deprecation
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = pm.isScreenOn();
        } else {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
        }
        return screenOn;
    }

    /**
     * Returns the first installed package in array order, so the last entry is picked only when
     * none of the others is present; null means none is installed.
     */
    public static String findWhatsappPackage(final Context context) {

        String[] packs = {"com.kwhatsapp", "com.yowhatsapp", "com.gbwhatsapp3",
                "com.gbwhatsapp", "com.wama", "com.whatsapp"};
        for (String pack : packs) {
            if (ReaderUtils.isPackageInstalled(pack, context)) {
                return pack;
            }
        }
        return null;

    }

    /**
     * Starts NotificationService every 60 000 ms with RTC_WAKEUP; a trigger time of 0 is already
     * past, so the first start is due at once. The fixed request code 12345 with
     * FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so calling again replaces
     * the alarm instead of adding a second one.
     */
    @SuppressLint("NewApi")
    public static void startAlarmReceiver(final Context context) {
        Log.d(logTag, "startAlarmReceiver");
        {
            int interval = 1000 * 60 * 1;

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent serviceIntent = new Intent(context, NotificationService.class);

            PendingIntent pintent = PendingIntent.getService(context, 12345, serviceIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            manager.setRepeating(AlarmManager.RTC_WAKEUP, 0, interval, pintent);
        }
    }
}
