package diary.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import diary.ObjectBoxAvailable;
import diary.modal.Q;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;
import diary.plus.plus.PrefManager;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    private Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return shadowOf(splash).getNextStartedActivity();
    }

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
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);

        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void laterLaunchWithPinLockOpensThePinScreen() {
        Context app = RuntimeEnvironment.getApplication();
        new PrefManager(app).setFirstTimeLaunch(false);
        app.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("diary.plus.plus.pinenabled", true).commit();

        assertEquals(PinLockActivity.class.getName(), launch().getComponent().getClassName());
    }
}
