/*
 * Checks the restart path after boot. The boot receiver must schedule a repeating alarm every
 * 60000 ms whose PendingIntent targets NotificationService. AlarmService must leave the listener
 * component at its default enabled state until the listener is granted in secure settings, and
 * switch it to enabled once it is.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Receivers;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.telbemex.w4b.businessforwhatsapp.reader.NotificationService;
import com.telbemex.w4b.businessforwhatsapp.reader.Services.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootStartReceiveTest {

    @Test
    public void bootArmsTheAlarmAndAlarmServiceRebindsTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        new BootStartReceive().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(60000, alarm.getIntervalMs());
        assertEquals(NotificationService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        ComponentName listener = new ComponentName(context, NotificationService.class);
        PackageManager packageManager = context.getPackageManager();
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        // Without the listener in enabled_notification_listeners, AlarmService leaves the
        // component at its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packageManager.getComponentEnabledSetting(listener));
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 2);
        // Once the component is listed, a fresh AlarmService start sets it to enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(listener));
    }
}
