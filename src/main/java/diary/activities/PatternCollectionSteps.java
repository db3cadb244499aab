/*
 * Walks the user through setting up an unlock pattern in four steps: draw a pattern, draw it again
 * to confirm, enter two secret questions with answers, then a done panel. The field currentStep
 * drives onClick, which moves one step at a time and calls switchLL so only one panel shows. The
 * two grid listeners store pattern hashes in pattern1 and pattern2 and enable or disable the right
 * button as input becomes valid. Moving from step 2 to 3 captures the confirm panel for sharing,
 * and leaving step 3 validates the question fields and then saves everything to shared
 * preferences. whereToGo decides how the screen closes, based on an intent extra.
 */
package diary.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.kofigyan.stateprogressbar.StateProgressBar;

import diary.R;
import diary.plus.plus.Constants;
import diary.plus.plus.RateShareHelper;
import diary.plus.plus.ScreenCaptureHelper;

import java.util.List;

/**
 * activityName and isAppLocked are inherited fields, set in onCreate and onResume.
 */
public class PatternCollectionSteps extends MyBaseActivity implements View.OnClickListener {

    /**
     * anim holds the blink animation loaded in onCreate; fadeInAnim is the one switchLL plays on
     * whichever panel it shows.
     */
    Animation anim, fadeInAnim, fadeOutAnim;
    private static final String TAG = "Pattern Steps";
    /**
     * Step from 1 to 4: 1 draw, 2 confirm, 3 secret questions, 4 done. Only onClick changes it, by
     * one step at a time, and both buttons branch on its value.
     */
    int currentStep = 1;
    protected StateProgressBar stateprogressbar;
    LinearLayout patternEnterLLStep, patternEnterLLStep2;
    TextView steppattern, steppattern2;
    ScrollView stepSecretQuestion;
    PatternLockView mPatternLockView, mPatternLockView2;
    Button stepbuttonLeft, stepbuttonRight;
    /**
     * True once the first grid holds a pattern of at least four dots; at step 1 it makes the left
     * button clear that pattern instead of leaving the screen.
     */
    boolean stepPatternRecorded1 = false;
    RelativeLayout steppatternDoneLL;
    TextInputEditText secretQues1, answer1, secretQues2, answer2;
    TextInputLayout secretQues1Layout, answer1Layout, secretQues2Layout, answer2Layout;

    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    /**
     * Intent extra read in onCreate; when it matches the pattern recovery value, ignoring case,
     * whereToGo opens HomeActivity instead of returning a result. A null value counts as not
     * matching.
     */
    String fromForgotPINORPATTERN;

    LinearLayout sharePatternLL;
    Button sharePattern;
    /**
     * Set by takeScreenshot; when capture fails it is null and the share row is not made visible.
     */
    Uri patternUri;
    /**
     * SHA-1 hash of the accepted first pattern, or empty when none is accepted; this is the value
     * savepattern stores.
     */
    String pattern1 = "";
    /**
     * Hash of the confirm drawing; empty until a confirm drawing completes, and reset whenever the
     * first pattern is cleared or redrawn.
     */
    String pattern2 = "";
    String plainPattern = "";
    String patternScreenshotFilename = "Diary++_Pattern.png";


    // pattern lock view listener
    private PatternLockViewListener mPatternLockViewListener = new PatternLockViewListener() {

        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
            // Runs on every progress callback while the finger moves, replacing any earlier status
            // or error text.
            steppattern.setText(getString(R.string.release_finger_when_done));
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            // Patterns under four dots are rejected: the grid shows the wrong state, input is
            // blocked, both hashes are emptied, and after 500 ms the grid clears without resetting
            // its prompt and input comes back. Example: a three-dot swipe never sets pattern1, so
            // Next stays disabled.
            if (pattern.size() < 4) {
                mPatternLockView.setInputEnabled(false);
                mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                steppattern.setText(String.format(getString(R.string.connect_atlease_x_dots), 4));
                pattern1 = "";
                pattern2 = "";
                new Handler().postDelayed(() -> {
                    clearPatternLockView1(false);
                    mPatternLockView.setInputEnabled(true);
                }, 500L);
                disableRightButton();
            } else {
                // A new first pattern invalidates any earlier confirmation, so the second grid and
                // pattern2 are reset; this also disables the right button, which is why
                // enableRightButton must run after it below.
                clearPatternLockView2(true);

                steppattern.setText(getString(R.string.pattern_recorded));
                stepPatternRecorded1 = true;
                stepbuttonLeft.setText(getString(R.string.clear));

                // patternToSha1 turns the dot sequence into a hash string; the hash, not the dots,
                // is what the confirm grid is compared with and what gets saved.
                pattern1 = PatternLockUtils.patternToSha1(mPatternLockView, pattern);
                plainPattern = PatternLockUtils.patternToString(mPatternLockView, pattern);

                enableRightButton();
            }
        }

