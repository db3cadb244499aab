/*
 * Tests the daily reminder through the Settings tab: the switch, the time picker, the AlarmManager
 * alarm they schedule, the notification posted when it fires, and rescheduling after a boot
 * broadcast. Before each test, notification permission is granted and Home is started with its
 * SettingsFragment's view kept. alarms is Robolectric's shadow of AlarmManager, which lets tests
 * list and fire scheduled alarms. assertDailyAt checks that an alarm repeats daily at a local hour
 * and minute and next fires within the coming day.
 */
package diary.notification;

import static diary.TestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

import diary.ObjectBoxAvailable;
import diary.R;
import diary.activities.SplashActivity;
import diary.fragments.SettingsFragment;
import diary.plus.plus.Constants;

/** The daily reminder as Settings turns it on and off, the alarm firing, and a reboot. */
@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private SettingsFragment settingsTab;
    private View settings;

    @Before
    public void openSettings() {
        // Granted when Home asked on the first launch.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The shadow records alarms set through the real AlarmManager service, so tests can
        // inspect and fire them.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        settingsTab = fragment(home().get(), SettingsFragment.class);
        settings = settingsTab.getView();
    }

    private ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    /**
     * The trigger time is read in the default time zone, the same one the scheduled hour and
     * minute are taken in.
     */
    private static void assertDailyAt(ScheduledAlarm alarm, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The next trigger must be in the future and at most one day away. For example, at 22:00 a
        // 21:00 alarm is 23 hours ahead, that is tomorrow.
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("next " + hour + ":" + minute + " within a day", ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
    }

    private void switchOn() {
        settings.findViewById(R.id.notificationSwitch).performClick();
        // Idling runs the work the click posted before anything is asserted.
        idle();
    }

    @Test
    public void turningTheReminderOnAtAPickedTimeSchedulesTheAlarm() {
        switchOn();
        assertTrue(Constants.isNotificationEnabled());
        // Before any time is picked, the reminder uses the default of 21:00.
        assertDailyAt(onlyAlarm(), 21, 0);

        TextView chip = settings.findViewById(R.id.notification_time);
        chip.performClick();
        idle();
        // The picker is found by the fragment tag it is shown under.
        DialogFragment picker = (DialogFragment) settingsTab.getParentFragmentManager()
                .findFragmentByTag("timepickerdialog");
        Dialog dialog = picker.getDialog();
        assertTrue(dialog.isShowing());
        // The picker's keyboard entry: 7 0 5 AM, then Enter sets the time.
        for (int key : new int[]{KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_5,
                KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER}) {
            // Each key is sent as a down and an up event, as a hardware keyboard would.
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        idle();

        // The chip shows 12-hour text, Constants stores hour 7 and minute 5, and onlyAlarm finds
        // still exactly one alarm, now at 7:05.
        assertEquals("7:05 AM", chip.getText().toString());
        assertEquals(7, Constants.getNotificationHour());
        assertEquals(5, Constants.getNotificationMinute());
        assertDailyAt(onlyAlarm(), 7, 5);
    }

    @Test
    public void theAlarmPostsTheReminderWhoseTapStartsTheApp() {
        switchOn();
        // Firing sends the alarm's PendingIntent, which must end in a posted notification.
        alarms.fireAlarm(onlyAlarm());
        idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification reminder = posted.get(0);
        // The channel the notification names must also exist on the manager.
        assertEquals("my_channel_01", reminder.getChannelId());
        assertTrue(manager.getNotificationChannel("my_channel_01") != null);
        assertEquals(app.getString(R.string.click_to_add_an_entry_notification),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] tap = shadowOf(reminder.contentIntent).getSavedIntents();
        // The last saved intent of the tap's PendingIntent must start SplashActivity.
        assertEquals(SplashActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
    }

    @Test
    public void turningTheReminderOffCancelsTheAlarm() {
        switchOn();
        // A second click on the same switch turns the reminder off again.
        settings.findViewById(R.id.notificationSwitch).performClick();
        idle();

        assertFalse(Constants.isNotificationEnabled());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(View.GONE, settings.findViewById(R.id.notificationLL).getVisibility());
    }

    @Test
    public void aRebootReschedulesTheReminder() {
        switchOn();
        // A restart clears every alarm.
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(onlyAlarm().operation);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The boot broadcast alone must bring the alarm back at the stored time, still the default
        // 21:00.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertDailyAt(onlyAlarm(), 21, 0);
    }
}
