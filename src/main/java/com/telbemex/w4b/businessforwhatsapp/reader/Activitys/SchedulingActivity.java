/*
 * Shows and edits a list of weekly time-window schedules that are kept as a string set in the
 * shared preferences file "file", with a banner ad and an interstitial ad around the list.
 * onCreate builds the interstitial, then setupViews loads the schedules on a background thread and
 * attaches the adapter on the UI thread. Each row handler finds its schedule by the id text in the
 * row's TVid view, changes it and calls saveSchedules. saveSchedules serializes the whole list,
 * refreshes the list view and the empty message, writes the set and passes the preferences to
 * WhatsappAnnouncer.applySettings.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Activitys;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.adapters.ScheduleAdapter;
import com.telbemex.w4b.businessforwhatsapp.reader.TimeWindowSchedule;
import com.telbemex.w4b.businessforwhatsapp.reader.WhatsappAnnouncer;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SchedulingActivity extends AppCompatActivity {

    SwitchCompat onOffSwitch;
    private List<TimeWindowSchedule> scheduleItems;
    private ListView listView;
    private ProgressBar progressBar;
    private FloatingActionButton addButton;
    private RelativeLayout emptyMessageLayout;
    private AlertDialog firstTimeDialog;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private ScheduleAdapter adapter;
    /**
     * Id counter used at load and on add; it is incremented before each use, so the first schedule
     * gets 1. Row handlers match these ids against the TVid text of the row.
     */
    int nextId = 0;
    private InterstitialAd interstitialAd;
    /**
     * Kept as a field so that both the time-set listener and onStop can dismiss the dialog.
     */
    TimePickerDialog timePickerDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduling);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // setupViews must run first because it assigns addButton and preferences, which
        // setupAddButton and showFirstTimeMessage read.
        setupViews();
        setupAddButton();
        showFirstTimeMessage();
    }

    private void showFirstTimeMessage(){
        // The flag defaults to true when absent and is written false before the dialog is built,
        // so the explanation appears at most once unless the preferences are cleared.
        boolean isFirstTime = preferences.getBoolean("isSchedulin_first_time_message",true);
        if (isFirstTime){
            preferencesEditor.putBoolean("isSchedulin_first_time_message",false).apply();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.short_explanation);
            alertDialogBuilder.setMessage(R.string.schedulin_first_time_message);
            alertDialogBuilder.setPositiveButton(R.string.understood, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // firstTimeDialog is assigned below before show(), so it is set by the time
                    // the button can be tapped.
                    firstTimeDialog.dismiss();
                }
            });
            firstTimeDialog = alertDialogBuilder.create();
            firstTimeDialog.show();
        }
    }

    private void setupViews() {
        setupActionBar();

        final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adView);
        final AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The ad container is made visible only when a banner actually loads.
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.setVisibility(View.VISIBLE);
            }
        });

        // This file holds the first-time flag and the "ScheduleSet" string set used by load and
        // save.
        preferences = getSharedPreferences("file", MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        listView = (ListView) findViewById(R.id.LVscheduilng);
        progressBar = (ProgressBar) findViewById(R.id.PBloadingScheduilng);
        addButton = (FloatingActionButton) findViewById(R.id.FABadd);
        emptyMessageLayout = (RelativeLayout) findViewById(R.id.RLemptyListViewMessage);

        // Load the stored schedules off the UI thread, then show them
        new Thread(new Runnable() {
            @Override
            public void run() {
                // scheduleItems is assigned on the worker thread, while the adapter is built on
                // the UI thread. adapter stays null until then.
                scheduleItems = loadSchedules();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter = new ScheduleAdapter(SchedulingActivity.this, scheduleItems);

                        // This shows the empty message only for the initial load; after that,
                        // saveSchedules toggles it.
                        if (scheduleItems.isEmpty()) {
                            emptyMessageLayout.setVisibility(View.VISIBLE);
                        }

                        listView.setAdapter(adapter);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }).start();
    }

    private void setupAddButton() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the stored schedules have loaded is ignored.
                if (adapter == null) return;
                // The new id is one past the last id handed out. For example, after loading three
                // schedules with ids 1 to 3, the first added schedule gets 4.
                nextId++;
                scheduleItems.add(new TimeWindowSchedule(nextId));
                // The adapter wraps this same list, so saving refreshes the view to show the new
                // row.
                saveSchedules();
            }
        });
    }

    // Action bar setup, only on API 11 and above
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    private List<TimeWindowSchedule> loadSchedules() {
        // A missing key yields null and therefore an empty list. Ids follow the set's iteration
        // order, so a schedule may get a different id on each load.
        Set<String> schedulesSerializedSet = preferences.getStringSet("ScheduleSet", null);
        List<TimeWindowSchedule> schedules = new ArrayList<>();
        if (schedulesSerializedSet != null) {
            for (String s : schedulesSerializedSet) {
                nextId++;
                Log.d("1.1","1.1"+nextId);
                schedules.add(new TimeWindowSchedule(s,nextId));
            }
        }
        return schedules;
    }

    protected void saveSchedules() {

    // Because this is a set, schedules whose serialized strings are identical are stored as one
    // entry.
    Set<String> set = new HashSet<String>();
        Log.d("UpdateScheduleSet","1.1"+scheduleItems.size());
        for (TimeWindowSchedule scheduleItem : scheduleItems) {
            Log.d("UpdateScheduleSet","1.1"+scheduleItem.index);
            set.add(scheduleItem.serialize());

    }
        if (scheduleItems.isEmpty()) {
        emptyMessageLayout.setVisibility(View.VISIBLE);
    } else {
        emptyMessageLayout.setVisibility(View.GONE);
    }
        // The adapter shares scheduleItems, so this redraws the rows after any change made by the
        // caller.
        adapter.notifyDataSetChanged();

        // The whole set is rewritten each time. apply() commits in the background, and then the
        // announcer is handed the same preferences.
        preferencesEditor.putStringSet("ScheduleSet", set).apply();
        WhatsappAnnouncer.applySettings(preferences);
}

    @Override
    public void onBackPressed() {

        // When an interstitial is ready, finishing waits until the ad is closed. A fresh ad is
        // requested at that point for the next time.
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
        } else {
            finish();
        }

    }

    public void onClickCheckBox(View v) {
        // The tapped view's grandparent is the list row, and its TVid text holds the schedule id.
        ViewGroup vg = (ViewGroup) v.getParent().getParent();
        TextView scheduleIdTextView = (TextView) vg.findViewById(R.id.TVid);

        String checkedBoxIdName = getResources().getResourceEntryName(v.getId());
        // The weekday is the last character of the checkbox's resource entry name, so an entry
        // name ending in "3" gives day 3. Only one digit is read.
        int checkedDayOfTheWeek = Integer.valueOf(checkedBoxIdName.substring(checkedBoxIdName.length() - 1));
        int clickedListItemId = Integer.valueOf(scheduleIdTextView.getText().toString());

        for (TimeWindowSchedule schedule : scheduleItems) {
            if (schedule.index != clickedListItemId) {
                continue;
            }

            // The checkbox state is set from the model rather than trusted. The cast to Integer
            // makes remove() delete the value and not the element at that position.
            if (schedule.days.contains(checkedDayOfTheWeek)) {
                ((CheckBox) v).setChecked(false);
                schedule.days.remove((Integer) checkedDayOfTheWeek);
            } else {
                ((CheckBox) v).setChecked(true);
                schedule.days.add(checkedDayOfTheWeek);
            }
            saveSchedules();
            break;
        }
    }

    public void onClickClock(final View v) {

        // This calendar supplies the dialog's initial hour and minute and is later reused to
        // format the chosen time.
        final Calendar calendar = Calendar.getInstance();
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                // Tapping "TVclockStart" edits the start time, and any other clock view edits the
                // end time.
                String idName = getResources().getResourceEntryName(v.getId());

                ViewGroup vg = (ViewGroup) v.getParent().getParent();
                TextView endText = (TextView) vg.findViewById(R.id.TVclockEnd);
                TextView startText = (TextView) vg.findViewById(R.id.TVclockStart);

                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                TextView scheduleIdTextView = (TextView) vg.findViewById(R.id.TVid);
                int clickedListItemId = Integer.valueOf(scheduleIdTextView.getText().toString());

                for (TimeWindowSchedule schedule : scheduleItems) {
                    if (schedule.index == clickedListItemId) {
                        if (idName.equals("TVclockStart")) {
                            // The time is formatted as 24-hour "HH:mm", so 9:05 becomes "09:05".
                            schedule.startTime = new SimpleDateFormat("HH:mm", Locale.getDefault())
                                    .format(calendar.getTime());
                            startText.setText(schedule.startTime);
                        } else {
                            schedule.endTime = new SimpleDateFormat("HH:mm", Locale.getDefault())
                                    .format(calendar.getTime());
                            endText.setText(schedule.endTime);
                        }
                        saveSchedules();
                        timePickerDialog.dismiss();
                    }
                }
                timePickerDialog.dismiss();
            }
        };


        String clockIdName = getResources().getResourceEntryName(v.getId());
        // The last argument selects the 24-hour picker, which matches the "HH:mm" format stored.
        timePickerDialog = new TimePickerDialog(this, timeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        if (clockIdName.equals("TVclockStart")) {
            timePickerDialog.setTitle(getString(R.string.start));
        } else {
            timePickerDialog.setTitle(getString(R.string.end));
        }
        timePickerDialog.setOnCancelListener(null);
        timePickerDialog.show();
    }

    public void onClickDelete(View v) {
        ViewGroup vg = (ViewGroup) v.getParent().getParent();
        TextView scheduleIdTextView = (TextView) vg.findViewById(R.id.TVid);
        int clickedListItemId = Integer.valueOf(scheduleIdTextView.getText().toString());
        TimeWindowSchedule scheduleItem = null;
        for (TimeWindowSchedule item : scheduleItems) {
            if (item.index == clickedListItemId) {
                scheduleItem = item;
                break;
            }
        }
        // If no schedule has the row's id, nothing is removed or saved.
        if (scheduleItem != null) {
            scheduleItems.remove(scheduleItem);
            saveSchedules();
        }
    }

    public void onClickSwitcher(View v) {
        ViewGroup vg = (ViewGroup) v.getParent().getParent();
        TextView scheduleIdTextView = (TextView) vg.findViewById(R.id.TVid);
        int clickedListItemId = Integer.valueOf(scheduleIdTextView.getText().toString());

        for (TimeWindowSchedule item : scheduleItems) {
            if (item.index == clickedListItemId) {
                // The switch is set from the toggled model value so that the view and the stored
                // schedule agree.
                item.enabled = !item.enabled;
                ((SwitchCompat) v).setChecked(item.enabled);
                saveSchedules();
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This hides the first item of the shared main menu on this screen.
        menu.getItem(0).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The search and on/off actions from the shared menu are hidden here, both as menu items
        // and as action views.
        menu.findItem(R.id.menu_search).setVisible(false);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setVisibility(View.GONE);
        onOffSwitch = (SwitchCompat) menu.findItem(R.id.menu_OnOff).getActionView();
        onOffSwitch.setVisibility(View.GONE);
        menu.findItem(R.id.menu_OnOff).setVisible(false);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // An interstitial is requested only when none is ready. Any exception thrown while
            // checking or loading is ignored.
            if (!interstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        }
        catch (Exception e){
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Open dialogs are dismissed so that they are not left attached to the window after the
        // activity stops.
        if(timePickerDialog!=null)
            timePickerDialog.dismiss();
        if(firstTimeDialog!=null)
            firstTimeDialog.dismiss();
    }
}
