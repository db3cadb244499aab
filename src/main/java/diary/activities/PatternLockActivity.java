/*
 * Guards the app behind a drawn pattern by hashing each finished pattern with SHA-1 and comparing
 * it to the hash stored in shared preferences. A match resets the failed-attempt count. It then
 * either opens HomeActivity or, when launched with the lock-purposefully extra, simply finishes. A
 * mismatch shows the wrong state and a blinking message, clears the pattern after 500 ms and calls
 * SneakPeekHelper.TrySneakPeek. Links to PIN recovery and to the PIN lock screen forward the same
 * extra. With that extra, back closes the whole task.
 */
package diary.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;

import diary.R;
import diary.plus.plus.AdManager;
import diary.plus.plus.Constants;
import diary.plus.plus.RemoteConfig;
import diary.workers.SneakPeekHelper;

import java.util.List;

public class PatternLockActivity extends MyBaseActivity implements AdManager.AdMobCallback {
    public static final String TAG = "PinLockView";
    Animation anim;
    TextView wrongPattern, forgotPattern;
    PatternLockView mPatternLockView;
    RelativeLayout patternLockRelativeLayout;
    SharedPreferences sharedPref;
    Intent intent;
    /**
     * Only onProgress and onComplete act; the start and clear callbacks are left empty.
     */
    private final PatternLockViewListener mPatternLockViewListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
            // Hides the wrong-pattern message as soon as the user starts drawing again.
            wrongPattern.setVisibility(View.GONE);
            wrongPattern.setAnimation(null);
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            // If no pattern is stored, getPattern returns null, so equals is false and every
            // attempt takes the mismatch branch.
            if (!PatternLockUtils.patternToSha1(mPatternLockView, pattern).equals(getPattern())) {
                // Input stays off while the wrong state is shown; the delayed runnable turns it
                // back on after clearing, so no new pattern can start in those 500 ms.
                mPatternLockView.setInputEnabled(false);
                mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                wrongPattern.setVisibility(View.VISIBLE);
                wrongPattern.startAnimation(anim);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPatternLockView.clearPattern();
                        mPatternLockView.setInputEnabled(true);
                    }
                }, 500);
                // Each mismatch calls TrySneakPeek, while a correct pattern calls
                // ResetFailedAttempts instead.
                SneakPeekHelper.TrySneakPeek(PatternLockActivity.this);
            } else {
                SneakPeekHelper.ResetFailedAttempts();
                wrongPattern.setVisibility(View.GONE);
                takeNextSteps();
            }
        }

        @Override
        public void onCleared() {

        }
    };
    /**
     * Null when the extra is absent; each comparison calls equals on the constant, so a null value
     * just counts as not equal.
     */
    private String LockWithInAPP;

    private String getPattern() {
        return sharedPref.getString("diary.plus.plus.patternPref", null);
    }

    /**
     * Inside the app (purpose value set) the screen only finishes, revealing what lies beneath it.
     * Otherwise it first starts HomeActivity with CLEAR_TOP and REORDER_TO_FRONT.
     */
    private void takeNextSteps() {
        if (!Constants.LOCK_PURPOSEFULLY_VAL.equals(LockWithInAPP)) {
            startActivity(intent);
        }
        finish();
    }

    /**
     * A closed ad leads to the same exit as a correct pattern.
     */
    @Override
    public void onAdClosed() {
        takeNextSteps();
    }

    @Override
    public void onBackPressed() {
        if (!Constants.LOCK_PURPOSEFULLY_VAL.equals(LockWithInAPP)) {
            super.onBackPressed();
        } else {
            // finishAffinity also finishes the activities below this one in the task, so backing
            // out of an in-app lock does not reveal the screen it covered.
            finishAffinity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityName = "PatternLockActivity";
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pattern_lock);

        if (!Constants.isPremiumUser() && RemoteConfig.getInstance().isInterstitialLockEnabled()) {
        }
        // Built once here and reused by takeNextSteps.
        intent = new Intent(PatternLockActivity.this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // getPattern reads the stored hash from this preferences file.
        sharedPref = getSharedPreferences("word.master.sharedPreferences", Context.MODE_PRIVATE);

        patternLockRelativeLayout = findViewById(R.id.patternLockRelativeLayout);
        patternLockRelativeLayout.setBackgroundColor(Constants.getThemePrimaryColor());

        mPatternLockView = findViewById(R.id.pattern_lock_view);
        mPatternLockView.setCorrectStateColor(Constants.getThemePrimaryDarkColor());
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);

        LockWithInAPP = getIntent().getStringExtra(Constants.LOCK_PURPOSEFULLY_KEY);

        anim = AnimationUtils.loadAnimation(this, R.anim.blink);
        wrongPattern = findViewById(R.id.wrongPattern);
        forgotPattern = findViewById(R.id.forgotPattern);
        // OR-ing the flag keeps the existing paint flags while adding underlining.
        forgotPattern.setPaintFlags(forgotPattern.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPattern.setOnClickListener(view -> {
            Intent forgotPinIntent = new Intent(PatternLockActivity.this, PinRecoveryActivity.class);
            if (Constants.LOCK_PURPOSEFULLY_VAL.equals(LockWithInAPP)) {
                forgotPinIntent.putExtra(Constants.LOCK_PURPOSEFULLY_KEY, Constants.LOCK_PURPOSEFULLY_VAL);
            }
            // This extra is always added, but the purpose extra is forwarded only when this screen
            // received it.
            forgotPinIntent.putExtra("diary.plus.plus.fromForgotPINORPATTERN", "diary.plus.plus.patternRecovery");
            startActivity(forgotPinIntent);
            // Finishing keeps this lock screen off the back stack behind the recovery screen.
            finish();
        });

        Window window = this.getWindow();
        window.setStatusBarColor(Constants.getThemePrimaryColor());
        window.setNavigationBarColor(Constants.getThemePrimaryColor());

        LinearLayout switchToPinLock = findViewById(R.id.switchToPinLock);
        // The switch is shown only when a PIN lock is also enabled.
        switchToPinLock.setVisibility(Constants.isPinLockEnabled() ? View.VISIBLE : View.GONE);
        Drawable switchToPinLockBackground = switchToPinLock.getBackground();
        // mutate gives this view its own drawable state, so recoloring does not change other views
        // that share the same background resource.
        switchToPinLockBackground = switchToPinLockBackground.mutate();
        if (switchToPinLockBackground instanceof GradientDrawable) {
            GradientDrawable tempGradientDrawable = (GradientDrawable) switchToPinLockBackground;
            tempGradientDrawable.setColor(Constants.getThemePrimaryDarkColor());
            // A 1 px stroke in the fill color gives the shape a border that matches its fill.
            tempGradientDrawable.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        // Forwards the purpose extra the same way as the recovery link, then finishes so only one
        // lock screen stays open.
        switchToPinLock.setOnClickListener((view) -> {
            Intent switchToPinLockClicked = new Intent(PatternLockActivity.this, PinLockActivity.class);
            if (Constants.LOCK_PURPOSEFULLY_VAL.equals(LockWithInAPP)) {
                switchToPinLockClicked.putExtra(Constants.LOCK_PURPOSEFULLY_KEY, Constants.LOCK_PURPOSEFULLY_VAL);
            }
            startActivity(switchToPinLockClicked);
            finish();
        });
        HomeActivity.logFBEvent(2111, "pattern_activity_custom");
    }

    @Override
    protected void onResume() {
        // The flag is set before super.onResume() runs, so anything read during the base resume
        // already sees it as true.
        isAppLocked = true;
        super.onResume();
    }

}
