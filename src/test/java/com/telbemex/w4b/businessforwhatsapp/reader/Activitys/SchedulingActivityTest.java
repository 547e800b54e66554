/*
 * Tests the quiet-hours schedule screen, whose entries are kept as strings in the ScheduleSet
 * preference. stored() demands exactly one entry and parses it back into a TimeWindowSchedule, so
 * its fields can be asserted after each edit on the row. post shows whether a WhatsApp message is
 * read while the window is active or disabled.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Activitys;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.ReaderTestBase;
import com.telbemex.w4b.businessforwhatsapp.reader.TimeWindowSchedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SchedulingActivityTest extends ReaderTestBase {

    private TimeWindowSchedule stored() {
        Set<String> set = preferences.getStringSet("ScheduleSet", null);
        // Fails the test when the set holds no entry or several, so every step must leave exactly
        // one.
        assertEquals(1, set.size());
        return new TimeWindowSchedule(set.iterator().next(), 1);
    }

    /** Taps add as soon as the screen is created, before the stored schedules have loaded. */
    public static class EarlyTap extends SchedulingActivity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            findViewById(R.id.FABadd).performClick();
        }
    }

    @Test
    public void addBeforeTheLoadIsIgnored() throws Exception {
        final SchedulingActivity activity = Robolectric.buildActivity(EarlyTap.class).setup().get();
        final ListView list = activity.findViewById(R.id.LVscheduilng);
        waitUntil(() -> list.getAdapter() != null);
        // The early tap adds nothing, and the list loads empty.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void addsEditsAndDeletesQuietHours() throws Exception {
        final SchedulingActivity activity = Robolectric.buildActivity(SchedulingActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.LVscheduilng);
        waitUntil(() -> list.getAdapter() != null);
        // By the time the list has loaded, a dialog is already showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.FABadd).performClick();
        // A new window covers all seven days, numbered 1 to 7.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), stored().days);
        assertEquals(View.GONE, activity.findViewById(R.id.RLemptyListViewMessage).getVisibility());
        // A window from now until an hour later on every day: no message is read now.
        assertEquals(java.util.Collections.emptyList(), post(whatsApp("Ann", "hi", "Message from Ann")));

        // The row is built fresh from the adapter, yet taps on its views still change the stored
        // schedule, as the checks below show.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.SCtiming).performClick();
        // Switching the row off stores enabled false, and messages are read again.
        assertFalse(stored().enabled);
        assertEquals(2, post(whatsApp("Ann", "hi again", "Message from Ann")).size());

        CheckBox monday = row.findViewById(R.id.CBday2);
        monday.performClick();
        assertFalse(monday.isChecked());
        // Unchecking CBday2 removes day 2 from the stored days.
        assertEquals(Arrays.asList(1, 3, 4, 5, 6, 7), stored().days);

        row.findViewById(R.id.TVclockStart).performClick();
        // Each clock tap opens a TimePickerDialog; updateTime and the positive button make the
        // choice.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Times are stored zero-padded as hours and minutes, so 9 and 5 become "09:05".
        assertEquals("09:05", stored().startTime);
        row.findViewById(R.id.TVclockEnd).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(17, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("17:30", stored().endTime);

        ((ViewGroup) row.findViewById(R.id.TVclockEnd).getParent()).getChildAt(3).performClick();
        // The fourth child of the end clock's parent deletes the window, which empties the set and
        // shows the empty-list panel.
        assertTrue(preferences.getStringSet("ScheduleSet", null).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.RLemptyListViewMessage).getVisibility());
    }
}
