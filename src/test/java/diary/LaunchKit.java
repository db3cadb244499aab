package diary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import diary.activities.HomeActivity;
import diary.activities.SplashActivity;
import diary.plus.plus.PrefManager;

/** Shared steps of the reminder, theme and Info tests: the app's start and its screen changes. */
public final class LaunchKit {
    private LaunchKit() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A later launch from the launcher: SplashActivity (quotes imported) opens HomeActivity. */
    public static ActivityController<HomeActivity> home() {
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        ActivityController<HomeActivity> home = next(splash, HomeActivity.class);
        idle();
        return home;
    }

    /** The tab fragment of the given class. */
    public static <T extends Fragment> T tab(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError("no tab " + cls.getSimpleName());
    }

    /** Starts the screen that was asked for last, which must be of the given class. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Opens the screen the click on view asks for, as Android does over the screen under it. */
    public static <T extends Activity> ActivityController<T> open(ActivityController<?> under, View view, Class<T> cls) {
        view.performClick();
        idle();
        under.pause();
        ActivityController<T> top = next(under.get(), cls);
        under.stop();
        idle();
        return top;
    }

    /** Back on top, which closes it, and the screen under it comes back. */
    public static void back(ActivityController<?> top, ActivityController<?> under) {
        top.get().onBackPressed();
        top.pause();
        under.restart().resume();
        top.stop().destroy();
        idle();
    }

    /**
     * The folder of the "Feedback" collection of the Firestore stand-in (its documents are JSON
     * files under the system property firestore.dir, set here before the first use).
     */
    public static java.io.File feedbackFolder() {
        if (System.getProperty("firestore.dir") == null) {
            System.setProperty("firestore.dir", new java.io.File("target/firestore").getAbsolutePath());
        }
        return new java.io.File(System.getProperty("firestore.dir"), "Feedback");
    }

    /** A finger tap at (x, y) of view. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
