/*
 * Started service that, on each start command, calls ReaderUtils.toggleNotificationService when
 * the notification listener is enabled. It returns START_STICKY so the system recreates it after
 * killing it.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.telbemex.w4b.businessforwhatsapp.reader.ReaderUtils;

public class AlarmService extends Service {

    public AlarmService() {
    }
    private void prepare(){

    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is used only through start
        // commands.
        return null;
    }
    @Override
    public void onCreate() {
        prepare();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean isNotificationOn = ReaderUtils.isNotificationListenerEnabled(getApplicationContext());
        if (isNotificationOn) {
            ReaderUtils.toggleNotificationService(getApplicationContext());
        }
        return START_STICKY;
    }
}
