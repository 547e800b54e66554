/*
 * Reads the reader's preferences into package-visible fields, using a default for each absent key.
 * Until loadSettings runs, the booleans are false, the numbers zero and the strings and sets null,
 * so it must be called before any field is read. Each call overwrites every field and builds a new
 * schedule set.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class ReaderSettings {

	boolean isGroup, isPrivate, isBluetooth, isSayName, isSayMessage,
	isHandsfreeOnly, isReadUnknowNumbers, isSchedule, isScreenOffOnly,isAfterCallSayMessages, isEnabled, isShowNotification;
	Set<TimeWindowSchedule> schedule;
	String language,demo;
	int repeatName = 0;
	int stopSayNameMin;
	float shakeSensitivity = 0;
	Set<String> contactNamesBlackList;
	Set<String> groupsNameBlackList;
	Set<String> allGroupsNames;


	public void loadSettings(SharedPreferences prefs) {

		isGroup = prefs.getBoolean("isGroup", true);
		isPrivate = prefs.getBoolean("isPrivate", true);
		isBluetooth = prefs.getBoolean("isBluetooth", false);
		isSayName = prefs.getBoolean("isSayName", true);
		isSayMessage = prefs.getBoolean("isSayMessage", true);
		isSchedule = prefs.getBoolean("isSchedule", false);
		isHandsfreeOnly = prefs.getBoolean("isHandsfreeOnly", false);
		isAfterCallSayMessages = prefs.getBoolean("isAfterCallSayMessages", true);
		isReadUnknowNumbers = prefs.getBoolean("isReadUnknowNumbers", false);
		isScreenOffOnly = prefs.getBoolean("isScreenOffOnly", false);
		isEnabled = prefs.getBoolean("isEnabled", true);
		isShowNotification = prefs.getBoolean("isShowNotification", false);

		shakeSensitivity=prefs.getFloat("ShakeSensitivity", 0);

		demo=prefs.getString("Demo", null);

		// "1.1" is what is returned when nothing is stored; TroubleshootingChecker.checkState
		// treats that exact string as no language chosen yet.
		language = prefs.getString("Language", "1.1");
		repeatName = prefs.getInt("RepeatName", 1);
		stopSayNameMin = prefs.getInt("StopSayName_min", 0);
		contactNamesBlackList = prefs.getStringSet("ContactNamesBlackList", new HashSet<String>());
		groupsNameBlackList = prefs.getStringSet("GroupsNameBlackList", new HashSet<String>());
		allGroupsNames = prefs.getStringSet("AllGroupsNames", new HashSet<String>());

		Set<String> set = prefs.getStringSet("ScheduleSet",
				new HashSet<String>());

		// count is pre-incremented, so the schedule strings are numbered 1, 2, 3 in the stored
		// set's iteration order; a HashSet does not fix that order, so a string may get another
		// number after a later load.
		int count = 0;
		schedule = new HashSet<TimeWindowSchedule>();
		for (String s : set) {
			schedule.add(new TimeWindowSchedule(s, ++count));
		}

	}
}
