/*
 * Tests the launch screen. The first launch imports 36 quote records, clears the first-launch flag
 * and leads to the welcome screen. A later launch with no lock set leads straight to Home.
 * launch() gives the Intent the splash screen sends on to, and the tests check its target class.
 */
package diary.activities;

import static diary.TestKit.launch;
import static diary.TestKit.laterLaunch;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import diary.ObjectBoxAvailable;
import diary.modal.Q;
import diary.plus.plus.MyApp;
import diary.plus.plus.PrefManager;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    @Test
    public void firstLaunchImportsTheQuotesAndOpensWelcome() {
        Intent next = launch();

        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        assertEquals(36, app.getBoxStore().boxFor(Q.class).count());
        assertEquals(false, new PrefManager(app).isFirstTimeLaunch());
    }

    @Test
    public void laterLaunchWithoutLockOpensHome() {
        laterLaunch();

        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
    }
}
