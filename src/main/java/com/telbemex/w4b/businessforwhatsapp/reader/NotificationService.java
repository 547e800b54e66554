/*
 * Listens to posted and removed notifications, picks those from WhatsApp-family packages, parses
 * sender, group and text into a WhatsappMessage and hands it to the WhatsappAnnouncer held in
 * reader. Parsing and announcing are both submitted to mExecutor, so neither runs on the caller's
 * thread. onCreate must run first: it builds bluetoothHelper and reader, registers the
 * accelerometer so that a shake stops speech in progress, and registers a receiver that tracks
 * nearby and connected Bluetooth device addresses. onStartCommand turns previous, play, next and
 * open-WhatsApp intents into announcer calls or a chat launch.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.Activitys.AdvancedSettingActivity;
import com.telbemex.w4b.businessforwhatsapp.reader.concurrent.TaskExecutor;

import java.util.ArrayList;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService implements SensorEventListener {

  /**
   * Constants
   */
  public static final String EXTRA_KEY = "EXTRA_KEY_NAME-WNA";
  /**
   * True between onBind and onUnbind; being static, it reflects the last bind call of any instance
   * and can be read without one.
   */
  public static boolean bound;
  private static final String TAG = "NotificationService";
  /**
   * Time in milliseconds of the last accelerometer sample that was used; it starts at 0, so the
   * first event always passes the one-second check.
   */
  long lastSensorTime;
  BluetoothHelper bluetoothHelper;
  WhatsappAnnouncer reader;
  Context context;
  /**
   * TaskQueue to run all the tasks in background and One by One
   */
  TaskExecutor mExecutor = new TaskExecutor(1);
  /**
   * Addresses of Bluetooth devices seen by discovery or connected, kept free of duplicates by the
   * contains checks in mReceiver and dropped on disconnect.
   */
  public ArrayList<String> deviceList = new ArrayList<String>();

  private SensorManager mSensorManager;
  private float mAccelCurrent; // current acceleration including gravity
  private float mAccelLast; // last acceleration including gravity
  /**
   * Running shake score: each used sample multiplies it by 0.9 and adds the change in acceleration
   * magnitude, so it decays while the device is still.
   */
  private float shakelevel;

  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {


      // Any exception while handling a broadcast, such as a missing device extra, is printed and
      // the broadcast is ignored.
      try {


      String action = intent.getAction();
       if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
               if (!deviceList.contains(device.getAddress())) {
                   deviceList.add(device.getAddress());
               }
      }


      if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
              if (!deviceList.contains(device.getAddress())) {
                  deviceList.add(device.getAddress());
              }
      }

      if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
              // Removal is by address string; an address not in the list leaves the list
              // unchanged.
              deviceList.remove(device.getAddress());

      }
      } catch (Exception e) {
          e.printStackTrace();
      }

    }
  };

  /**
   * Returns the first phone number of the contact whose CONTACT_ID is contactId, the id that
   * lookupContactId gives. Returns null for no match, a null cursor or any query error. The
   * cursor is closed on every path.
   */
  private String findPhoneNumber(String contactId) {
    Cursor cursor = null;
    try {
      cursor = getContentResolver().query(
              Phone.CONTENT_URI,
              new String[]{Phone.NUMBER}, Phone.CONTACT_ID + "= ? ",
              new String[]{contactId},
              null);
      if (null == cursor) {
        return null;
      }
      int columnContactId = cursor.getColumnIndex(Phone.NUMBER);
      // The loop returns on its first row, so it acts as a single check; an empty cursor falls
      // through to the final null return after finally closes it.
      while (cursor.moveToNext()) {
        return cursor.getString(columnContactId);
      }
    } catch (Exception e) {

    }finally {
      if(cursor != null){ cursor.close(); }
    }
    return null;
  }

  /**
   * Cancels every notification this app has posted and empties the announcer's recentMessages, so
   * the two stay in step.
   */
  private void clearNotifications() {
    NotificationManager nm = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancelAll();
    reader.recentMessages.clear();
  }

  /**
   * Uses the current message's sender when one exists, else the name sent in EXTRA_KEY. No
   * contact found, or any error, ends in just opening WhatsApp.
   */
  private void openChat(Intent intent) {
    String contactId;
    try {
      if (reader.currentMessage == null)
        contactId = lookupContactId(intent.getStringExtra(NotificationService.EXTRA_KEY).trim());
      else
        contactId = lookupContactId(reader.currentMessage.sender.trim());

      if (contactId!= null && !contactId.isEmpty()) {
        String contactNumber = findPhoneNumber(contactId);

        if (contactNumber != null && !contactNumber.isEmpty()){
          // The smsto URI with the number, restricted to the com.whatsapp package, opens that
          // number's chat; FLAG_ACTIVITY_NEW_TASK is required because a service, not an activity,
          // starts it.
          Intent sendIntent =new Intent("android.intent.action.SENDTO", Uri.parse("smsto:"+ contactNumber));
          sendIntent .setPackage("com.whatsapp");
          sendIntent .putExtra("chat", true);
          sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(sendIntent );
          }
          else{
          launchWhatsApp();
        }
      } else {
        launchWhatsApp();
      }

    } catch (Exception e) {
      launchWhatsApp();
    }
  }

  /**
   * Runs on mExecutor for each posted notification. Non-WhatsApp packages are dropped. So are
   * notifications without extras or without android.summaryText, and those whose text cannot be
   * split into sender and message. Each remaining notification becomes one WhatsappMessage passed
   * to reader.enqueue.
   */
  private void handleNotification(StatusBarNotification sbn) {
    String pckage = sbn.getPackageName();

    // KEEP Adding Some extra Whatsapp Application Id()

    if (pckage.startsWith("com.whatsapp")|| pckage.equals("com.wama") || pckage.equals("com.gbwhatsapp") ||  pckage.equals("com.gbwhatsapp3")  || pckage.equals("com.yowhatsapp")  || pckage.equals("com.kwhatsapp")) {

      // Continues only when ReaderUtils reports this app's package installed and the notification
      // object exists.
      if(ReaderUtils.isPackageInstalled("com.telbemex.w4b.businessforwhatsapp", context) && sbn.getNotification()!=null) {
        Bundle extras = null;
        Object messageObject = null;
        String ticker = null;
        String sender = null ;
        String msg = null;

        if((extras = sbn.getNotification().extras) != null) {
          if (sbn.getNotification().extras.getString("android.summaryText") == null) {
            return;
          }
        } else {
          return;
        }

        ticker = sbn.getNotification().tickerText == null ? null : sbn.getNotification().tickerText.toString();
        messageObject = sbn.getNotification().extras.get("android.text");

        msg = messageObject == null ? null : messageObject.toString();
        String title = sbn.getNotification().extras.getString("android.title");

        // When the notification carries several lines, only the last entry is parsed; otherwise
        // the single android.text value is used.
        CharSequence[] lines = extras.getCharSequenceArray("android.textLines");
        WhatsappMessage message = new WhatsappMessage();
        message.ticker = ticker;
        if(lines != null) {
          String lastLine = lines[lines.length - 1].toString();
          try {
            // Title "WhatsApp" means each line names its own sender. A line such as "Ann @ Team:
            // see: 5pm" gives sender "Ann", group "Team" and message "see: 5pm". The split limit
            // of 2 keeps later colons inside the message.
            if (title.equals("WhatsApp")) {
              if (lastLine.contains("@")) {
                message.isGroup = true;
                String[] splits = lastLine.split(" @ ", 2);
                sender = splits[0].trim();
                splits = splits[1].split(": ", 2);
                message.groupName = splits[0];
                msg = splits[1];
              } else {
                message.isGroup = false;
                String[] splits = lastLine.split(": ", 2);
                sender = splits[0].trim();
                msg = splits[1].trim();
              }
            } else if (ticker.contains("@")) {
              // A ticker containing "@" marks a group chat named by the title. The line "Ann: hi"
              // gives sender "Ann" and message "hi". A null ticker throws here and the
              // notification is dropped.
              message.isGroup = true;
              message.groupName = title;
              int separatorIndex = lastLine.indexOf(":");
              msg = lastLine.substring(separatorIndex + 1).trim();
              sender = lastLine.substring(0, separatorIndex).trim();
            } else {
              message.isGroup = false;
              msg = lastLine;
              sender = title;
            }
          } catch (Exception e) {
            // A line without the expected " @ " or ": " separators leaves splits too short, the
            // index throws, and the notification is skipped.
            return;
          }
        } else {
          // Single-message notification: both android.text and the ticker are needed to classify
          // it.
          if (msg == null || ticker == null) {
            return;
          } else if (msg.contains(":") && ticker.contains("@")){
            message.isGroup = true;
            message.groupName = title;
            try {
              int separatorIndex = msg.indexOf(":");
              sender = msg.substring(0, separatorIndex).trim();
              msg = msg.substring(separatorIndex + 1).trim();
            } catch (Exception e) {
              return;
            }
          } else {
            // Direct chat: the whole text is the message and the title is the sender.
            message.isGroup = false;
            sender = title;
          }
        }
        message.text = msg;
        message.sender = sender;
        // postTime holds the notification's post time in milliseconds.
        message.postTime = sbn.getNotification().when;

        reader.enqueue(message);
      }
    } else {
      return;
    }
  }

  /**
   * Returns true when any running service reported by ActivityManager has this class's name; it
   * needs only a context, not an instance.
   */
  public static boolean isServiceRunning(Context context) {

    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (NotificationService.class.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the CONTACT_ID of the WhatsApp raw contact whose display name is rawTitle, or null.
   */
  private String lookupContactId(String rawTitle) {
    Cursor cursor = null;
    try {
      // The account type com.whatsapp limits the search to WhatsApp raw contacts, and the name
      // must match DISPLAY_NAME_PRIMARY exactly; with several matches the first row wins.
      cursor = getContentResolver()
            .query(
                    RawContacts.CONTENT_URI,
                    new String[]{RawContacts.CONTACT_ID},
                    RawContacts.ACCOUNT_TYPE + "= ? AND "
                            + RawContacts.DISPLAY_NAME_PRIMARY + "= ? ",
                    new String[]{"com.whatsapp", rawTitle}, null
            );
      if (null == cursor) {
        return null;
      }
      int columnContactId = cursor.getColumnIndex(RawContacts.CONTACT_ID);
      while (cursor.moveToNext()) {
        return cursor.getString(columnContactId);
      }
    } catch (Exception e) {

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

  /**
   * Starts WhatsApp's launcher activity in a new task; any exception is caught and nothing opens.
   */
  private void launchWhatsApp() {
    PackageManager whatsApp;
    try {
      whatsApp = getPackageManager();
      Intent whatsapp = whatsApp.getLaunchIntentForPackage("com.whatsapp");
      whatsapp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (whatsapp!= null) {
        startActivity(whatsapp);
      }
    } catch (Exception e) {

    }
  }

  /**
   * Queues reader.playMessage on mExecutor, the same executor that parses notifications, instead
   * of running it on the caller's thread.
   */
  public void dispatchMessage(WhatsappMessage message, boolean includeApp) {
    TaskExecutor.executeAsync(mExecutor, new Runnable() {
      public void run() {
        reader.playMessage(message, includeApp);
      }
    });
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  @Override
  public void onNotificationRemoved(final StatusBarNotification sbn) {
    Log.i("Msg", "Notification Removed");
    String pack = sbn.getPackageName();
    int id = sbn.getId();

    // Removing this app's notification with id AppConstants.notificationId, or any WhatsApp-family
    // notification, clears everything this app posted.
    if (id == AppConstants.notificationId) {
      clearNotifications();
    } else {
      if (pack != null &&  (pack.startsWith("com.whatsapp") || pack.equals("com.wama") || pack.equals("com.gbwhatsapp")  ||  pack.equals("com.gbwhatsapp3")  || pack.equals("com.yowhatsapp")  || pack.equals("com.kwhatsapp"))) {
        clearNotifications();
      }
    }
  }

  @Override
  public void onNotificationPosted(final StatusBarNotification sbn) {
    // Parsing is handed to mExecutor, so the listener callback returns at once.
    TaskExecutor.executeAsync(mExecutor, new Runnable() {
      public void run() {
        handleNotification(sbn);
      }
    });
  }
  /**
   * Estimates shaking from accelerometer samples and stops speech when the score passes 51 minus
   * the user's shake sensitivity. Example: at rest the magnitude is about 9.8, and a jump to 30
   * gives a delta of 20.2, which from a score of 0 makes shakelevel 20.2. With shakeSensitivity 40
   * the threshold is 51 - 40 = 11, so speech stops. With sensitivity 20 the threshold is 31, so it
   * does not.
   */
  public void onSensorChanged(SensorEvent se) {
    float x = se.values[0];
    float y = se.values[1];
    float z = se.values[2];


    // check at most once per second
    long thisTime = System.currentTimeMillis();

    // Samples within 1000 ms of the last used one are skipped completely, so neither the decay nor
    // the delta is applied to them.
    if ((thisTime - lastSensorTime) > 1000) {
      lastSensorTime = thisTime;

      mAccelLast = mAccelCurrent;
      mAccelCurrent = (float) Math.sqrt(x*x + y*y + z*z);
      float delta = mAccelCurrent - mAccelLast;
      shakelevel = shakelevel * 0.9f + delta;

      // Make this higher or lower according to how much
      // motion you want to detect
      if(WhatsappAnnouncer.settings != null) {
        if (shakelevel > 51.0f - WhatsappAnnouncer.settings.shakeSensitivity) {

          if(AdvancedSettingActivity.isActive){
            ReaderUtils.showToast(getApplicationContext(), context.getString(R.string.device_has_shaken_),Toast.LENGTH_LONG);
          }
          // Stops speech only while the shared TTS engine is speaking, and raises the shared flag
          // WhatsappAnnouncer.stopRequested.
          if(WhatsappAnnouncer.tts != null && WhatsappAnnouncer.tts.isSpeaking()) {
            WhatsappAnnouncer.tts.stop();
            WhatsappAnnouncer.stopRequested = true;
          }
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    bound = true;
    Log.d("onBind", "1.1" + bound);
    // Calls into bluetoothHelper, which exists only after onCreate has run.
    bluetoothHelper.onServiceBound();
    return super.onBind(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    bound = false;
    bluetoothHelper.onServiceUnbound();
    Log.d("onUnbind", "1.1" + bound);
    return super.onUnbind(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "onCreate");
    // bluetoothHelper must exist before the announcer is built, since it is passed in, and before onBind
    // calls into it.
    bluetoothHelper = new BluetoothHelper(this);
    context=getApplicationContext();


    /**
     * For shake sensor Initialzation
     */
    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    // Registers for accelerometer events at the normal rate; onDestroy unregisters this listener.
    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    shakelevel = 0.00f;
    // Both magnitudes start at standard gravity, 9.80665, so the first delta for a device at rest
    // is near zero rather than a jump from 0.
    mAccelCurrent = 9.80665f;
    mAccelLast = 9.80665f;

    reader = new WhatsappAnnouncer(context, bluetoothHelper,this);
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    registerReceiver(mReceiver, filter);
    // Starting discovery makes the system send ACTION_FOUND broadcasts, which fill deviceList.
    BluetoothAdapter.getDefaultAdapter().startDiscovery();
    ReaderUtils.startAlarmReceiver(this);
  }

  @Override
  public void onDestroy() {
    // Undoes the receiver and sensor registrations made in onCreate.
    unregisterReceiver(mReceiver);
    mSensorManager.unregisterListener(this);
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "onStartCommand");
    // A START_STICKY restart can deliver a null intent; that case, and intents without an action,
    // do nothing.
    if (intent != null && intent.getAction() != null) {
      if (intent.getAction().equals(AppConstants.prevAction)) {
        reader.showPrevious();
        Log.i(TAG, "Clicked Previous");
      } else  if (intent.getAction().equals(AppConstants.playAction)) {
        reader.replayCurrent();
        Log.i(TAG, "Clicked Play");
      } else if (intent.getAction().equals(AppConstants.nextAction)) {
        reader.showNext();
        Log.i(TAG, "Clicked Next");
      } else if (intent.getAction().equals(AppConstants.openWhatsAppAction)) {
        // A current message from a group opens WhatsApp directly. Otherwise the chat lookup
        // runs on a new thread, keeping the contacts queries off this one.
        if (reader.currentMessage != null && reader.currentMessage.isGroup) {
          launchWhatsApp();
        } else {
          new Thread(new Runnable() {
            public void run() {
              openChat(intent);
            }
          }).start();
        }
        // Runs at once on this thread, without waiting for the chat lookup thread.
        clearNotifications();
      }
    }
    // Asks the system to recreate the service after it is killed.
    return START_STICKY;
  }
}
