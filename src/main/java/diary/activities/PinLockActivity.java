/*
 * Shows a six-digit PIN entry screen, checks what the user types against the PIN saved in shared
 * preferences, and on a match either opens the home screen or just closes. The listener drives the
 * flow: each digit change hides the wrong-PIN notice, and a full entry either calls takeNextSteps
 * or shows a blinking error and passes the attempt to SneakPeekHelper. The lock-purpose extra from
 * the launching intent, kept in LockWithInAPP, decides whether success opens HomeActivity and
 * whether Back ends the whole task. Two links lead to PIN recovery or to the pattern lock; each
 * passes that extra along and closes this screen.
 */
package diary.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import diary.R;
import diary.plus.pinlockview.IndicatorDots;
import diary.plus.pinlockview.PinLockListener;
import diary.plus.pinlockview.PinLockView;
import diary.plus.plus.AdManager;
import diary.plus.plus.Constants;
import diary.plus.plus.RemoteConfig;
import diary.workers.SneakPeekHelper;

/**
 * Implements AdMobCallback so that a closed ad also continues through takeNextSteps, the same path
 * a correct PIN takes.
 */
public class PinLockActivity extends MyBaseActivity implements AdManager.AdMobCallback {

    public static final String TAG = "PinLockView";
    RelativeLayout pinLockRelativeLayout;
    Animation anim;
    Intent intent;
    TextView forgotPin;
    TextView wrongPin;
    /**
     * Lock-purpose extra from the launching intent. When it equals LOCK_PURPOSEFULLY_VAL, a
     * correct PIN only finishes this screen and Back calls finishAffinity.
     */
    private String LockWithInAPP;

    SharedPreferences sharedPref;

    /**
     * Returns null when no PIN is stored. The equalsIgnoreCase call in onComplete is then false,
     * so every entry is treated as wrong.
     */
    private String getPin() {
        return sharedPref.getString("diary.plus.plus.pin", null);
    }

    private final PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {

            // SneakPeekHelper's failed-attempt count is reset only on a match. A mismatch passes
            // this activity to TrySneakPeek along with the failed attempt.
            if (pin.equalsIgnoreCase(getPin())) {
                SneakPeekHelper.ResetFailedAttempts();
                wrongPin.setVisibility(View.GONE);
                takeNextSteps();
            } else {
                wrongPin.setVisibility(View.VISIBLE);
                // Restarted on each wrong entry, so the notice blinks again even if it is already
                // visible.
                wrongPin.startAnimation(anim);
                SneakPeekHelper.TrySneakPeek(PinLockActivity.this);
            }
        }

