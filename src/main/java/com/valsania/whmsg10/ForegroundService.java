/*
 * Runs as a started service that moves itself to the foreground with an ongoing notification
 * titled with the app name, so the process keeps running while the notification shows.
 */
package com.valsania.whmsg10;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

// Tiene il processo (e il timer di polling di MyApplication) in primo piano
public class ForegroundService extends Service {
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_stat_white_icon);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setOngoing(true);
        startForeground(NOTIFICATION_ID, mBuilder.build());
        // START_STICKY asks the system to recreate the service after killing it, and then the
        // intent may be null; nothing here reads the intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
