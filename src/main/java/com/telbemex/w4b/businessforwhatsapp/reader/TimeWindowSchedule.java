/*
 * Holds one time window: its on flag, its start and end as zero-padded "HH:mm" text, and the days
 * of the week it applies to. It can turn itself into a "$"-separated string and be rebuilt from
 * one. isActiveAt tests a Calendar against both the day list and the time range, including ranges
 * that wrap past midnight.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TimeWindowSchedule {
	public int index;//index
	public boolean enabled = true; //Windows Status
	public String startTime = "00:00";
	public String endTime = "23:55";
	/**
	 * Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday.
	 */
	public List<Integer> days;
	
	/**
	 * Starts enabled on all seven days, from the current minute to one hour later. Near midnight
	 * the end wraps, so 23:30 gives 23:30 to 00:30.
	 */
	public TimeWindowSchedule(int index){
		this.index = index;
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		startTime =  sdf.format(calendar.getTime());
		
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		endTime =  sdf.format(calendar.getTime());
		
		days = new ArrayList<Integer>();
		for(int i = 1; i< 8; i++){
			days.add(i);
		}
	}
	
	/**
	 * Parses the format that serialize writes. A string that does not split into exactly four
	 * parts keeps the defaults with no days, so isActiveAt then returns false.
	 */
	public TimeWindowSchedule(String dataStr, int index){		
		days = new ArrayList<Integer>();
		
		String[] data = dataStr.split("\\$");
		
		if(data.length == 4){
			enabled = data[0].equals("true");
			startTime = data[1];
			endTime = data[2];
			
			String[] dayArr = data[3].split("#");
			for(int i = 0; i< dayArr.length; i++){
				// The days part starts with "#", so "#1#7#" splits into "", "1" and "7", and the
				// empty first piece is skipped.
				if(!dayArr[i].isEmpty()) days.add(  Integer.valueOf(dayArr[i])  );
			}
		}
		
		this.index = index;
	}
	
	/**
	 * Produces text such as "true$09:00$17:00$#2#3#"; with no days the last part is a single "#".
	 */
	public String serialize(){
		String daysStr = "#";
		if(days != null){
			for(int j = 0; j < days.size(); j++){
				daysStr += String.valueOf(days.get(j)) + "#";
			}
		}
		
		return enabled + "$" + 
				startTime + "$" + 
				endTime + "$" + 
				daysStr;
	}
	
	/**
	 * String comparison works because both times are zero-padded. The day check uses the day of
	 * today, so for a Monday 23:00 to 07:00 window, 02:00 on Tuesday counts only if Tuesday is
	 * also listed. In that wrapped window 02:00 is before 23:00 but not after 07:00, so it is
	 * active; 12:00 is both, so it is not.
	 */
	public boolean isActiveAt(Calendar today){
		boolean result = enabled && days.contains(today.get(Calendar.DAY_OF_WEEK));
		
		if(result){			
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

			String todayStr =  sdf.format(today.getTime());					
			// Compare to minutes of the current day if start time is larger than end time, e.g. start time 23:00 and end time 7:00
			if (startTime.compareTo(endTime) <= 0) {
				result = !(todayStr.compareTo(startTime) < 0 || todayStr.compareTo(endTime) > 0);
			}
			else {
				result = !(todayStr.compareTo(startTime) < 0 && todayStr.compareTo(endTime) > 0);
			}
			
		}
		return result;
	}
}
