/*
 * Static helpers used across the app: hiding the soft keyboard, asking for the record-audio and
 * call-log runtime permissions, and keeping small state in SharedPreferences. Booleans go to the
 * preference file "sharedprefs". Custom messages, message types, history and call logs are turned
 * into JSON with Gson and stored as strings in the file "data", each under its own key. Each save
 * and its matching get must use the same file and key, and a save replaces the whole stored value.
 */
package com.telbemex.w4b.businessforwhatsapp.pojo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Utils {

    /**
     * Request code for the combined request in checkAndRequestPermissions; the activity's
     * permission-result callback receives it back, which tells this request apart from others.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    /**
     * Gets the input method service from the text field's context and acts only when an input
     * method is active; toggleSoftInput flips the keyboard state with HIDE_NOT_ALWAYS instead of
     * targeting this field's window.
     */
    public static void hideKeyBoardFragment(EditText editTxt){
        InputMethodManager imm = (InputMethodManager)editTxt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isActive()){
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Hides the keyboard attached to the window of the currently focused view; with no focused
     * view nothing happens.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );

        }
    }

    /**
     * Hides the keyboard for the given view's window with flags 0. Unlike the Activity overload it
     * does not check focus, so vi must be a non-null view.
     */
    public static void hideSoftKeyboard(Context context, View vi) {
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(vi.getWindowToken(), 0);
    }


	/**
	 * Returns true only when RECORD_AUDIO and READ_CALL_LOG are both granted. Otherwise it asks
	 * for just the missing ones in one request and returns false at once; the user's answer
	 * arrives later through the activity's permission-result callback with
	 * REQUEST_ID_MULTIPLE_PERMISSIONS.
	 */
	public static boolean checkAndRequestPermissions(Activity context) {
		int recordAudioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
		int readCallLogPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
		List<String> listPermissionsNeeded = new ArrayList<>();

		if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
		}
		if (readCallLogPermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_CALL_LOG);
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(context, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
		} else {
			return true;
		}
		return false;
	}

    public static void requestRecordAudioPermission(Activity context) {
        //check API version, do nothing if API version < 23!
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M){
            // Audio is checked through the activity itself and the call log through
            // ActivityCompat; both results are compared with PackageManager constants below.
            int results = context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
            int readCallLogPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);

            // Only one request can be pending, so a missing call-log permission joins the audio
            // request (code 37), and is asked on its own (code 0) only when audio is granted.
            if (results == PackageManager.PERMISSION_DENIED) {

                context.requestPermissions(readCallLogPermission != PackageManager.PERMISSION_GRANTED ? new String[]{Manifest.
                        permission.RECORD_AUDIO, Manifest.permission.READ_CALL_LOG} : new String[]{Manifest.permission.RECORD_AUDIO}, 37);

            } else if (readCallLogPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.READ_CALL_LOG},
                        0);
            }
        }
    }


    /**
     * Writes under key in the "sharedprefs" file; commit writes synchronously and its success
     * result is ignored.
     */
    public static void setBooleanParameter(Context context, String key, boolean value) {
        SharedPreferences mSharedPref;
        mSharedPref = context.getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Reads the same "sharedprefs" file as setBooleanParameter; a key never saved yields false.
     */
    public static boolean getBooleanParameter(Context context, String key) {
        SharedPreferences mSharedPref;
        mSharedPref = context.getSharedPreferences("sharedprefs", Context.MODE_PRIVATE);
        boolean value = mSharedPref.getBoolean(key, false);
        return value;
    }

    /**
     * Stores the whole object as one JSON string under "MyObject" in the "data" file, replacing
     * any earlier value.
     */
    public static void saveUserDefinedMessages(Context context,CustomMessagePojo customMessagePojo) {
        SharedPreferences sharedPref = null;
        sharedPref = context.getSharedPreferences(
                "data", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor;
        editor = sharedPref.edit();

        Gson gson = new Gson();
        String json = gson.toJson(customMessagePojo);

        editor.putString("MyObject", json);
        editor.commit();
    }

    public static CustomMessagePojo getCustomMessagesData(Activity activity) {
        SharedPreferences sharedPref = null;

        sharedPref = activity.getSharedPreferences(
                "data", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // A missing key gives an empty string, for which Gson returns null, so callers get null
        // until something has been saved.
        String json = sharedPref.getString("MyObject", "");
        CustomMessagePojo obj = gson.fromJson(json, CustomMessagePojo.class);
        return obj;
    }


    /**
     * Stores the list as a JSON array, such as [1,3], under "msgTypeData"; getMsgTypeData reads it
     * back.
     */
    public static void saveMessageType(Context context, List<Integer> messageTypes) {
        SharedPreferences sharedPref = null;
        sharedPref = context.getSharedPreferences(
                "data", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor;
        editor = sharedPref.edit();

        Gson gson = new Gson();
        String json = gson.toJson(messageTypes);

        editor.putString("msgTypeData", json);
        editor.commit();
    }

    public static List<Integer> getMsgTypeData(Context context) {
        SharedPreferences sharedPref = null;

        sharedPref = context.getSharedPreferences(
                "data", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString("msgTypeData", "");
        // The TypeToken carries the generic element type that erasure would drop, so Gson rebuilds
        // Integer elements. As with the other getters, a never-saved key returns null.
        Type type = new TypeToken<List<Integer>>(){}.getType();
        List<Integer> box = gson.fromJson(json, type);
        return box;
    }

    /**
     * Saves under the key "HistroryData", spelled exactly as getHistoryData reads it; changing the
     * spelling in only one place would leave stored data unreadable.
     */
    public static void saveHistoryData(Activity activity,List<HistoryInfo> history) {
        SharedPreferences sharedPref = null;
        sharedPref = activity.getSharedPreferences(
                "data", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor;
        editor = sharedPref.edit();

        Gson gson = new Gson();
        String json = gson.toJson(history);

        editor.putString("HistroryData", json);
        editor.commit();
    }
    public static List<HistoryInfo> getHistoryData(Activity activity) {
        SharedPreferences sharedPref = null;

        sharedPref = activity.getSharedPreferences(
                "data", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString("HistroryData", "");
        // Same pattern as getMsgTypeData: the TypeToken gives Gson the element type HistoryInfo,
        // and an empty stored value yields null.
        Type type = new TypeToken<List<HistoryInfo>>(){}.getType();
        List<HistoryInfo> box = gson.fromJson(json, type);
        return box;
    }

	/**
	 * Saves the call log list as JSON under "CallLogsData" in the "data" file, replacing the
	 * previous list.
	 */
	public static void saveCallLogsData(Activity activity,List<CallLog> callLogs) {
		SharedPreferences sharedPref = null;
		sharedPref = activity.getSharedPreferences(
				"data", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor;
		editor = sharedPref.edit();

		Gson gson = new Gson();
		String json = gson.toJson(callLogs);

		editor.putString("CallLogsData", json);
		editor.commit();
	}
	public static List<CallLog> getCallLogsData(Activity activity) {
		SharedPreferences sharedPref = null;

		sharedPref = activity.getSharedPreferences(
				"data", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		String json = sharedPref.getString("CallLogsData", "");
		// The element type CallLog comes from the TypeToken; returns null when nothing has been
		// saved.
		Type type = new TypeToken<List<CallLog>>(){}.getType();
		List<CallLog> box = gson.fromJson(json, type);
		return box;
	}

	/**
	 * Returns today's date in the default time zone and locale with pattern dd-MMM-yyyy: a
	 * two-digit day, an abbreviated month name and a four-digit year, joined by hyphens. It also
	 * prints the raw current time to standard output.
	 */
	public static String getCurrentDate() {
		Calendar c = Calendar.getInstance();
		System.out.println("Current time => " + c.getTime());

		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
		String formattedDate = df.format(c.getTime());
		return formattedDate;
	}

}
