/*
 * After a device boot, schedules a repeating wake-up alarm that fires immediately and then every
 * half day. Each alarm broadcasts to NotificationReadReceipt with a fixed action and the extra id
 * "0".
 */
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
        // Other actions are ignored. The alarm is armed again here because alarms do not survive a
        // reboot.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            setAlarm(context);
        }
    }

    public void setAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, NotificationReadReceipt.class);
        i.setAction(BACKUP_RECEIVER);
        i.putExtra("id", "0");
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_DAY, PendingIntent.getBroadcast(context, 0, i, 0));
    }
}
