/*
 * Turns incoming chat notifications into speech and a custom status-bar notification. Each message
 * enters through enqueue, which has prepareMessage filter and rewrite it, drops repeats by post
 * time, and applies the gates in shouldAnnounce before it calls showNotification and playMessage.
 * Speech runs through speak, which picks the Bundle or HashMap TextToSpeech API and blocks until
 * the utterance ends or times out. The TextToSpeech engine, the settings, the context and the
 * ready and stop flags are static, so every instance shares them. The constructor registers a
 * local broadcast receiver for the toggle, replay, launch, test-voice and headset actions, then
 * loads the settings and starts the engine.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.Activitys.MainActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhatsappAnnouncer {
    private static final String LOG_TAG = "WhatsappHandler";


    /**
     * Static and overwritten by every constructor call; reinitTts builds the engine from it and
     * does nothing while it is null.
     */
    static Context appContext;
    /**
     * Replaced by every reinitTts call; the speak helpers always use whichever engine is current.
     */
    public static TextToSpeech tts;

    public static ReaderSettings settings = null;
    /**
     * Cleared when reinitTts starts and set in onInit whatever the status, so the retry loops in
     * the speak helpers stop waiting even when init failed.
     */
    static boolean ttsReady = false;
    /**
     * If this becomes true while playMessage runs, playback stops after the current utterance;
     * playMessage resets it at the start and at each place it checks it.
     */
    public static boolean stopRequested = false;
    Notification lastNotification;

    /**
     * All three are overwritten in the constructor with ReaderUtils.bytesToUtf8 results;
     * prepareMessage tests the text for them and then strips them out.
     */
    String placeholderOne = "1.1";
    String placeholderTwo = "1.1";
    String placeholderThree = "1.1";

    /**
     * The constructor resets this to the current time; playMessage compares elapsed time against
     * stopSayNameMin to decide whether to say the name again.
     */
    long lastSpokenTime = 60001;

    /**
     * Sender and text of the last message spoken without the again flag; playMessage skips a
     * message that matches both.
     */
    String lastSender = "1.1";
    private String lastText = "1.1";

    /**
     * Follows the headset profile state from broadcasts; it is one of the five signals that
     * satisfy the hands-free gate in shouldAnnounce.
     */
    public boolean bluetoothConnected = false;
	
	private NotificationService notificationService;
	private BluetoothHelper bluetoothHelper;

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, final Intent intent) {
            String action = intent.getAction();
            if(action == null) return;
            Log.d(LOG_TAG, action);
            // States other than CONNECTED and DISCONNECTED, such as connecting, leave the flag as
            // it is; any exception here is swallowed so the other actions are still handled.
            try{
                if(action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)){
                    int iConnectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    if (iConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        bluetoothConnected = true;
                    }
                    else if (iConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        bluetoothConnected = false;
                    }
                    Log.d("ACTION", "isBluetoothConnected = " + bluetoothConnected);
                }
            }catch (Exception e){}
            // Speech runs on a new thread because speak blocks until the utterance finishes, while
            // local broadcasts arrive on the main thread; speak is synchronized, so the test waits
            // behind any message being played.
            if(action.equals(AppConstants.testVoiceKey)){
                final String text = intent.getStringExtra("message");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        speak(text);
                    }
                }).start();

            }else if(action.startsWith("CLICK_ACTIVE_BUTTON")){
                Log.d(LOG_TAG, action);
                // The field is set to the opposite of the suffix, and its negation is written, so
                // an ON suffix stores true and an OFF suffix stores false; applySettings then
                // reloads from preferences, and the toast follows the field after that reload.
                if(action.endsWith(AppConstants.onSuffix)){
                    settings.isEnabled = false;
                }else if(action.endsWith(AppConstants.offSuffix)){
                    settings.isEnabled = true;
                }
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isEnabled", !settings.isEnabled);
                editor.apply();
                applySettings(preferences);
                if(settings.isEnabled == true){
					ReaderUtils.showToast(appContext, appContext.getString(R.string.whatsapp_announcer_is_enabled), Toast.LENGTH_SHORT);
                } else{
					ReaderUtils.showToast(appContext, appContext.getString(R.string.whatsapp_announcer_is_disabled), Toast.LENGTH_SHORT);
                }
            }else if(action.startsWith("READ_MESSAGE")){
                Log.d(LOG_TAG, action);
                // Same toggle scheme as the enable button, applied to the isSayMessage key.
                if(action.endsWith(AppConstants.onSuffix)){
                    settings.isSayMessage = false;
                }else if(action.endsWith(AppConstants.offSuffix)){
                    settings.isSayMessage = true;
                }
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isSayMessage", !settings.isSayMessage);
                editor.apply();
                applySettings(preferences);

                if(settings.isSayMessage == true){
					ReaderUtils.showToast(appContext, appContext.getString(R.string.saying_messages_activated), Toast.LENGTH_SHORT);
                }else{

					ReaderUtils.showToast(appContext, appContext.getString(R.string.saying_messages_deactivated), Toast.LENGTH_SHORT);
                }

            }else if(action.startsWith("READ_NAMES")){
                Log.d(LOG_TAG, action);
                // Same toggle scheme, applied to the isSayName key.
                if(action.endsWith(AppConstants.onSuffix)){
                    settings.isSayName = false;
                }else if(action.endsWith(AppConstants.offSuffix)){
                    settings.isSayName = true;
                }
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isSayName", !settings.isSayName);
                editor.apply();
                applySettings(preferences);

                if(settings.isSayName == true){
                    ReaderUtils.showToast(appContext, appContext.getString(R.string.saying_names_activated), Toast.LENGTH_SHORT);
                }else{

                    ReaderUtils.showToast(appContext, appContext.getString(R.string.saying_names_deactivated), Toast.LENGTH_SHORT);
                }
            }else if(action.equals("READ_LAST_MESSAGE")){
                // Stays null until a message has passed prepareMessage and the post-time check in
                // enqueue.
                if(lastMessage == null){
                    ReaderUtils.showToast(appContext, c.getString(R.string.no_message_to_play), Toast.LENGTH_SHORT);
                }else{
                    // The text is changed in place before the replay, so every replay adds one
                    // more trailing space and the text no longer equals the stored lastText.
                    lastMessage.text += " ";
                    notificationService.dispatchMessage(lastMessage, false);
                }

            }else if(action.equals("LOAD_APP")){
                Intent i = new Intent().setClass(appContext, MainActivity.class);
                // This flag is needed because the activity is started from a non-activity context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(i);
            }
        }
    };

	
	/**
	 * Set in enqueue before shouldAnnounce runs, so a message that was filtered out by the gates
	 * can still be replayed.
	 */
	private WhatsappMessage lastMessage = null;
	/**
	 * Grows only through non-forced showNotification calls; the positions in this list drive the
	 * counter text and the previous and next navigation.
	 */
	public ArrayList<WhatsappMessage> recentMessages = new ArrayList<WhatsappMessage>();
    public WhatsappMessage currentMessage = null;
	
	/**
	 * Shuts down the old engine first, then builds a new one whose init callback runs later; a
	 * caller that needs the engine must poll ttsReady. When the context or settings are null, tts
	 * keeps pointing at the engine that was shut down.
	 */
	public static synchronized void reinitTts() {
        ttsReady = false;
        if(tts != null)
            tts.shutdown();
        if (appContext != null && settings != null) {
            tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    ttsReady = true;
                    if(status != TextToSpeech.ERROR) {

                        if(settings.language.contains("")) {
                            tts.setLanguage(new Locale(""));
                        }
                        else {
                            tts.setLanguage(new Locale(settings.language));
                        }
                    }
                }
            });
        }
    }

	
    /**
     * Does nothing until the constructor has created settings; it reloads the shared settings
     * object in place.
     */
    public static synchronized void applySettings(SharedPreferences preferences) {
        if (settings != null) {
            settings.loadSettings(preferences);
        }
    }

    /**
     * Each received message is added here and the list is cleared only after the post-time check
     * passes, so messages that were filtered out or repeated stay in it.
     */
    List<WhatsappMessage> pendingMessages;
    /**
     * Post times of recently prepared messages; the trim runs before the add, so the list peaks at
     * 101 entries (101 entries, drop one to 100, add one to 101).
     */
    List<Long> recentIds;
	
    SharedPreferences preferences;
	
	private AudioManager audioManager;

    /**
     * Settings must exist before reinitTts, because reinitTts builds nothing when settings is
     * null.
     */
    public WhatsappAnnouncer(Context context, BluetoothHelper bt, NotificationService notService){
        placeholderOne = ReaderUtils.bytesToUtf8(new byte[]{});
        placeholderTwo = ReaderUtils.bytesToUtf8(new byte[]{});
        placeholderThree = ReaderUtils.bytesToUtf8(new byte[]{});
        appContext = context;
		this.notificationService = notService;
		this.bluetoothHelper = bt;
		
		audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		
		// Plain and suffixed forms are all registered because the receiver matches them with
		// startsWith and endsWith.
		IntentFilter theFilter = new IntentFilter("CLICK_ACTIVE_BUTTON");
        theFilter.addAction("READ_LAST_MESSAGE");
        theFilter.addAction("LOAD_APP");
        theFilter.addAction("READ_MESSAGE");
        theFilter.addAction("READ_NAMES");
        theFilter.addAction("READ_MESSAGE"+AppConstants.onSuffix);
        theFilter.addAction("READ_NAMES"+AppConstants.onSuffix);
        theFilter.addAction("CLICK_ACTIVE_BUTTON"+AppConstants.onSuffix);
        theFilter.addAction("READ_MESSAGE"+AppConstants.offSuffix);
        theFilter.addAction("READ_NAMES"+AppConstants.offSuffix);
        theFilter.addAction("CLICK_ACTIVE_BUTTON"+AppConstants.offSuffix);
        theFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        theFilter.addAction(AppConstants.testVoiceKey);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(actionReceiver, theFilter);

        pendingMessages = new ArrayList<WhatsappMessage>();
        recentIds = new ArrayList<Long>();

        lastSpokenTime = ReaderUtils.getNowMillis();

        preferences = appContext.getSharedPreferences("file", Context.MODE_PRIVATE);
        settings = new ReaderSettings();
        applySettings(preferences);
        reinitTts();
    }

    /**
     * Queues the text; on ERROR it rebuilds the engine, polls ttsReady every 50 ms for up to 60000
     * ms (1200 checks) and retries once without checking the result. It then blocks while the
     * engine reports speaking, for up to 120 s.
     */
    private void speakLegacy(String message, HashMap<String, String> streamParams) {
        if(TextToSpeech.ERROR == tts.speak(message, TextToSpeech.QUEUE_ADD, streamParams)) {
            Log.d("PlayTextOldDevices", "RersetTTS");
            reinitTts();
            int timeout = 60000;
            while (!ttsReady && timeout > 0) {
                Log.d("WhatsappHAndle", "(!isRersetTTSDONE)");
                ReaderUtils.sleep(50);
                timeout -= 50;
            }
            tts.speak(message, TextToSpeech.QUEUE_ADD, streamParams);
        }
        int timeout = 120000;

        while (tts.isSpeaking()&& timeout > 0) {
            ReaderUtils.sleep(50);
            timeout -= 50;
        }
        Log.d("PlayTextOldDevices", message);
    }

    /**
     * Moves every entry into a Bundle and empties the map as it goes, which is harmless because
     * intStreamParams returns a new map on each call; the retry and wait logic matches
     * speakLegacy.
     */
    @SuppressLint("NewApi")
    private void speakLollipop(String text,  HashMap<String, Integer> params) {
            Bundle bundle = new Bundle();

            Iterator<Map.Entry<String, Integer>> it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> entry = it.next();
                bundle.putInt(entry.getKey(), entry.getValue());
                it.remove();
            }

            // Empty utterance id
            if(TextToSpeech.ERROR == tts.speak(text, TextToSpeech.QUEUE_ADD, bundle, "")) {
                Log.d("PlayTextLollip", "RersetTTS");
                reinitTts();

                int timeout = 60000;
                while (!ttsReady && timeout > 0) {
                    ReaderUtils.sleep(50);
                    timeout -= 50;
                }
                tts.speak(text, TextToSpeech.QUEUE_ADD, bundle, "");
            }
            int timeout = 120000;

            while (tts.isSpeaking() && timeout > 0) {
                ReaderUtils.sleep(50);
                timeout -= 50;
            }
            Log.d("PlayTextLo", text);
    }

	/**
	 * A linear scan that matches on equal sender and text, using the values prepareMessage has
	 * already rewritten, such as the trailing space it adds to private senders.
	 */
	private boolean isDuplicate(WhatsappMessage launchedMessage) {
		for (WhatsappMessage message : recentMessages) {
			if (launchedMessage.sender.equals(message.sender) && launchedMessage.text.equals(message.text)) {
				return true;
			}
		}
		return false;
	}
	
    /**
     * Rewrites the message in place and returns the same object, or null when settings reject it.
     * Blacklists are checked against the raw sender before phone numbers become the anonymous
     * string. Group tickers have their first @ replaced by the group label, URLs become the link
     * label, and private senders get a trailing space.
     */
    private WhatsappMessage prepareMessage(WhatsappMessage message) {
        Context c = notificationService.getApplicationContext();
        if(message.isGroup) {
            if(!settings.isGroup) return null;

            if(settings.groupsNameBlackList.contains(message.groupName)) return null;
            if(settings.contactNamesBlackList.contains(message.sender)) return null;


            if (!settings.isReadUnknowNumbers) {
                // The platform phone-number regex is applied with replaceAll, so every number in
                // the sender and ticker is replaced, not only the first.
                message.sender = message.sender.replaceAll(Patterns.PHONE.pattern(), c.getString(R.string.anonymous));
                message.ticker = message.ticker.replaceAll(Patterns.PHONE.pattern(), c.getString(R.string.anonymous));
            }

            message.ticker = message.ticker.replaceFirst("@", c.getString(R.string.group)) + " ";
            message.text = message.text.replaceAll(Patterns.WEB_URL.pattern(), c.getString(R.string._link_));
            // When the text contains one of the marker strings, the literal English phrase Voice
            // message can be swapped for the localized resource, subject to a check on
            // settings.language.
            if(message.text.contains(placeholderThree) || message.text.contains(placeholderTwo)){
                message.text = message.text.replaceFirst("", "");
                if(settings.language.contains("")) {
                    message.text = message.text.replace("Voice message", c.getString(R.string.voice_message));
                }
            }
        } else {
            if(!settings.isPrivate) return null;
            if(settings.contactNamesBlackList.contains(message.sender)) return null;

            if (!settings.isReadUnknowNumbers) {
                message.sender = message.sender.replaceAll(Patterns.PHONE.pattern(), c.getString(R.string.anonymous));
                message.ticker = message.ticker.replaceAll(Patterns.PHONE.pattern(), c.getString(R.string.anonymous));
            }

            message.sender = message.sender + " ";

            message.text = message.text.replaceAll(Patterns.WEB_URL.pattern(), c.getString(R.string._link_));
            if(message.text.contains(placeholderTwo)  || message.text.contains(placeholderThree) ){
                message.text = message.text.replaceFirst("", "");
                if(settings.language.contains("")) {
                    message.text = message.text.replace("Voice message", c.getString(R.string.voice_message));
                }

            }

        }

		
        // Markers are stripped only after the voice-message swap, so that swap can still detect
        // them.
        message.text = message.text.replace(placeholderOne, "");
        message.text = message.text.replace(placeholderTwo, "");
        message.text = message.text.replace(placeholderThree, "");

        if(settings.language.contains("")) {
            message.text = normalizeText(message.text);
            message.sender = normalizeText(message.sender);
        }
		return message;
	}

    /**
     * Gates are checked in order and the first one that fails returns false; the Bluetooth
     * allow-list comes last because it may sleep 100 ms for each enabled entry.
     */
    private boolean shouldAnnounce() {
        Log.d("test", "2");
		if (!settings.isEnabled) {  
			return false;
		}
        Log.d("test", "3");
        if (settings.isScreenOffOnly && ReaderUtils.isScreenOn(appContext)) { 
			return false;
		}
        Log.d("test", "4");

        // Hands-free mode passes when any one of wired headset, SCO, A2DP, the broadcast flag or
        // the helper's headsetConnected flag is true.
        if (settings.isHandsfreeOnly) {
			if (
                    !audioManager.isWiredHeadsetOn() && 
					!audioManager.isBluetoothScoOn() &&
                    !audioManager.isBluetoothA2dpOn() &&
                    !bluetoothConnected &&
                    !bluetoothHelper.headsetConnected) { 
                return false;
			}
        }
        Log.d("test", "5");

        if (!(settings.isGroup || settings.isPrivate)) { 
			return false;
		}
        Log.d("test", "6");
        if (isQuietHours()) { 
			return false;
		}
        Log.d("test", "7");
        if (isSilentMode()) { 
            return false;
        }
        if(!isBluetoothDeviceAllowed())
            return false;
		return true;
	}

    private boolean isBluetoothDeviceAllowed(){
        if(!settings.isBluetooth)
            return true;
        Set<String> allowedDevices = preferences.getStringSet(AppConstants.bluetoothAllowListKey, null);
        if(allowedDevices == null || allowedDevices.isEmpty())
            return false;
        for(String entry : allowedDevices){
            String[] fields = entry.split("@a@");
            if(fields[2].equals("true")){
                int counter = 0;
                // The loop repeats only if the lookup throws, up to 10 attempts; a normal miss
                // sleeps 100 ms once and moves on to the next entry.
                while (true) {
                    counter++;
                    try {
                        if(notificationService.deviceList.contains(fields[0]))
                            return true;
                        ReaderUtils.sleep(100);
                        break;
                    } catch (Exception e) {
                        // Retry on failure, up to 10 attempts
                        if (counter >= 10)
                            break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Silent and vibrate modes count as silent; normal mode falls through to default, where a
     * system stream volume of zero also counts as silent.
     */
    private boolean isSilentMode(){
        AudioManager am = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
        int checkVolume;
        boolean isSilent = false;
        switch(am.getRingerMode()){
            case AudioManager.RINGER_MODE_SILENT:
                Log.i("MyApp","Silent mode");
                isSilent = true;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i("MyApp","Vibrate mode");
                isSilent = true;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Log.i("MyApp","Normal mode");
            default:
                checkVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
                isSilent = checkVolume == 0;

        }
        return isSilent;
    }
	
	/**
	 * True when any schedule window is active at the current local time; an empty schedule never
	 * blocks.
	 */
	private boolean isQuietHours() {
		final Calendar checkTime = Calendar.getInstance();

		for (final TimeWindowSchedule timeWindow : settings.schedule) {
			if (timeWindow.isActiveAt(checkTime)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The Bundle API takes the stream as an int, while the legacy API below takes it as a string;
	 * both route speech to the music stream.
	 */
	private HashMap<String, Integer> intStreamParams() {
		final HashMap<String, Integer> intStreamParams = new HashMap<String, Integer>();
		intStreamParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
		return intStreamParams;
	}

    private HashMap<String, String> stringStreamParams() {
        final HashMap<String, String> stringStreamParams = new HashMap<String, String>();
        stringStreamParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        return stringStreamParams;
    }
	
	/**
	 * Synchronized with playMessage, so a new message waits until the current one has finished
	 * speaking. A message is recorded by post time before the gates run, so a message that was
	 * blocked is not announced if it is posted again.
	 */
	public synchronized void enqueue(WhatsappMessage received) {
        pendingMessages.add(received);

        Log.d("test", "1");
        Log.d("test", "8");
        WhatsappMessage message = prepareMessage(received);
        if (message == null) {
            return;
        }
        // Don't announce messages we've announced in the past.
        if (recentIds.size() > 100) {
            recentIds.remove(0);
        }
        // If we've just seen this one, skip it.
        if (recentIds.contains(message.postTime)) {
            return;
        }
        // Remember it so it is not announced again
        recentIds.add(message.postTime);
        lastMessage = message;

        pendingMessages.clear();


        if (!shouldAnnounce()) {
            return;
        }
        showNotification(message, false);
        Log.d("test", "9");
        playMessage(message, false);
    }
		
	/**
	 * A forced call, used by previous and next, shows an existing entry without adding it; a
	 * non-forced call skips repeats and appends new messages. The counter is the 1-based index
	 * over the list size, for example 3/5 for the third of five.
	 */
	public void showNotification(WhatsappMessage message, boolean forced){
		if (!settings.isShowNotification) {
			return;
		}
		if (!forced && isDuplicate(message)) {
			return;
        }
		if (!forced)
		recentMessages.add(message);		
		
		currentMessage = message;

        RemoteViews remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.status_bar);
        Intent launchAppIntent = new Intent(appContext, NotificationService.class);
        launchAppIntent.setAction(AppConstants.openWhatsAppAction);
        launchAppIntent.putExtra("EXTRA_KEY_NAME-WNA", message.sender);
        // FLAG_UPDATE_CURRENT refreshes the sender extra on each call; the other intents share
        // request code 0 but stay distinct because their actions differ.
        PendingIntent pendingLaunchAppIntent = PendingIntent.getService(appContext, 0, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);



        Intent previousIntent = new Intent(appContext, NotificationService.class);
		previousIntent.setAction(AppConstants.prevAction);
		PendingIntent pendingPrevIntent = PendingIntent.getService(appContext, 0, previousIntent, 0);
        Intent playIntent = new Intent(appContext, NotificationService.class);
        playIntent.setAction(AppConstants.playAction);
        PendingIntent pendingplayIntent = PendingIntent.getService(appContext, 0, playIntent, 0);

        Intent nextIntent = new Intent(appContext, NotificationService.class);
        nextIntent.setAction(AppConstants.nextAction);
        PendingIntent pendingNextIntent = PendingIntent.getService(appContext, 0, nextIntent, 0);

        Intent stopIntent = new Intent(appContext, NotificationService.class);
        stopIntent.setAction(AppConstants.stopForegroundAction);


        remoteViews.setOnClickPendingIntent(R.id.status_bar_play, pendingplayIntent);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_next, pendingNextIntent);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_prev, pendingPrevIntent);

        String senderAndGroup = (message.isGroup ? message.sender + " " + appContext.getString(R.string.group) + message.groupName : message.sender);

        remoteViews.setTextViewText(R.id.status_sender, senderAndGroup);
        //Set Message
        remoteViews.setTextViewText(R.id.status_bar_message, message.text);
        String position = recentMessages.indexOf(message) + 1 + "/" + recentMessages.size();
        remoteViews.setTextViewText(R.id.status_counter, position);

        NotificationManager manager = (NotificationManager) appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);


        lastNotification = new Notification.Builder(appContext)
                // Set Icon
                .setSmallIcon(R.mipmap.ic_launcher)

                .setContentTitle(position)

                // Set RemoteViews into Notification
                .setContent(remoteViews)

                .setContentIntent(pendingLaunchAppIntent)

                .build();

        // Posting under the same fixed id replaces the previous notification instead of stacking a
        // new one.
        manager.notify(AppConstants.notificationId, lastNotification);
    }
	
	/**
	 * Chooses the Bundle API from Lollipop on and the HashMap API before it; either way the call
	 * blocks until speech ends or the timeouts expire.
	 */
	public synchronized void speak(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            speakLollipop(text, intStreamParams());
        } else {
            speakLegacy(text, stringStreamParams());
        }
    }

    /**
     * Characters outside letters, numbers, punctuation, currency, math symbols and whitespace,
     * such as emoji, become spaces. The matches come from the re-encoded copy but are replaced in
     * the original value, and each match replaces all of its occurrences.
     */
    String normalizeText(String value) {
        String specialChars = "[^\\p{L}\\p{N}\\p{P}\\p{Sc}\\p{Sm}\\s]";
        String converted = "";
        System.out.println("Original String:" + value);
        try {
            converted = new String(value.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            converted = "1.1";
        }
        Pattern regex = Pattern.compile(specialChars);
        Matcher matcher = regex.matcher(converted);

        while (matcher.find()) {
            value = value.replace(matcher.group(), " ");
        }
        return value;
    }

    /**
     * Parses hex digits two at a time and returns the first character, so 4142 gives A; an odd
     * trailing digit is ignored, and input shorter than two digits throws on charAt(0).
     */
    public char hexToChar(String hex){
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        for(int i = 0; i < hex.length()-1; i+=2){
            int output = Integer.parseInt(hex.substring(i, i + 2), 16);
            sb.append((char)output);
            temp.append(output);
        }
        System.out.println("Decimal : " + temp.toString());

        return sb.charAt(0);
    }
    /**
     * Moves one place back from currentMessage in recentMessages; nothing happens at the first
     * entry or before any notification. The call is forced, so the list is unchanged.
     */
    public void showPrevious(){
        if(currentMessage==null)
            return;
        final int prevPos = recentMessages.indexOf(currentMessage) - 1;
        if(prevPos>=0)
            showNotification(recentMessages.get(prevPos),true);
    }
    /**
     * Mirror of showPrevious: nothing happens at the last entry.
     */
    public void showNext(){
        if(currentMessage==null)
            return;
        final int nextPos = recentMessages.indexOf(currentMessage) + 1;
        if(nextPos<recentMessages.size())
            showNotification(recentMessages.get(nextPos),true);
    }
    public void replayCurrent(){
        notificationService.dispatchMessage(currentMessage,true);
    }

    /**
     * If a call is in progress and isAfterCallSayMessages is off, the message is dropped silently.
     * Otherwise it polls every 50 ms until the line is idle and adds 1 s when a call had been
     * active. A message with the same sender and text as the last one is skipped unless again is
     * set.
     */
    public synchronized void playMessage(WhatsappMessage message, final boolean again){
            stopRequested = false;
            if(new Locale(settings.language) != null) {
                tts.setLanguage(new Locale(settings.language));
            }

            boolean isPhoneBusy = false;
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            isPhoneBusy = tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
            if(settings.isAfterCallSayMessages || !isPhoneBusy) {
                while (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    ReaderUtils.sleep(50);
                }
                if (isPhoneBusy) {
                    ReaderUtils.sleep(1000);
                }
                String sender = message.sender;
                long now = ReaderUtils.getNowMillis();
                if(again || (!(sender.equals(lastSender) && message.text.equals(lastText)))) {
                    // The name is said again after stopSayNameMin minutes even for the same
                    // sender; for example, 5 gives a gap of 300000 ms. The timestamp is taken
                    // before speaking starts.
                    boolean sayName = !sender.equals(lastSender) || (now - lastSpokenTime) >= 1000 * 60 * settings.stopSayNameMin;
                    if (!again) {
                        lastSpokenTime = ReaderUtils.getNowMillis();
                        lastSender = message.sender;
                        lastText = message.text;
                    }
                    // The ticker, not the bare sender, is spoken repeatName times with 350 ms
                    // gaps, followed by a 500 ms pause when text follows.
                    if (sayName) {
                        if (!message.sender.isEmpty() && settings.isSayName) {
                            for (int i = 0; i < settings.repeatName; i++) {
                                if (i != 0) ReaderUtils.sleep( 350);
                                speak(message.ticker);
                            }
                            if (!message.text.isEmpty())
                                ReaderUtils.sleep(500);
                        }
                    }
                    if (stopRequested) {
                        stopRequested = false;
                        return;
                    }
                    if (!message.text.isEmpty() && settings.isSayMessage) {
                        String[] parts;
                        // Texts over 500 characters are split on spaces by
                        // ReaderUtils.splitByCharAndLength with a limit of 500, and each piece is
                        // spoken in turn so a stop request can act between pieces.
                        if(message.text.length()>500) {
                            parts = ReaderUtils.splitByCharAndLength(message.text,' ',500);
                        } else parts = new String[]{message.text};
                        Log.d("splitMessage", "1.1"+parts.length);

                        if (!stopRequested) {

                            for (String ss : parts) {
                                speak(ss);
                                if (stopRequested) {
                                    stopRequested = false;
                                    break;
                                }
                            }
                        } else {
                            stopRequested = false;
                        }
                    }
                    ReaderUtils.sleep(500);
                    stopRequested = false;
                }
            }
        }

    /**
     * Appends each char's hex value without padding, so values below 0x10 give a single digit, for
     * example a newline gives a, and the output cannot always be split back into pairs.
     */
    public String toHex(String arg) {
        char[] chars = arg.toCharArray();
        StringBuffer buffer = new StringBuffer();
        for (char anA : chars) {
            buffer.append(Integer.toHexString(anA));
        }
        return buffer.toString();
    }	
}
