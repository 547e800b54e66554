/*
 * Tests the stored form of TimeWindowSchedule, enabled$start$end$#day#day#, with days numbered as
 * in Calendar.DAY_OF_WEEK (1 is Sunday), and its check of whether a moment falls inside the window
 * on one of its days.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TimeWindowScheduleTest {

    /**
     * Moves today's calendar to the given weekday and time; the seconds are left as they were.
     */
    private static Calendar at(int dayOfWeek, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    @Test
    public void parsesAndSerializesTheStoredForm() {
        TimeWindowSchedule schedule = new TimeWindowSchedule("false$08:00$17:30$#2#3#4#", 7);
        assertFalse(schedule.enabled);
        assertEquals("08:00", schedule.startTime);
        assertEquals("17:30", schedule.endTime);
        assertEquals(Arrays.asList(2, 3, 4), schedule.days);
        assertEquals(7, schedule.index);
        // Serializing gives back exactly the parsed string.
        assertEquals("false$08:00$17:30$#2#3#4#", schedule.serialize());

        TimeWindowSchedule malformed = new TimeWindowSchedule("true$08:00$17:30", 1);
        // With no day field, the schedule has no days and is never active.
        assertTrue(malformed.days.isEmpty());
        assertFalse(malformed.isActiveAt(at(Calendar.MONDAY, 12, 0)));
    }

    @Test
    public void isActiveInsideNormalAndOvernightWindowsOnItsDays() {
        TimeWindowSchedule day = new TimeWindowSchedule("true$08:00$17:30$#2#", 1);
        assertTrue(day.isActiveAt(at(Calendar.MONDAY, 8, 0)));
        // Both ends count: 08:00 and 17:30 pass, while 07:59 and 17:31 fail.
        assertTrue(day.isActiveAt(at(Calendar.MONDAY, 17, 30)));
        assertFalse(day.isActiveAt(at(Calendar.MONDAY, 17, 31)));
        assertFalse(day.isActiveAt(at(Calendar.MONDAY, 7, 59)));
        // Tuesday is not in #2#, so even noon is inactive.
        assertFalse(day.isActiveAt(at(Calendar.TUESDAY, 12, 0)));

        // An end before the start makes an overnight window, active from 23:00 onward and before
        // 07:00 on the same calendar day. For example, Friday 23:30 and 06:00 pass, but noon does
        // not.
        TimeWindowSchedule night = new TimeWindowSchedule("true$23:00$07:00$#1#2#3#4#5#6#7#", 2);
        assertTrue(night.isActiveAt(at(Calendar.FRIDAY, 23, 30)));
        assertTrue(night.isActiveAt(at(Calendar.FRIDAY, 6, 0)));
        assertFalse(night.isActiveAt(at(Calendar.FRIDAY, 12, 0)));

        night.enabled = false;
        // Disabling the schedule makes it inactive even inside its window.
        assertFalse(night.isActiveAt(at(Calendar.FRIDAY, 23, 30)));
    }
}
