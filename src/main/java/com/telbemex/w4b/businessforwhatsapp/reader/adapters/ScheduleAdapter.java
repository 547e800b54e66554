/*
 * Binds time-window schedules to rows that show start and end times, an index, an on/off switch
 * and seven day check boxes. The list given to the constructor is kept in a static field that all
 * instances share. Each row's views are looked up once, when the row is inflated, and cached in a
 * holder stored as the view's tag. getView then copies one schedule's fields into those views.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.TimeWindowSchedule;

import java.util.List;

public class ScheduleAdapter extends ArrayAdapter<TimeWindowSchedule> {

    /**
     * Each construction replaces it. getView reads rows from here rather than from the superclass.
     */
    public static List<TimeWindowSchedule> schedules;
    private Context context;
    private LayoutInflater inflater;

    public ScheduleAdapter(Context context, List<TimeWindowSchedule> objects) {
        super(context, R.layout.schedule_layout, objects);
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        schedules = objects;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScheduleViewHolder holder = new ScheduleViewHolder();
        // A recycled row already carries its holder in the tag, so the view lookups happen only
        // when a row is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.schedule_layout, null);
            holder = new ScheduleViewHolder();
            holder.timingSwitch = (SwitchCompat) convertView.findViewById(R.id.SCtiming);
            holder.startTimeView = (TextView) convertView.findViewById(R.id.TVclockStart);
            holder.endTimeView = (TextView) convertView.findViewById(R.id.TVclockEnd);
            holder.idView = (TextView) convertView.findViewById(R.id.TVid);
            holder.dayCheck1 = (CheckBox) convertView.findViewById(R.id.CBday1);
            holder.dayCheck2 = (CheckBox) convertView.findViewById(R.id.CBday2);
            holder.dayCheck3 = (CheckBox) convertView.findViewById(R.id.CBday3);
            holder.dayCheck4 = (CheckBox) convertView.findViewById(R.id.CBday4);
            holder.dayCheck5 = (CheckBox) convertView.findViewById(R.id.CBday5);
            holder.dayCheck6 = (CheckBox) convertView.findViewById(R.id.CBday6);
            holder.dayCheck7 = (CheckBox) convertView.findViewById(R.id.CBday7);
            convertView.setTag(holder);
        } else
            holder = (ScheduleViewHolder) convertView.getTag();

        // A position outside the list leaves the row's views as they were.
        if (schedules != null && schedules.size() > position) {
            TimeWindowSchedule schedule = schedules.get(position);
            holder.startTimeView.setText(schedule.startTime);
            holder.endTimeView.setText(schedule.endTime);
            // The index is an int, so it is turned into text first. Passed straight to setText, it
            // would be read as a string resource id.
            holder.idView.setText(String.valueOf(schedule.index));
            holder.timingSwitch.setChecked(schedule.enabled);
            // Day numbers 1 to 7 each map to one box: days holding 1 and 3 check only boxes 1 and
            // 3, and numbers outside that range check none.
            holder.dayCheck1.setChecked(schedule.days.contains(1));
            holder.dayCheck2.setChecked(schedule.days.contains(2));
            holder.dayCheck3.setChecked(schedule.days.contains(3));
            holder.dayCheck4.setChecked(schedule.days.contains(4));
            holder.dayCheck5.setChecked(schedule.days.contains(5));
            holder.dayCheck6.setChecked(schedule.days.contains(6));
            holder.dayCheck7.setChecked(schedule.days.contains(7));
        }
        return convertView;
    }

    /**
     * Holds a row's views so they are found only once per inflated row.
     */
    private class ScheduleViewHolder {
        public TextView startTimeView;
        public TextView endTimeView;
        public TextView idView;
        public CheckBox dayCheck1;
        public CheckBox dayCheck2;
        public CheckBox dayCheck3;
        public CheckBox dayCheck4;
        public CheckBox dayCheck5;
        public CheckBox dayCheck6;
        public CheckBox dayCheck7;
        public SwitchCompat timingSwitch;
    }
}
