/*
 * Base class for the app's screens that adds an app lock and uniform slide transitions. Static
 * flags shared by all screens track whether any screen is in the foreground, whether a lock screen
 * is showing, and whether the share, account-selection or purchase flow is open. onStop arms a
 * lock when no other app screen resumed first, and the next onResume of a normal screen starts the
 * fingerprint, pattern or PIN screen. Activity starts and finish get matching slide animations.
 */
package diary.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import diary.R;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;

public class MyBaseActivity extends AppCompatActivity {
    private static final String TAG = "MyBaseDiaryActivity";
    /**
     * Set by the share, account and purchase flows while they are open, so that leaving for
     * another app during them does not arm the lock.
     */
    public static boolean AccountSelectionIsActive = false;
    public static boolean ShareIsActive = false;
    public static boolean PurchaseIsActive = false;
    public static boolean isAppLocked = false;
    public static boolean backingup = false;
    public static boolean restoring = false;
    /**
     * Armed in onStop and consumed in onResume; cleared whenever a lock screen resumes or locking
     * is disabled.
     */
    private static boolean shouldLock = false;
    static boolean isAppActive = false;
    String activityName;

    private boolean fingerPrintEnabled() {
        return Constants.isFingerPrintEnabled() && MyApp.isFingerprintHardwareEnabled();
    }

    /**
     * Uses the first enabled method in the order fingerprint, pattern, PIN; for example, with both
     * pattern and PIN enabled, the pattern screen opens.
     */
    private void showLockScreen() {
        if (isAppLocked || !isLockEnabled())
            return;

        final Intent intent;
        if (fingerPrintEnabled()) {
            intent = new Intent(this, FingerPrintActivity.class);
        } else if (Constants.isPatternLockEnabled()) {
            intent = new Intent(this, PatternLockActivity.class);
        } else if (Constants.isPinLockEnabled()) {
            intent = new Intent(this, PinLockActivity.class);
        } else {
            intent = null;
        }

        if (intent == null) return;

        intent.putExtra(Constants.LOCK_PURPOSEFULLY_KEY, Constants.LOCK_PURPOSEFULLY_VAL);
        // Brings an existing lock screen instance to the front instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Handler handler = new Handler();
        // Posting with a 10 ms delay starts the lock screen after the current onResume has
        // finished rather than from inside it.
        handler.postDelayed(new Runnable() {
            public void run() {
                startActivity(intent);
            }
        }, 10);
    }

    /**
     * Runs in onStop. When moving between screens in the app, the next screen's onResume runs
     * before this screen's onStop, so isAppActive is true and no lock is armed. When the app goes
     * to the background, no onResume follows, so the lock is armed. A screen recreated for a
     * configuration change, such as a rotation, arms none.
     */
    private void armLockIfRequired() {
        // Turning all lock methods off also drops any lock that was already armed.
        if (!isLockEnabled()) {
            shouldLock = false;
            return;
        } else if (!isAppActive && !isAppLocked && !ShareIsActive && !AccountSelectionIsActive && !PurchaseIsActive
                && !isChangingConfigurations())
            shouldLock = true;
        else
            shouldLock = false;
    }

    private boolean isLockEnabled() {
        return fingerPrintEnabled() || Constants.isPatternLockEnabled()
                || Constants.isPinLockEnabled();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransitionExit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(
                R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        isAppActive = false;
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Marks the app as in the foreground before the next screen's onStop runs, which tells
        // armLockIfRequired there that the user only moved within the app.
        isAppActive = true;
        if (this instanceof PinLockActivity ||
                this instanceof PatternLockActivity ||
                this instanceof FingerPrintActivity) {
            // A resumed lock screen sets isAppLocked to true. That blocks showLockScreen and keeps
            // other screens from relaunching the lock until a normal screen resumes.
            shouldLock = false;
            isAppLocked = true;
        } else {
            isAppLocked = false;
        }

        if (shouldLock && !isAppLocked)
            showLockScreen();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Must run before the next screen resumes in the app, so it can see that isAppActive was
        // cleared by onPause.
        armLockIfRequired();
        super.onStop();
    }

    protected void overridePendingTransitionEnter() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    protected void overridePendingTransitionExit() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Every start, including the delayed lock-screen launch, gets the slide-in-from-right
     * transition.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransitionEnter();
    }

    @Override
    public void startActivityFromFragment(@NonNull Fragment fragment,
                                          Intent intent, int requestCode) {
        super.startActivityFromFragment(fragment, intent, requestCode);
        overridePendingTransitionEnter();
    }

    @Override
    public void startActivityFromFragment(@NonNull Fragment fragment,
                                          Intent intent, int requestCode, @Nullable Bundle options) {
        super.startActivityFromFragment(fragment, intent, requestCode, options);
        overridePendingTransitionEnter();
    }

}
