/*
 * Checks that Constants reads SharedPreferences as the screens write them. On a first start it
 * must give a usable pattern and font, no lock, an empty e-mail and the what's-new screen. Values
 * written under the raw keys of the preferences file must come back through the getters.
 */
package diary.plus.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import diary.activities.patterns.PatternUtils;
import diary.utils.FontUtils;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartDefaultsAreUsableByTheScreens() {
        assertNotNull(PatternUtils.getCurrentPattern());
        assertNotNull(FontUtils.getCurrentFont(app));
        // None of the pin, pattern or fingerprint locks is on by default.
        assertFalse(Constants.isPinLockEnabled() || Constants.isPatternLockEnabled() || Constants.isFingerPrintEnabled());
        assertEquals("", Constants.getEmailAddress());
        assertTrue(Constants.showWhatsNew());
    }

    @Test
    public void lockAndReminderGettersReadTheKeysTheScreensWrite() {
        SharedPreferences prefs = app.getSharedPreferences("word.master.sharedPreferences", Context.MODE_PRIVATE);
        // Writing the raw key strings directly means a renamed key in Constants fails here. commit
        // writes synchronously, so the getters below see the values.
        prefs.edit().putString("diary.plus.plus.pin", "123456").putBoolean("diary.plus.plus.pinenabled", true)
                .putString("diary.plus.plus.patternPref", "abc").putBoolean("diary.plus.plus.patternEnabledPref", true)
                .putBoolean("diary.plus.plus.sneakPeekEnabledPref", true)
                .putBoolean("diary.plus.plus.notificationenabled", true)
                .putString("diary.plus.plus.notificationtime", "7:5").commit();

        assertTrue(Constants.isPinAvailable() && Constants.isPinLockEnabled());
        assertTrue(Constants.patternAvailable() && Constants.isPatternLockEnabled());
        assertTrue(Constants.isSneakPeekEnabled() && Constants.isNotificationEnabled());
        // "7:5" is stored without zero padding and splits into hour 7 and minute 5.
        assertEquals(7, Constants.getNotificationHour());
        assertEquals(5, Constants.getNotificationMinute());
    }
}
