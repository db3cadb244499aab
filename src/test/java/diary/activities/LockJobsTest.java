/*
 * Robolectric tests of the app lock. They cover setting a PIN, a pattern or fingerprint from the
 * Settings switches, unlocking at launch, resetting a forgotten PIN with the secret answers,
 * turning the lock off, locking again once the app is left, and the order in which launch picks a
 * lock screen. Robolectric does not open the next screen by itself, so each test reads the intent
 * an activity started, with next or getNextStartedActivityForResult, and builds that screen with
 * start. Results of the set-up steps go back to Home through receiveResult, and that is where the
 * switches turn on.
 */
package diary.activities;

import static diary.TestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;


import diary.ObjectBoxAvailable;
import diary.R;
import diary.plus.plus.Constants;

@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    @Before
    public void setUp() {
        laterLaunch();
    }

    /** Settings: PIN switch, the four steps; then the app opens only with that PIN. */
    @Test
    public void setAPinInTheStepsThenOpenTheAppWithIt() {
        // Before any lock is set, launch gives a Home intent.
        ActivityController<HomeActivity> home = start(HomeActivity.class, launch());
        HomeActivity h = home.get();
        // The switch asks for confirmation first; yes starts the PIN steps for a result.
        click(h, R.id.lockSwitch);
        answerDialog(true);
        ShadowActivity.IntentForResult forResult = shadowOf(h).getNextStartedActivityForResult();
        // The steps screen is built from the very intent Home started, so its result can later be
        // passed back to Home.
        ActivityController<PinCollectionSteps> stepsScreen = start(PinCollectionSteps.class, forResult.intent);
        PinCollectionSteps steps = stepsScreen.get();

        tapPin(steps.findViewById(R.id.pin_lock_view_step), "123456");
        click(steps, R.id.stepbuttonRight);
        // A confirmation that differs from the first PIN keeps the screen at step 2; the matching
        // one moves on to the share step.
        tapPin(steps.findViewById(R.id.pin_lock_view_step2), "123450");
        click(steps, R.id.stepbuttonRight);
        assertEquals(2, steps.currentStep); // a confirmation that differs is refused
        tapPin(steps.findViewById(R.id.pin_lock_view_step2), "123456");
        click(steps, R.id.stepbuttonRight);
        assertEquals(View.VISIBLE, steps.findViewById(R.id.sharePinLL).getVisibility());
        answerSecretQuestions(steps);
        click(steps, R.id.stepbuttonRight);
        click(steps, R.id.sharePin); // the PIN picture goes to the share sheet: no relock for it
        assertEquals(Intent.ACTION_CHOOSER, next(steps).getAction());
        // The steps screen goes through stop and restart, as when the share sheet covered it, and
        // still starts no lock screen.
        stepsScreen.pause().stop().restart().start().resume();
        idle(3000);
        assertNull(next(steps));
        click(steps, R.id.stepbuttonRight);
        assertTrue(steps.isFinishing());
        // Passing the steps' result code and intent to Home is what turns the PIN switch on.
        shadowOf(h).receiveResult(forResult.intent, shadowOf(steps).getResultCode(), shadowOf(steps).getResultIntent());
        idle(3000);
        assertTrue(((CompoundButton) h.findViewById(R.id.lockSwitch)).isChecked());

        PinLockActivity lock = start(PinLockActivity.class, launch()).get();
        tapPin(lock.findViewById(R.id.pin_lock_view), "65432");
        // The check runs only once six digits are in: after 65432 no error shows, and the added 1
        // makes 654321, which is wrong and opens nothing.
        assertEquals(View.GONE, lock.findViewById(R.id.wrongPin).getVisibility()); // not complete yet
        tapPin(lock.findViewById(R.id.pin_lock_view), "1");
        assertEquals(View.VISIBLE, lock.findViewById(R.id.wrongPin).getVisibility());
        assertNull(next(lock));
        tapPin(lock.findViewById(R.id.pin_lock_view), "123456");
        // The right PIN starts Home and finishes the lock screen.
        assertEquals(HomeActivity.class.getName(), next(lock).getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }

    /** Settings: pattern switch, draw and confirm, questions; then the app opens only with that pattern. */
    @Test
    public void setAPatternThenOpenTheAppWithIt() {
        HomeActivity h = start(HomeActivity.class, launch()).get();
        click(h, R.id.patternLockSwitch);
        answerDialog(true);
        ShadowActivity.IntentForResult forResult = shadowOf(h).getNextStartedActivityForResult();
        PatternCollectionSteps steps = start(PatternCollectionSteps.class, forResult.intent).get();

        // Dots are given by index; the first pattern uses five of them.
        draw(steps.findViewById(R.id.pattern_lock_view_step), 0, 1, 2, 5, 8);
        click(steps, R.id.stepbuttonRight);
        draw(steps.findViewById(R.id.pattern_lock_view_step2), 0, 1, 2, 5);
        // A four-dot confirmation that differs from the first pattern leaves Next disabled.
        assertFalse(steps.findViewById(R.id.stepbuttonRight).isEnabled()); // not the same pattern
        draw(steps.findViewById(R.id.pattern_lock_view_step2), 0, 1, 2, 5, 8);
        click(steps, R.id.stepbuttonRight);
        assertEquals(View.VISIBLE, steps.findViewById(R.id.sharePatternLL).getVisibility());
        answerSecretQuestions(steps);
        click(steps, R.id.stepbuttonRight);
        click(steps, R.id.stepbuttonRight);
        // As for the PIN, Home only sees the result once it is passed back by hand.
        shadowOf(h).receiveResult(forResult.intent, shadowOf(steps).getResultCode(), shadowOf(steps).getResultIntent());
        idle(3000);
        assertTrue(((CompoundButton) h.findViewById(R.id.patternLockSwitch)).isChecked());

        PatternLockActivity lock = start(PatternLockActivity.class, launch()).get();
        // A wrong pattern shows the error and starts no screen.
        draw(lock.findViewById(R.id.pattern_lock_view), 0, 1, 2, 5);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.wrongPattern).getVisibility());
        assertNull(next(lock));
        draw(lock.findViewById(R.id.pattern_lock_view), 0, 1, 2, 5, 8);
        assertEquals(HomeActivity.class.getName(), next(lock).getComponent().getClassName());
    }

    /** Settings: fingerprint switch and confirm; then the app opens through the prompt. */
    @Test
    public void turnTheFingerprintLockOnThenOpenTheAppThroughThePrompt() {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager and fingerprint shadows report hardware and one enrolled finger
        // before the switch is used.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        HomeActivity h = start(HomeActivity.class, launch()).get();
        click(h, R.id.fingerPrintLockSwitch);
        answerDialog(true);
        assertTrue(Constants.isFingerPrintEnabled());

        FingerPrintActivity lock = start(FingerPrintActivity.class, launch()).get();
        // One failed prompt starts nothing; the later success starts Home.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle(3000);
        assertNull(next(lock));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(3000);
        assertEquals(HomeActivity.class.getName(), next(lock).getComponent().getClassName());
    }

    /** Lock screen: forgot PIN, the secret answers, a new PIN; the app then opens with the new one. */
    @Test
    public void forgetThePinAndResetItWithTheSecretAnswers() {
        pinSet("123456");
        PinLockActivity lock = start(PinLockActivity.class, launch()).get();
        // Forgot PIN leads to the recovery screen, which shows the question given when the PIN was
        // set.
        click(lock, R.id.forgotPin);
        PinRecoveryActivity recovery = start(PinRecoveryActivity.class, next(lock)).get();
        assertEquals("First pet?", ((TextView) recovery.findViewById(R.id.reset_ques1)).getText().toString());
        type(recovery, R.id.reset_secretans1, "rex");
        type(recovery, R.id.reset_secretans2, "Bergen");
        // A wrong second answer sets the error on that field and starts no screen; the corrected
        // answer opens the PIN steps.
        click(recovery, R.id.resetPin);
        assertNull(next(recovery));
        assertEquals(recovery.getString(R.string.answer_is_incorrect),
                ((TextInputLayout) recovery.findViewById(R.id.reset_secretans2Layout)).getError().toString());
        type(recovery, R.id.reset_secretans2, "oslo");
        click(recovery, R.id.resetPin);

        PinCollectionSteps steps = start(PinCollectionSteps.class, next(recovery)).get();
        // The stored PIN is cleared first, then the new one is entered and confirmed; the last two
        // Next presses pass the remaining steps, and the steps then start Home.
        click(steps, R.id.stepClearPin);
        tapPin(steps.findViewById(R.id.pin_lock_view_step), "777888");
        click(steps, R.id.stepbuttonRight);
        tapPin(steps.findViewById(R.id.pin_lock_view_step2), "777888");
        click(steps, R.id.stepbuttonRight);
        click(steps, R.id.stepbuttonRight);
        click(steps, R.id.stepbuttonRight);
        assertEquals(HomeActivity.class.getName(), next(steps).getComponent().getClassName());

        lock = start(PinLockActivity.class, launch()).get();
        // The old PIN now opens nothing; only the new one starts Home.
        tapPin(lock.findViewById(R.id.pin_lock_view), "123456");
        assertNull(next(lock));
        tapPin(lock.findViewById(R.id.pin_lock_view), "777888");
        assertEquals(HomeActivity.class.getName(), next(lock).getComponent().getClassName());
    }

    /** Settings: PIN switch off; the next launch goes straight home. */
    @Test
    public void turnThePinLockOff() {
        pinSet("123456");
        PinLockActivity lock = start(PinLockActivity.class, launch()).get();
        tapPin(lock.findViewById(R.id.pin_lock_view), "123456");
        // Home is entered through the lock, as a user would reach Settings.
        HomeActivity h = start(HomeActivity.class, next(lock)).get();
        click(h, R.id.lockSwitch);
        assertFalse(Constants.isPinLockEnabled());
        // With the PIN switch off, launch again goes straight to Home.
        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
    }

    /** Moving between the app's screens or rotating keeps it open; leaving the app and coming back shows the lock. */
    @Test
    public void leaveTheAppAndComeBackToTheLockScreen() {
        pinSet("123456");
        PinLockActivity first = start(PinLockActivity.class, launch()).get();
        tapPin(first.findViewById(R.id.pin_lock_view), "123456");
        ActivityController<HomeActivity> home = start(HomeActivity.class, next(first));
        // Editing the PIN from Home and coming back follows the order of a real switch between
        // screens: Home pauses, the steps start, Home stops, the steps pause, Home resumes, and
        // the steps are destroyed. No lock screen may start.
        click(home.get(), R.id.pinEdit);
        Intent edit = next(home.get());
        home.pause();
        ActivityController<PinCollectionSteps> steps = Robolectric.buildActivity(PinCollectionSteps.class, edit).setup();
        home.stop();
        steps.pause();
        home.restart().start().resume();
        steps.stop().destroy();
        idle(3000);
        assertNull(next(home.get()));
        home.recreate(); // a rotation recreates the screen inside the app
        idle(3000);
        assertNull(next(home.get()));

        // Home stopping with no other app screen started, then resuming, is taken as leaving the
        // app: a PIN lock screen starts, marked with the purposeful-lock extra.
        home.pause().stop();
        home.restart().start().resume();
        idle(3000);
        Intent relock = next(home.get());
        assertEquals(PinLockActivity.class.getName(), relock.getComponent().getClassName());
        assertEquals(Constants.LOCK_PURPOSEFULLY_VAL, relock.getStringExtra(Constants.LOCK_PURPOSEFULLY_KEY));
        home.pause();
        // The lock covers Home, and the correct PIN just finishes it.
        PinLockActivity lock = start(PinLockActivity.class, relock).get();
        home.stop();
        tapPin(lock.findViewById(R.id.pin_lock_view), "123456");
        assertTrue(lock.isFinishing());
        assertNull(next(lock)); // back to the screen it covered
    }

    @Test
    public void theLockScreenChosenIsFingerprintThenPatternThenPin() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        pinSet("123456");
        // Any stored pattern with its enabled flag is enough here, since only which screen launch
        // picks is checked.
        put("diary.plus.plus.patternPref", "x");
        put("diary.plus.plus.patternEnabledPref", true);
        Constants.setFingerPrintEnabled(true);
        assertEquals(FingerPrintActivity.class.getName(), launch().getComponent().getClassName());
        Constants.setFingerPrintEnabled(false);
        assertEquals(PatternLockActivity.class.getName(), launch().getComponent().getClassName());
        put("diary.plus.plus.patternEnabledPref", false);
        assertEquals(PinLockActivity.class.getName(), launch().getComponent().getClassName());
    }

    /** The two secret questions and answers of the set-up steps. */
    private static void answerSecretQuestions(Activity steps) {
        type(steps, R.id.stepsecretques1, "First pet?");
        type(steps, R.id.stepsecretans1, "Rex");
        type(steps, R.id.stepsecretques2, "Home town?");
        type(steps, R.id.stepsecretans2, "Oslo");
    }
}
