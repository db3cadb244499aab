/*
 * Checks where scheduleReminder puts the first trigger: today when the hour and minute are still
 * ahead, otherwise tomorrow. Running it twice also checks that scheduling again leaves one alarm,
 * not two.
 */
package diary.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MyAlarmManagerTest {
    /** The first alarm is today when the time is still ahead, else tomorrow; one alarm at a time. */
    @Test
    public void theNextReminderIsTodayOrTomorrow() {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        // -1 gives a time an hour ago, which must move to tomorrow; +1 gives a time later today.
        // The second pass still finds one alarm.
        for (int hoursFromNow : new int[]{-1, 1}) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(now + hoursFromNow * 3600_000L);
            MyAlarmManager.getInstance().scheduleReminder(app, AlarmReceiver.class,
                    time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));

            assertEquals(1, shadowOf(manager).getScheduledAlarms().size());
            ScheduledAlarm alarm = shadowOf(manager).getScheduledAlarms().get(0);
            Calendar expected = (Calendar) time.clone();
            // Seconds and milliseconds are zeroed because only the hour and minute are passed.
            expected.set(Calendar.SECOND, 0);
            expected.set(Calendar.MILLISECOND, 0);
            // Calendar.add rolls over month and year ends when the alarm moves to tomorrow.
            if (hoursFromNow < 0) expected.add(Calendar.DATE, 1);
            // The alarm keeps the milliseconds of the moment it was set.
            assertTrue(Math.abs(expected.getTimeInMillis() - alarm.getTriggerAtMs()) < 1000);
        }
    }
}
