/*
 * Locks the app behind a biometric prompt. onCreate themes the screen, reads the lock-purpose
 * extra, logs what BiometricManager reports, then builds the prompt and shows it at once; tapping
 * the fingerprint image shows it again. A match calls SneakPeekHelper.ResetFailedAttempts and then
 * takeNextSteps, which opens HomeActivity unless the launch extra equals the lock-purposefully
 * value, and then finishes. A rejected finger calls SneakPeekHelper.TrySneakPeek instead. The back
 * button and onAdClosed branch on the same LockWithInAPP comparison.
 */
package diary.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import diary.R;
import diary.plus.plus.AdManager;
import diary.plus.plus.Constants;
import diary.plus.plus.RemoteConfig;
import diary.workers.SneakPeekHelper;

import java.util.concurrent.Executor;

public class FingerPrintActivity extends MyBaseActivity implements AdManager.AdMobCallback {


    private static final String TAG = "FingerPrintActivity";

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    private TextView errorText;

    /**
     * This is null when the intent carries no such extra. Calling equals on the constant with null
     * returns false, so null behaves like any other value that differs from LOCK_PURPOSEFULLY_VAL.
     */
    private String LockWithInAPP;

    private void takeNextSteps() {

        Intent i = new Intent(FingerPrintActivity.this, HomeActivity.class);
        Log.d(TAG, "onAuthenticationSucceeded: " +
                "Constants.LOCK_PURPOSEFULLY_VAL " + Constants.LOCK_PURPOSEFULLY_VAL + " lockWithInApp " + LockWithInAPP);
        // If the extra equals LOCK_PURPOSEFULLY_VAL, the screen only finishes and the activity
        // beneath it in the back stack shows again. Any other value, or null, starts HomeActivity
        // first and then finishes.
        if (!Constants.LOCK_PURPOSEFULLY_VAL.equals(LockWithInAPP)) {
            startActivity(i);
        }
        finish();
    }


    @Override
    public void onAdClosed() {
        Log.d(TAG, "onAdClosed: fingerPrintActivity");
        takeNextSteps();
    }

    @Override
    public void onBackPressed() {
        Log.d("diary.plus.plus.jey", "onBackPressed: " + LockWithInAPP);
        // For a purposeful lock, back calls finishAffinity. That finishes this activity and those
        // below it in the task with the same affinity, instead of returning to them. Any other
        // case uses the default back behavior.
        if (!Constants.LOCK_PURPOSEFULLY_VAL.equals(LockWithInAPP)) {
            super.onBackPressed();
        } else {
            Log.d("diary.plus.plus.jey", "onBackPressed: close app ");
            finishAffinity();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_finger_print);
        // The inherited lock flag is set as soon as the layout is inflated, before any prompt
        // appears.
        isAppLocked = true;
        if (!Constants.isPremiumUser() && RemoteConfig.getInstance().isInterstitialLockEnabled()) {
        }
        activityName = "FingerPrintActivity";
        getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
        getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());
        RelativeLayout fingerPrintRelativeLayout = (RelativeLayout) findViewById(R.id.fingerPrintRelativeLayout);
        fingerPrintRelativeLayout.setBackgroundColor(Constants.getThemePrimaryColor());
        errorText = (TextView) findViewById(R.id.errorText);
        // LockWithInAPP must be read here, before the prompt is shown, because takeNextSteps and
        // onBackPressed compare against it.
        LockWithInAPP = getIntent().getStringExtra(Constants.LOCK_PURPOSEFULLY_KEY);
        BiometricManager biometricManager = BiometricManager.from(this);
        // The capability result is only logged. Whatever it returns, the prompt below is still
        // built and shown.
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("MY_APP_TAG", "No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("MY_APP_TAG", "Biometric features are currently unavailable.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e("MY_APP_TAG", "The user hasn't associated " +
                        "any biometric credentials with their account.");
                break;
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d("MY_APP_TAG", "App can authenticate using biometrics.");
                break;
        }

        // The main executor makes the prompt callbacks run on the UI thread, so they can update
        // errorText directly.
        Executor executor = ContextCompat.getMainExecutor(this);


        biometricPrompt = new BiometricPrompt(FingerPrintActivity.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);


                Log.d(TAG, "onAuthenticationError: " + errString);
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    Log.d(TAG, "onAuthenticationError: ERROR_NEGATIVE_BUTTON");
                }
                // Every error, including a tap on the cancel button, shows the system-supplied
                // message. The screen then stays open until the fingerprint image is tapped again.
                errorText.setText(errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Log.d(TAG, "onAuthenticationFailed: ");
                // This fires for each finger that is not recognized, while the prompt stays open
                // for another try.
                SneakPeekHelper.TrySneakPeek(FingerPrintActivity.this);

            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Log.d(TAG, "onAuthenticationSucceeded: ");
                SneakPeekHelper.ResetFailedAttempts();
                takeNextSteps();
            }

        });

        // Without confirmation required, a passive biometric such as a face succeeds with no extra
        // tap. The builder needs the negative button text, because no device-credential fallback
        // is enabled.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.app_name))
                .setSubtitle(getString(R.string.title_fingerprint))

                .setConfirmationRequired(false)
                .setNegativeButtonText(getString(R.string.cancel))
                .build();
        // The prompt opens immediately on creation, without waiting for a tap.
        biometricPrompt.authenticate(promptInfo);


        ImageView fingerprintLoginImg = (ImageView) findViewById(R.id.fingerprint_login);
        fingerprintLoginImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the image reopens the prompt after it was dismissed by an error or
                // cancel.
                biometricPrompt.authenticate(promptInfo);
            }
        });
        // The screen's creation is recorded as an analytics event.
        HomeActivity.logFBEvent(2003, "fingerprint_activity_custom");

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
