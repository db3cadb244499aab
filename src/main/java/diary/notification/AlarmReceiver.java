/*
 * Re-creates the daily reminder alarm after a device boot if notifications are enabled. Any other
 * intent, such as the alarm firing, posts the reminder notification.
 */
package diary.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import diary.plus.plus.Constants;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction() != null && context != null &&  intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")){
            if(Constants.isNotificationEnabled()){
                // set the alarm here..
                MyAlarmManager.getInstance().scheduleReminder(context,AlarmReceiver.class, Constants.getNotificationHour(),Constants.getNotificationMinute());
            }
        }else{
            // Also reached for a boot intent whose action or context is null.
            MyNotificationManager.getInstance().createNotification(context);
        }

    }
}