        @Override
        public void onCleared() {
            // Clearing the first grid resets both hashes and the confirm grid and disables Next,
            // so no step can proceed with a stale pattern.
            steppattern.setText(getString(R.string.draw_an_unlock_pattern));
            pattern1 = "";
            disableRightButton();
            clearPatternLockView2(true);
            pattern2 = "";
        }
    };


    private PatternLockViewListener mPatternLockViewListener2 = new PatternLockViewListener() {

        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
            steppattern2.setText(getString(R.string.release_finger_when_done));
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            // The confirm drawing is hashed with no minimum-length check; only its equality with
            // pattern1 decides acceptance. Example: a two-dot drawing hashes differently from any
            // accepted four-dot pattern and so fails the comparison below.
            pattern2 = PatternLockUtils.patternToSha1(mPatternLockView2, pattern);

            // On a mismatch the grid shows the wrong state and blocks input, then after 500 ms
            // clears only the second grid, keeping the wrong-pattern text, and allows input again.
            if (pattern1 != null && !pattern1.equals(pattern2)) {
                mPatternLockView2.setInputEnabled(false);
                mPatternLockView2.setViewMode(PatternLockView.PatternViewMode.WRONG);
                steppattern2.setText(getString(R.string.wrong_pattern));
                new Handler().postDelayed(() -> {
                    clearPatternLockView2(false);
                    mPatternLockView2.setInputEnabled(true);
                }, 500L);
                disableRightButton();
            } else {
                // On a match the right button is relabeled Confirm and enabled, which is what lets
                // step 2 advance.
                if (pattern1 != null) {
                    steppattern2.setText(getString(R.string.your_new_unlock_pattern));
                    stepbuttonRight.setText(R.string.confirm);
                    enableRightButton();
                }
            }
        }

        @Override
        public void onCleared() {
            // Clearing the confirm grid drops its hash, so Confirm cannot be pressed until the
            // pattern is drawn again.
            pattern2 = "";
            disableRightButton();
        }
    };

    // Method to change background color dynamically
    private void applyBackgroundColor(View view) {
        // mutate gives this view its own drawable state, so recoloring does not change other views
        // that share the same background resource. Backgrounds that are not a GradientDrawable
        // keep their colors.
        Drawable background = view.getBackground().mutate();

        if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background;

            int primaryDarkColor = Constants.getThemePrimaryDarkColor();
            gradientDrawable.setColor(primaryDarkColor);
            gradientDrawable.setStroke(1, primaryDarkColor);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_collection_steps);
        activityName = "PatternCollectionSteps";

        // Read before prepareViews so whereToGo later knows how this screen was opened; an absent
        // extra gives null.
        fromForgotPINORPATTERN = this.getIntent().getStringExtra("diary.plus.plus.fromForgotPINORPATTERN");

        getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
        getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());

        // Must be assigned before prepareViews, which fills the question fields from it;
        // savepattern writes to the same file.
        sharedPref = this.getSharedPreferences("word.master.sharedPreferences", Context.MODE_PRIVATE);
        anim = AnimationUtils.loadAnimation(this, R.anim.blink);

        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        prepareViews();

    }

    @Override
    protected void onResume() {
        // Reset before super.onResume runs, so the inherited resume logic sees the flag already
        // false while this screen is shown.
        isAppLocked = false;

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The result is set before the back press finishes the screen; a later one is lost.
        whereToGo();
        super.onBackPressed();
    }

    /**
     * Recovery flow opens HomeActivity and finishes; any other entry returns RESULT_OK with
     * pinEnabled set to true and finishes. It is reached from Cancel at step 1, Close at step 4
     * and the back key.
     */
    private void whereToGo() {
        if ("diary.plus.plus.patternRecovery".equalsIgnoreCase(fromForgotPINORPATTERN)) {
            startActivity(new Intent(PatternCollectionSteps.this, HomeActivity.class));
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("pinEnabled", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void prepareViews() {
        RelativeLayout patternCollectionStepsRL = findViewById(R.id.patternCollectionStepsRL);
        patternCollectionStepsRL.setBackgroundColor(Constants.getThemePrimaryColor());

        // Labels for the three progress states. For the Arabic locale the labels are reversed and
        // the state numbers count down, so the bar reads right to left with the draw step still
        // numbered one.
        String descriptions[] = {
                getString(R.string.draw_pattern_with_newline),
                getString(R.string.confirm_pattern_with_newline),
                getString(R.string.secret_question_with_newline)
        };
        String descriptionsRtl[] = {
                getString(R.string.secret_question_with_newline),
                getString(R.string.confirm_pattern_with_newline),
                getString(R.string.draw_pattern_with_newline)
        };

        stateprogressbar = findViewById(R.id.patternstateprogressbar);
        stateprogressbar.setBackgroundColor(Constants.getThemePrimaryDarkColor());
        stateprogressbar.setStateDescriptionColor(Constants.getThemePrimaryDarkColor());
        stateprogressbar.setStateNumberForegroundColor(Constants.getThemePrimaryDarkColor());
        stateprogressbar.setStateDescriptionData(Constants.isArabicLocale ? descriptionsRtl : descriptions);
        stateprogressbar.setStateNumberIsDescending(Constants.isArabicLocale);

        patternEnterLLStep = findViewById(R.id.patternEnterLLStep);
        patternEnterLLStep2 = findViewById(R.id.patternEnterLLStep2);
        patternEnterLLStep2.setBackgroundColor(Constants.getThemePrimaryColor());

        steppattern = findViewById(R.id.steppattern);
        steppattern2 = findViewById(R.id.steppattern2);

        // Apply dynamic background color to TextViews
        Drawable backgroundDrawable = steppattern.getBackground().mutate();
        if (backgroundDrawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) backgroundDrawable;
            int primaryDarkColor = Constants.getThemePrimaryDarkColor();
            gradientDrawable.setColor(primaryDarkColor);
            gradientDrawable.setStroke(1, primaryDarkColor);
        }
        backgroundDrawable = steppattern2.getBackground().mutate();
        if (backgroundDrawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) backgroundDrawable;
            int primaryDarkColor = Constants.getThemePrimaryDarkColor();
            gradientDrawable.setColor(primaryDarkColor);
            gradientDrawable.setStroke(1, primaryDarkColor);
        }

        mPatternLockView = findViewById(R.id.pattern_lock_view_step);
        mPatternLockView.setCorrectStateColor(Constants.getThemePrimaryDarkColor());
        // Each grid gets its own listener: the first records pattern1 and the second checks its
        // drawing against it into pattern2.
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);

        mPatternLockView2 = findViewById(R.id.pattern_lock_view_step2);
        mPatternLockView2.setCorrectStateColor(Constants.getThemePrimaryDarkColor());
        mPatternLockView2.addPatternLockListener(mPatternLockViewListener2);

        stepSecretQuestion = findViewById(R.id.stepSecretQuestion);

        stepbuttonLeft = findViewById(R.id.stepbuttonLeft);
        stepbuttonRight = findViewById(R.id.stepbuttonRight);
        stepbuttonLeft.setTextColor(Constants.getThemePrimaryDarkColor());
        stepbuttonRight.setTextColor(Constants.getThemePrimaryDarkColor());

        stepbuttonLeft.setOnClickListener(this);
        stepbuttonRight.setOnClickListener(this);

        // Next starts disabled; only a completed first pattern of at least four dots enables it.
        disableRightButton();

        stateprogressbar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
        stateprogressbar.enableAnimationToCurrentState(true);

        steppatternDoneLL = findViewById(R.id.steppatternDoneLL);

        // Pattern Confirmation Questions
        secretQues1 = findViewById(R.id.stepsecretques1);
        answer1 = findViewById(R.id.stepsecretans1);
        secretQues2 = findViewById(R.id.stepsecretques2);
        answer2 = findViewById(R.id.stepsecretans2);

        // Initialize the TextInputLayout components
        secretQues1Layout = findViewById(R.id.stepsecretques1Layout);
        answer1Layout = findViewById(R.id.stepsecretans1Layout);
        secretQues2Layout = findViewById(R.id.stepsecretques2Layout);
        answer2Layout = findViewById(R.id.stepsecretans2Layout);

        // Apply the secondary background color to the TextInputLayouts
        applyBackgroundColor(secretQues1Layout);
        applyBackgroundColor(answer1Layout);
        applyBackgroundColor(secretQues2Layout);
        applyBackgroundColor(answer2Layout);

        // Apply the secondary background color to the TextInputEditTexts
        applyBackgroundColor(secretQues1);
        applyBackgroundColor(answer1);
        applyBackgroundColor(secretQues2);
        applyBackgroundColor(answer2);

        // Set hint and helper text color
        secretQues1Layout.setDefaultHintTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        secretQues1Layout.setHelperTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        answer1Layout.setDefaultHintTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        answer1Layout.setHelperTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        secretQues2Layout.setDefaultHintTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        secretQues2Layout.setHelperTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        answer2Layout.setDefaultHintTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        answer2Layout.setHelperTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));

        // Set text color
        secretQues1.setTextColor(Constants.getThemeTextColor());
        answer1.setTextColor(Constants.getThemeTextColor());
        secretQues2.setTextColor(Constants.getThemeTextColor());
        answer2.setTextColor(Constants.getThemeTextColor());

        // Load the saved questions and answers and set the helper texts
        secretQues1.setText(sharedPref.getString("diary.plus.plus.sectetQues1", ""));
        // The minimum of 3 shown here matches the length check in validateAndSavePattern.
        secretQues1Layout.setHelperText(String.format(getString(R.string.min_x_characters), 3));

        answer1.setText(sharedPref.getString("diary.plus.plus.answer1", ""));
        answer1Layout.setHelperText(String.format(getString(R.string.min_x_characters), 3));

        secretQues2.setText(sharedPref.getString("diary.plus.plus.sectetQues2", ""));
        secretQues2Layout.setHelperText(String.format(getString(R.string.min_x_characters), 3));

        answer2.setText(sharedPref.getString("diary.plus.plus.answer2", ""));
        answer2Layout.setHelperText(String.format(getString(R.string.min_x_characters), 3));

        sharePatternLL = findViewById(R.id.sharePatternLL);

        // Apply dynamic background color to Share Pattern LinearLayout
        backgroundDrawable = sharePatternLL.getBackground().mutate();
        if (backgroundDrawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) backgroundDrawable;
            int primaryDarkColor = Constants.getThemePrimaryDarkColor();
            gradientDrawable.setColor(primaryDarkColor);
            gradientDrawable.setStroke(1, primaryDarkColor);
        }

        sharePattern = findViewById(R.id.sharePattern);
        sharePattern.setTextColor(Constants.getThemePrimaryDarkColor());
        // The share button is handled in onClick, which shares patternUri.
        sharePattern.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // getting button resource ID
        int id = v.getId();

        switch (id) {
            // Left button: at step 1 it clears a recorded pattern or leaves the screen; at steps 2
            // to 4 it goes back one step.
            case R.id.stepbuttonLeft:

                if (currentStep == 1) { //currently on pattern input block
                    // With a pattern recorded the button reads Clear; clearing both grids and the
                    // flag turns it back into Cancel, so the next press leaves the screen.
                    if (stepPatternRecorded1) { // Clear pattern on back button
                        clearPatternLockView1(true);
                        clearPatternLockView2(true);
                        stepPatternRecorded1 = false;
                        stepbuttonLeft.setText(getString(R.string.cancel));
                    } else {
                        whereToGo();
                    }
                } else if (currentStep == 2) { //currently on confirm pattern block
                    // Going back to step 1 keeps pattern1, so Next is enabled right away and the
                    // left button offers Clear.
                    currentStep = 1;
                    stateprogressbar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
                    stepbuttonRight.setText(getString(R.string.next));
                    stepbuttonLeft.setText(getString(R.string.clear));
                    switchLL(currentStep);
                    enableRightButton();
                } else if (currentStep == 3) { //currently on secret ques block
                    // The keyboard is hidden before the question fields are hidden, so it does not
                    // stay up over the confirm grid.
                    hideKeyboard();
                    currentStep = 2;
                    stepbuttonRight.setText(getString(R.string.confirm));
                    stateprogressbar.setCurrentStateNumber(StateProgressBar.StateNumber.TWO);
                    switchLL(currentStep);
                } else if (currentStep == 4) { //currently on done block
                    currentStep = 3;
                    // Undoes the all-completed state set when step 4 was reached, before marking
                    // step three current again.
                    stateprogressbar.setAllStatesCompleted(false);
                    stateprogressbar.setCurrentStateNumber(StateProgressBar.StateNumber.THREE);
                    stepbuttonRight.setText(getString(R.string.save));
                    switchLL(currentStep);
                }
                break;
            case R.id.stepbuttonRight:

                // Right button at step 1. If pattern2 is still set, for example after Back from
                // step 2 without redrawing, Confirm stays enabled; otherwise the user must draw
                // the confirm pattern first.
                if (currentStep == 1) {
                    currentStep = 2;
                    stateprogressbar.setCurrentStateNumber(StateProgressBar.StateNumber.TWO);
                    stateprogressbar.enableAnimationToCurrentState(true);
                    stepbuttonLeft.setText(R.string.back);
                    if (pattern2.equals("")) {
                        disableRightButton();
                    } else {
                        enableRightButton();
                        stepbuttonRight.setText(R.string.confirm);
                    }
                    switchLL(currentStep);

                } else if (currentStep == 2) {
                    // The screenshot is taken while the confirm panel is still visible, before
                    // switchLL hides it.
                    takeScreenshot();
                    currentStep = 3;


                    switchLL(currentStep);
                    stepbuttonLeft.setText(R.string.back);
                    stepbuttonRight.setText(getString(R.string.save));
                    stateprogressbar.setCurrentStateNumber(StateProgressBar.StateNumber.THREE);
                    stateprogressbar.enableAnimationToCurrentState(true);
                } else if (currentStep == 3) {
                    // Step 3 advances only if every question and answer passes the length check;
                    // on failure the step stays and the failing field shows its error.
                    if (validateAndSavePattern()) {
                        hideKeyboard();
                        currentStep = 4;

                        switchLL(currentStep);
                        stepbuttonRight.setText(getString(R.string.close));
                        // All states are marked completed and the bar's animation is stopped for
                        // the done panel.
                        stateprogressbar.setAllStatesCompleted(true);
                        stateprogressbar.enableAnimationToCurrentState(false);
                    }

                } else if (currentStep == 4) {
                    whereToGo();
                }
                break;
            case R.id.sharePattern:
                // The share row only becomes visible when takeScreenshot got a non-null URI.
                RateShareHelper.shareImage(this, patternUri, true);
                HomeActivity.logFBEvent(7001, "share_pattern_backup");
                break;
            default:
                break;
        }
    }

    /**
     * Uses the focused view's window token; with no focused view nothing is hidden.
     */
    private void hideKeyboard() {
        // Hide keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Resets both grids and both hashes, since a confirmation depends on the first pattern;
     * clearText false keeps the current error text on the first grid.
     */
    private void clearPatternLockView1(boolean clearText) {
        if (clearText) {
            steppattern.setText(getString(R.string.draw_an_unlock_pattern));
        }
        mPatternLockView.clearPattern();
        pattern1 = "";
        mPatternLockView2.clearPattern();
        pattern2 = "";
        disableRightButton();
    }

    /**
     * Resets only the confirm side; used when the first pattern changes or a confirm attempt
     * fails.
     */
    private void clearPatternLockView2(boolean clearText) {
        mPatternLockView2.clearPattern();
        pattern2 = "";
        disableRightButton();
        if (clearText) {
            steppattern2.setText(getString(R.string.draw_pattern_again_to_confirm));
        }
    }

    /**
     * The disabled look is a grey background and grey text, besides setEnabled(false).
     */
    private void disableRightButton() {
        stepbuttonRight.setEnabled(false);
        stepbuttonRight.setBackgroundResource(R.drawable.grey_button);
        stepbuttonRight.setTextColor(ContextCompat.getColor(this, R.color.gray));
    }

    private void enableRightButton() {
        stepbuttonRight.setEnabled(true);
        stepbuttonRight.setBackgroundResource(R.drawable.white_button);
        stepbuttonRight.setTextColor(Constants.getThemePrimaryDarkColor());
    }

    /**
     * Hides all four panels and stops their animations, then shows only the one for step with a
     * fade-in; any value other than 2 to 4 falls back to the drawing panel.
     */
    private void switchLL(int step) {
        patternEnterLLStep.setVisibility(View.GONE);
        patternEnterLLStep.clearAnimation();
        patternEnterLLStep2.setVisibility(View.GONE);
        patternEnterLLStep2.clearAnimation();
        stepSecretQuestion.setVisibility(View.GONE);
        stepSecretQuestion.clearAnimation();
        steppatternDoneLL.setVisibility(View.GONE);
        steppatternDoneLL.clearAnimation();

        switch (step) {
            case 2:
                patternEnterLLStep2.setVisibility(View.VISIBLE);
                patternEnterLLStep2.startAnimation(fadeInAnim);
                break;
            case 3:
                stepSecretQuestion.setVisibility(View.VISIBLE);
                stepSecretQuestion.startAnimation(fadeInAnim);
                break;
            case 4:
                steppatternDoneLL.setVisibility(View.VISIBLE);
                steppatternDoneLL.startAnimation(fadeInAnim);
                break;
            default:
                patternEnterLLStep.setVisibility(View.VISIBLE);
                patternEnterLLStep.startAnimation(fadeInAnim);
                break;
        }
    }

    // Take screenshot for backup
    private void takeScreenshot() {
        // Take screenshot and show the share option if it was saved
        patternUri = ScreenCaptureHelper.takeScreenshot(this, patternEnterLLStep2, patternScreenshotFilename);
        if (patternUri != null) {
            sharePatternLL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fields are checked in order, and the first that trims to fewer than three characters gets an
     * error and focus, then false is returned; each field that passes has its error cleared.
     * Example: "  ab " trims to "ab", length 2, so it fails.
     */
    private boolean validateAndSavePattern() {
        //if the question/answer length is less then minimum length
        if (secretQues1.getText().toString().trim().length() < 3) {
            secretQues1Layout.setError(getString(R.string.min_x_characters, 3));
            secretQues1.requestFocus();
            return false;
        }
        secretQues1Layout.setError(null);
        if (answer1.getText().toString().trim().length() < 3) {
            answer1Layout.setError(getString(R.string.min_x_characters, 3));
            answer1.requestFocus();
            return false;
        }
        answer1Layout.setError(null);
        if (secretQues2.getText().toString().trim().length() < 3) {
            secretQues2Layout.setError(getString(R.string.min_x_characters, 3));
            secretQues2.requestFocus();
            return false;
        }
        secretQues2Layout.setError(null);
        if (answer2.getText().toString().trim().length() < 3) {
            answer2Layout.setError(getString(R.string.min_x_characters, 3));
            answer2.requestFocus();
            return false;
        }
        answer2Layout.setError(null);
        //if all conditions are satisfied proceed with saving
        return savepattern();
    }

    /**
     * Writes the hash of the first pattern, the untrimmed question and answer text, and the
     * enabled flag. apply commits asynchronously without reporting failure, so this method returns
     * true on every call.
     */
    private boolean savepattern() {
        Log.d(TAG, "savepattern");
        editor = sharedPref.edit();
        editor.putString("diary.plus.plus.patternPref", pattern1); //saving the pattern hash in the editor
        editor.putString("diary.plus.plus.sectetQues1", secretQues1.getText().toString());
        editor.putString("diary.plus.plus.answer1", answer1.getText().toString());
        editor.putString("diary.plus.plus.sectetQues2", secretQues2.getText().toString());
        editor.putString("diary.plus.plus.answer2", answer2.getText().toString());
        editor.putBoolean("diary.plus.plus.patternEnabledPref", true); //enabling the pattern lock
        editor.apply();  //writing the changes to shared preferences
        return true;
    }
}
