package diary.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import diary.plus.pinlockview.PinLockView;
import diary.plus.plus.Constants;
import diary.plus.plus.PrefManager;

/** What the lock, tag and picture tests do on the screens, as a user would. */
public final class Screens {
    private Screens() {
    }

    /** A later launch (onboarding done) with the app's static flags as after a fresh start. */
    public static void laterLaunch() {
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        for (String flag : new String[]{"isAppLocked", "isAppActive", "shouldLock", "ShareIsActive",
                "AccountSelectionIsActive", "PurchaseIsActive"}) {
            ReflectionHelpers.setStaticField(MyBaseActivity.class, flag, false);
        }
        diary.workers.SneakPeekHelper.ResetFailedAttempts();
        // FileProvider keeps the files folder of the first test run in this class loader
        ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    public static void put(String key, Object value) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Starts the activity the intent names, as Android would. */
    public static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        if (intent != null) {
            assertNotNull("nothing started", intent.getComponent());
            if (!cls.getName().equals(intent.getComponent().getClassName())) {
                throw new AssertionError("started " + intent.getComponent().getClassName());
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c;
    }

    /** The next screen started (the system's permission dialog is left out). */
    public static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
            i = shadowOf(a).getNextStartedActivity();
        }
        return i;
    }

    /** The app's first screen and the one it leads to. */
    public static Intent launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return next(splash);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        idle();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Taps the confirm (yes) or cancel button of the SweetAlertDialog on top. */
    public static void answerDialog(boolean confirm) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        d.findViewById(confirm ? diary.plus.library.R.id.confirm_button : diary.plus.library.R.id.cancel_button)
                .performClick();
        idle();
    }

    /** Answers the system's permission dialog shown last, as the user would. */
    public static void answerPermission(Activity a, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(a.getApplication()).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        idle();
    }

    /** Taps the digits on a PIN keypad. */
    public static void tapPin(PinLockView keypad, String digits) {
        for (char c : digits.toCharArray()) {
            View key = findText(keypad, String.valueOf(c));
            assertNotNull("no key " + c, key);
            key.performClick();
        }
        idle();
    }

    public static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws a pattern with one finger through the dots (ids 0..8, row by row). */
    public static void draw(PatternLockView view, int... dots) {
        float cw = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float ch = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = view.getPaddingLeft() + (dots[i] % 3 + 0.5f) * cw;
            float y = view.getPaddingTop() + (dots[i] / 3 + 0.5f) * ch;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == dots.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }
}
