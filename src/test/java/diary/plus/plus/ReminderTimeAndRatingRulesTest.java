/*
 * Checks two rules. The stored "H:M" reminder time converts to 12-hour text with padded minutes.
 * The rating screen becomes allowed on the fifth launch and stops once rated.
 */
package diary.plus.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the daily reminder and the rating prompt rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTimeAndRatingRulesTest {
    @Test
    @Config(qualifiers = "en-rUS")
    public void reminderTimesReadAsStoredAndShowIn12Hours() {
        // The traced cases: "21:5" gives 9:05 with a padded minute, hour 0 shows as 12 AM, and
        // hour 12 as 12 PM.
        assertEquals("9:05 PM", Constants.convert24to12("21:5"));
        assertEquals("12:00 AM", Constants.convert24to12("0:0"));
        assertEquals("12:30 PM", Constants.convert24to12("12:30"));
        // With nothing stored, the getter falls back to the default time.
        assertEquals("9:00 PM", Constants.getNotificationTimeIn12()); // default "21:0"

        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("diary.plus.plus.notificationtime", "7:5").commit();
        assertEquals("7:05 AM", Constants.getNotificationTimeIn12());
    }

    @Test
    public void theRatingScreenMayShowFromTheFifthLaunchUntilRated() {
        // Launches 1 to 4 must not allow the prompt; the fifth does.
        for (int launch = 1; launch <= 4; launch++) {
            Constants.increaseLaunchCount();
            assertFalse("launch " + launch, Constants.canShowRateMe());
        }
        Constants.increaseLaunchCount();
        assertTrue(Constants.canShowRateMe());
        // Once rated, the prompt is never allowed again, even though the launch count is already
        // past five.
        Constants.setRated();
        assertFalse(Constants.canShowRateMe());
    }
}