        @Override
        public void onEmpty() {

        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            // Any edit after a wrong entry hides the notice and detaches the blink animation from
            // the now hidden view.
            wrongPin.setVisibility(View.GONE);
            wrongPin.setAnimation(null);

        }
    };

    /**
     * Shared by a correct PIN and by onAdClosed. It launches the HomeActivity intent built in
     * onCreate unless the purposeful-lock value is set, and it always finishes so the lock screen
     * leaves the back stack.
     */
    private void takeNextSteps() {
        if (!Constants.LOCK_PURPOSEFULLY_VAL.equals(LockWithInAPP)) {
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onAdClosed() {
        Log.d(TAG, "onAdClosed: pinlock activity");
        takeNextSteps();
    }

    @Override
    public void onBackPressed() {
        // For the purposeful-lock case, Back runs finishAffinity instead of the default. This
        // closes this activity and the ones below it in the task that share its affinity, so Back
        // cannot reveal them without the PIN.
        if (!Constants.LOCK_PURPOSEFULLY_VAL.equals(LockWithInAPP)) {
            super.onBackPressed();
        } else {
            finishAffinity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pin_lock);
        activityName = "PinLockActivity";

        if (!Constants.isPremiumUser() && RemoteConfig.getInstance().isInterstitialLockEnabled()) {
        }

        // Built once here and reused by takeNextSteps. The flags let a HomeActivity already in the
        // task be brought forward rather than stacking a second copy.
        intent = new Intent(PinLockActivity.this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Same preferences file that PinRecoveryActivity reads; the PIN is stored under
        // diary.plus.plus.pin.
        sharedPref = this.getSharedPreferences("word.master.sharedPreferences", Context.MODE_PRIVATE);

        pinLockRelativeLayout = (RelativeLayout) findViewById(R.id.pinLockRelativeLayout);
        pinLockRelativeLayout.setBackgroundColor(Constants.getThemePrimaryColor());

        PinLockView pinLockView = (PinLockView) findViewById(R.id.pin_lock_view);
        IndicatorDots indicatorDots = (IndicatorDots) findViewById(R.id.indicator_dots);
        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setPinLockListener(mPinLockListener);
        // Six characters make a full entry, which is when the listener's onComplete is called.
        pinLockView.setPinLength(6);
        pinLockView.setTextColor(ContextCompat.getColor(this, R.color.white));
        indicatorDots.setIndicatorType(1);

        anim = AnimationUtils.loadAnimation(this, R.anim.blink);

        wrongPin = (TextView) findViewById(R.id.wrongPin);

        forgotPin = findViewById(R.id.forgotPin);
        // The OR keeps the existing paint flags and only adds underlining, so the label reads as a
        // link.
        forgotPin.setPaintFlags(forgotPin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPin.setOnClickListener(v -> {
            Intent forgotPinIntent = new Intent(PinLockActivity.this, PinRecoveryActivity.class);
            // Forwards the purposeful-lock marker so recovery can carry it back. The pinrecovery
            // extra tells PinRecoveryActivity to return here on Back and to open the PIN setup
            // steps after correct answers.
            if (Constants.LOCK_PURPOSEFULLY_VAL.equals(LockWithInAPP)) {
                forgotPinIntent.putExtra(Constants.LOCK_PURPOSEFULLY_KEY, Constants.LOCK_PURPOSEFULLY_VAL);
            }
            forgotPinIntent.putExtra("diary.plus.plus.fromForgotPINORPATTERN", "diary.plus.plus.pinrecovery");
            startActivity(forgotPinIntent);
            finish();
        });
        getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
        getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());

        LinearLayout indicatorDotsLayout = (LinearLayout) findViewById(R.id.indicatorDotsLinearLayout);
        // mutate gives this view its own drawable state, so recoloring it does not change other
        // views built from the same background resource.
        Drawable indicatorDotsBackground = indicatorDotsLayout.getBackground().mutate();
        if (indicatorDotsBackground instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) indicatorDotsBackground;
            shape.setColor(Constants.getThemePrimaryDarkColor());
            shape.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        LinearLayout switchToPatternLock = (LinearLayout) findViewById(R.id.switchToPatternLock);
        // The switch to pattern lock is shown only when pattern lock is enabled.
        switchToPatternLock.setVisibility(Constants.isPatternLockEnabled() ? View.VISIBLE : View.GONE);
        Drawable switchToPatternLockBackground = switchToPatternLock.getBackground().mutate();
        if (switchToPatternLockBackground instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) switchToPatternLockBackground;
            shape.setColor(Constants.getThemePrimaryDarkColor());
            shape.setStroke(1, Constants.getThemePrimaryDarkColor());
        }
        switchToPatternLock.setOnClickListener(v -> {
            Intent patternLockIntent = new Intent(PinLockActivity.this, PatternLockActivity.class);
            if (Constants.LOCK_PURPOSEFULLY_VAL.equals(LockWithInAPP)) {
                patternLockIntent.putExtra(Constants.LOCK_PURPOSEFULLY_KEY, Constants.LOCK_PURPOSEFULLY_VAL);
            }
            startActivity(patternLockIntent);
            finish();
        });
        // Read at the end of onCreate. The listeners above only consult it later, on a click or a
        // completed entry, by which time it is set.
        LockWithInAPP = getIntent().getStringExtra(Constants.LOCK_PURPOSEFULLY_KEY);
        HomeActivity.logFBEvent(2110, "pinlock_activity_custom");
    }

    @Override
    protected void onResume() {
        // Set before super.onResume, so the base class's resume runs with the app already flagged
        // as locked.
        isAppLocked = true;
        super.onResume();
    }

}
