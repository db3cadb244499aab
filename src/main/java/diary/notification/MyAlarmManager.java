/*
 * Keeps one repeating daily alarm that broadcasts to a given receiver class at a chosen hour and
 * minute. scheduleReminder first calls cancelReminder, which disables the receiver and cancels any
 * pending alarm, then re-enables the receiver and sets the new alarm. Both methods build an equal
 * PendingIntent, with the same request code and target class, so a cancel matches the alarm set
 * earlier.
 */
package diary.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Calendar;

public class MyAlarmManager {

    private static final MyAlarmManager myAlarmManager = new MyAlarmManager();
    /**
     * Shared by cancel and schedule; if the two differed, the cancel would not match the alarm
     * that schedule set.
     */
    private static final int DAILY_REMINDER_REQUEST_CODE = 100;

    public static  MyAlarmManager getInstance(){
        return  myAlarmManager;
    }

    public void cancelReminder(Context context,Class<?> cls)
    {
        // Disable a receiver
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP keeps the running app process alive while the component state changes.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        Intent intent = new Intent(context, cls);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DAILY_REMINDER_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pendingIntent);
        }
        // Cancelling the PendingIntent token as well makes the next getBroadcast create a fresh
        // one rather than return a cancelled one.
        pendingIntent.cancel();
    }

    public void scheduleReminder(Context context, Class<?> cls, int notificationHour, int notificationMinute) {

        Calendar currentCalendar = Calendar.getInstance();
        Calendar futureCalendar = Calendar.getInstance();
        futureCalendar.setTimeInMillis(System.currentTimeMillis());
        futureCalendar.set(Calendar.HOUR_OF_DAY,notificationHour);
        futureCalendar.set(Calendar.MINUTE,notificationMinute);
        futureCalendar.set(Calendar.SECOND,0);

        cancelReminder(context,cls);

        // If the reminder time has already passed today, start it the next day.
        if(futureCalendar.before(currentCalendar)){
            // Example: at 21:30 with an 8:00 reminder, today's 8:00 is before now, so the first
            // trigger becomes 8:00 tomorrow.
            futureCalendar.add(Calendar.DATE, 1);
        }

        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();

        // Re-enabled here because cancelReminder disabled the receiver a few steps earlier.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Intent intent = new Intent(context, cls);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DAILY_REMINDER_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        // RTC does not wake a sleeping device; after the first trigger the alarm repeats every
        // INTERVAL_DAY.
        am.setRepeating(AlarmManager.RTC, futureCalendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
