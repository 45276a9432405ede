package com.vellavo.vellavo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackupReceiver extends BroadcastReceiver {
    private static final String BACKUP_RECEIVER = "com.vellavo.vellavo.BOOTRECEIVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only boot-completed broadcasts reschedule the alarm, since alarms do not survive a
        // reboot.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            setAlarm(context);
        }
    }

    public void setAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService("alarm");
        Intent i = new Intent(context, NotificationReadReceipt.class);
        i.setAction(BACKUP_RECEIVER);
        i.putExtra("id", "0");
        // RTC_WAKEUP (0), first run now, then every 43,200,000 ms, which is 12 hours.
        am.setRepeating(0, System.currentTimeMillis(), 43200000L, PendingIntent.getBroadcast(context, 0, i, 0));
    }
}
