/*
 * Runs a four-step setup wizard: enter a 6-digit PIN, confirm it, fill in two secret questions
 * with answers, then a done panel. The currentStep field drives both buttons in onClick, and
 * switchLL shows the one panel that matches it. The keypad listeners mirror each keypress into the
 * stepPIN and stepPIN2 text views, and the step checks read those views. onCreate must set
 * sharedPref and the animations before prepareViews, which pre-fills saved values and tints the
 * views. Saving writes the PIN and answers to shared preferences; leaving goes through whereToGo,
 * which returns a result or opens HomeActivity.
 */
package diary.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.kofigyan.stateprogressbar.StateProgressBar;

import diary.R;
import diary.plus.pinlockview.PinLockListener;
import diary.plus.pinlockview.PinLockView;
import diary.plus.plus.Constants;
import diary.plus.plus.RateShareHelper;
import diary.plus.plus.ScreenCaptureHelper;

public class PinCollectionSteps extends MyBaseActivity implements View.OnClickListener{

    /**
     * Log tag, used only by the debug line in savePin.
     */
    private static final String TAG="PIN Steps";
    protected StateProgressBar stateprogressbar;
    TextView stepPinError1,stepPinError2;
    ScrollView stepSecretQuestion;
    Button stepbuttonLeft;
    Button stepbuttonRight;
    TextView stepPIN,stepPIN2;
    Animation anim, fadeInAnim;
    PinLockView mPinLockView,mPinLockView2;
    RelativeLayout stepPINDoneLL;
    /**
     * Wizard position from 1 to 4. It starts at 1 to match the progress bar's state ONE set in
     * prepareViews, and only onClick changes it.
     */
    int currentStep=1;
    /**
     * Assigned in onCreate before prepareViews, which reads the saved PIN and questions from it;
     * savePin writes to the same file.
     */
    SharedPreferences sharedPref;
    Button sharePin;
    /**
     * Re-created from sharedPref on every savePin call.
     */
    SharedPreferences.Editor editor;
    LinearLayout pinEnterLLStep,pinEnterLLStep2,sharePinLL;
    TextInputLayout secretQues1Layout,answer1Layout,secretQues2Layout,answer2Layout;
    ImageButton stepClearPin;
    TextInputEditText secretQues1,answer1,secretQues2,answer2;
    /**
     * Launch extra read in onCreate; it is null when the extra is absent, and then whereToGo takes
     * its result branch because equalsIgnoreCase(null) is false.
     */
    String fromForgotPINORPATTERN;
    /**
     * Set by takeScreenshot when moving from step 2 to 3 and passed to the share helper; if the
     * capture returns null, the share row stays hidden.
     */
    Uri pinUri;
    String pinScreenshotFilename="Diary++_Pin.png";

    //To handle first pin
    private final PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            stepPIN.setText(pin);
            // A full-length entry clears the red blinking hint left by an earlier failed Next.
            removeError(1);
        }

        @Override
        public void onEmpty() {
            stepPIN.setText("");
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            stepPIN.setText(intermediatePin);
        }
    };

    //To handle confirm pin (must match new pin)
    private final PinLockListener mPinLockListener2 = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            stepPIN2.setText(pin);
            // stepPIN2 was just set to pin, so this compares the new entry with the first one. For
            // example, 123456 against 123465 fails, and showError(2) swaps the label to the
            // mismatch text.
            if (stepPIN2.getText().toString().equals(stepPIN.getText().toString())) {
                removeError(2);
            }
            else
            {
                showError(2);
            }

        }

        @Override
        public void onEmpty() {
            stepPIN2.setText("");
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            stepPIN2.setText(intermediatePin);

        }
    };

    /**
     * Calls mutate() so that changing the tint does not change other views that share the same
     * drawable state. The view must have a background, and backgrounds that are not
     * GradientDrawable are left as they are.
     */
    private void applyBackgroundColor(View view) {
        Drawable background = view.getBackground();
        background = background.mutate();

        if (background instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) background;
            shape.setColor(Constants.getThemePrimaryDarkColor());
            shape.setStroke(1, Constants.getThemePrimaryDarkColor());
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before the back press finishes the screen; a later one is lost.
        whereToGo();
        super.onBackPressed();
    }

    /**
     * Uses the focused view's window token; with nothing focused it does nothing.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Reads sharedPref and Constants theme colours, so it must run after sharedPref is assigned in
     * onCreate.
     */
    private void prepareViews() {

        RelativeLayout pinCollectionStepsRL = (RelativeLayout) findViewById(R.id.pinCollectionStepsRL);
        pinCollectionStepsRL.setBackgroundColor(Constants.getThemePrimaryColor());

        String stateArray[] = {getString(R.string.enter_pin_with_newline), getString(R.string.confirm_pin_with_newline), getString(R.string.secret_question_with_newline)};
        // Same three labels in reverse order; with setStateNumberIsDescending below, an Arabic
        // layout still pairs each number with its own label.
        String stateArrayArabic[] = {getString(R.string.secret_question_with_newline), getString(R.string.confirm_pin_with_newline), getString(R.string.enter_pin_with_newline)};

        stateprogressbar = (StateProgressBar) findViewById(R.id.pinstateprogressbar);
        stateprogressbar.setBackgroundColor(Constants.getThemePrimaryDarkColor());
        stateprogressbar.setStateDescriptionColor(Constants.getThemePrimaryDarkColor());
        stateprogressbar.setStateNumberForegroundColor(Constants.getThemePrimaryDarkColor());
        stateprogressbar.setStateDescriptionData(Constants.isArabicLocale?stateArrayArabic:stateArray);
        stateprogressbar.setStateNumberIsDescending(Constants.isArabicLocale);

        stepClearPin=(ImageButton)findViewById(R.id.stepClearPin);
        stepClearPin.setOnClickListener(this);
        pinEnterLLStep=(LinearLayout)findViewById(R.id.pinEnterLLStep);
        pinEnterLLStep2=(LinearLayout)findViewById(R.id.pinEnterLLStep2);
        LinearLayout step1LL = (LinearLayout) findViewById(R.id.step1LL);
        // Same tinting as applyBackgroundColor, done inline for this container.
        Drawable background = step1LL.getBackground();
        background = background.mutate();

        if (background instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) background;
            shape.setColor(Constants.getThemePrimaryDarkColor());
            shape.setStroke(1, Constants.getThemePrimaryDarkColor());
        }


        stepPIN=(TextView)findViewById(R.id.stepPIN);
        stepPIN2=(TextView)findViewById(R.id.stepPIN2);
        Drawable background2 = stepPIN2.getBackground();
        background2 = background2.mutate();

        if (background2 instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) background2;
            shape.setColor(Constants.getThemePrimaryDarkColor());
            shape.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        stepPinError1=(TextView)findViewById(R.id.stepPinError1);
        stepPinError2=(TextView)findViewById(R.id.stepPinError2);
        mPinLockView = (PinLockView) findViewById(R.id.pin_lock_view_step);
        mPinLockView.setPinLockListener(mPinLockListener);
        // Length 6 matches the "< 6" check on step 1, so Next passes only after a full entry.
        mPinLockView.setPinLength(6);

        mPinLockView2 = (PinLockView) findViewById(R.id.pin_lock_view_step2);
        mPinLockView2.setPinLockListener(mPinLockListener2);
        // The confirm keypad uses the same length, so onComplete fires only after all six digits.
        mPinLockView2.setPinLength(6);

        stepSecretQuestion=(ScrollView)findViewById(R.id.stepSecretQuestion);

        stepbuttonLeft=(Button)findViewById(R.id.stepbuttonLeft);
        stepbuttonRight=(Button)findViewById(R.id.stepbuttonRight);
        stepbuttonLeft.setTextColor(Constants.getThemePrimaryDarkColor());
        stepbuttonRight.setTextColor(Constants.getThemePrimaryDarkColor());
        stepbuttonLeft.setOnClickListener(this);
        stepbuttonRight.setOnClickListener(this);

        stateprogressbar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
        // Starts on state one, matching currentStep's starting value of 1.
        stateprogressbar.enableAnimationToCurrentState(true);

        stepPINDoneLL =(RelativeLayout) findViewById(R.id.stepPINDoneLL);

        //Secret Question and Answer
        secretQues1=(TextInputEditText) findViewById(R.id.stepsecretques1);
        answer1=(TextInputEditText) findViewById(R.id.stepsecretans1);
        secretQues2=(TextInputEditText) findViewById(R.id.stepsecretques2);
        answer2=(TextInputEditText) findViewById(R.id.stepsecretans2);
        secretQues1Layout=(TextInputLayout) findViewById(R.id.stepsecretques1Layout);
        answer1Layout=(TextInputLayout) findViewById(R.id.stepsecretans1Layout);
        secretQues2Layout=(TextInputLayout) findViewById(R.id.stepsecretques2Layout);
        answer2Layout=(TextInputLayout) findViewById(R.id.stepsecretans2Layout);

        applyBackgroundColor(secretQues1Layout);
        applyBackgroundColor(answer1Layout);
        applyBackgroundColor(secretQues2Layout);
        applyBackgroundColor(answer2Layout);

        applyBackgroundColor(secretQues1);
        applyBackgroundColor(answer1);
        applyBackgroundColor(secretQues2);
        applyBackgroundColor(answer2);


        //If PIN is previously enabled, populate data from shared preferences
        if(Constants.isPinAvailable())
        {
            stepPIN.setText(sharedPref.getString("diary.plus.plus.pin", ""));
            stepPIN2.setText(sharedPref.getString("diary.plus.plus.pin", ""));
            mPinLockView.setPin(sharedPref.getString("diary.plus.plus.pin", ""));
            mPinLockView2.setPin(sharedPref.getString("diary.plus.plus.pin", ""));
            stepClearPin.setVisibility(View.VISIBLE);
        }

        secretQues1Layout.setDefaultHintTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        secretQues1Layout.setHelperTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));

        answer1Layout.setDefaultHintTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        answer1Layout.setHelperTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));

        secretQues2Layout.setDefaultHintTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        secretQues2Layout.setHelperTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));

        answer2Layout.setDefaultHintTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        answer2Layout.setHelperTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));

        secretQues1.setTextColor(Constants.getThemeTextColor());
        answer1.setTextColor(Constants.getThemeTextColor());
        secretQues2.setTextColor(Constants.getThemeTextColor());
        answer2.setTextColor(Constants.getThemeTextColor());

        // Used only for helper text; validateAndSavePin keeps its own minimum of 3, so the two
        // must be changed together.
        int minLength=3;

        // These keys, spelling included, must match the ones savePin writes or saved questions
        // will not reload.
        secretQues1.setText(sharedPref.getString("diary.plus.plus.sectetQues1", ""));
        // The 50-character limit here is helper text only; validateAndSavePin checks just the
        // minimum length.
        secretQues1Layout.setHelperText(String.format(getString(R.string.max_x_characters),50));

        answer1.setText(sharedPref.getString("diary.plus.plus.answer1", ""));
        answer1Layout.setHelperText(String.format(getString(R.string.min_x_characters),minLength));

        secretQues2.setText(sharedPref.getString("diary.plus.plus.sectetQues2", ""));
        secretQues2Layout.setHelperText(String.format(getString(R.string.max_x_characters),50));

        answer2.setText(sharedPref.getString("diary.plus.plus.answer2", ""));
        answer2Layout.setHelperText(String.format(getString(R.string.min_x_characters),minLength));

        sharePinLL = (LinearLayout) findViewById(R.id.sharePinLL);
        // Tinted like the other containers; the share row itself is shown only after a successful
        // screenshot.
        Drawable sharebackground = sharePinLL.getBackground();
        sharebackground = sharebackground.mutate();

        if (sharebackground instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) sharebackground;
            shape.setColor(Constants.getThemePrimaryDarkColor());
            shape.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        sharePin = (Button) findViewById(R.id.sharePin);
        sharePin.setTextColor(Constants.getThemePrimaryDarkColor());
        sharePin.setOnClickListener(this);


    }

        //Remove animation and revert back to normal state
    private void removeError(int step) {
        if(step==1)
        {
            stepPinError1.setTextColor(ContextCompat.getColor(this, R.color.black));
            stepPinError1.setAnimation(null);
        }
        else if(step==2)
        {
            stepPinError2.setText(getString(R.string.confirm_pin));
            stepPinError2.setTextColor(ContextCompat.getColor(this, R.color.black));
            stepPinError2.setAnimation(null);
        }
    }

    //Saves PIN and secret questions with answers, always returns true
    private boolean savePin() {
        // Concatenating the TextView object logs its toString(), not the typed digits.
        Log.d(TAG, "savePin: "+stepPIN);
        editor = sharedPref.edit();
        // The PIN is taken from stepPIN; by step 3 it has been checked equal to stepPIN2. apply()
        // writes in the background without waiting.
        editor.putString("diary.plus.plus.pin", stepPIN.getText().toString());
        editor.putString("diary.plus.plus.sectetQues1", secretQues1.getText().toString());
        editor.putString("diary.plus.plus.answer1", answer1.getText().toString());
        editor.putString("diary.plus.plus.sectetQues2", secretQues2.getText().toString());
        editor.putString("diary.plus.plus.answer2", answer2.getText().toString());
        // Marks PIN lock as on alongside the saved values in the same commit.
        editor.putBoolean("diary.plus.plus.pinenabled", true);
        editor.apply();
        return true;
    }

    /**
     * Step 1 only turns the existing hint red and blinks it; step 2 also changes the text. anim
     * must already be loaded in onCreate.
     */
    private void showError(int step) {
        if(step==1)
        {
            stepPinError1.setTextColor(ContextCompat.getColor(this, R.color.red));
            stepPinError1.startAnimation(anim);}
        else if(step==2)
        {
            stepPinError2.setText(getString(R.string.pin_doesnt_match));
            stepPinError2.setTextColor(ContextCompat.getColor(this, R.color.red));
            stepPinError2.startAnimation(anim);
        }
    }

    /**
     * Hides all four panels and clears their animations before showing one, so a fade from an
     * earlier switch cannot linger. Any number outside 1–4 falls back to the step 1 panel.
     */
    private void switchLL(int step) {
        pinEnterLLStep.setVisibility(View.GONE);
        pinEnterLLStep.clearAnimation();

        pinEnterLLStep2.setVisibility(View.GONE);
        pinEnterLLStep2.clearAnimation();

        stepSecretQuestion.setVisibility(View.GONE);
        stepSecretQuestion.clearAnimation();


        stepPINDoneLL.setVisibility(View.GONE);
        stepPINDoneLL.clearAnimation();

        switch (step)
        {
            case 1:
                pinEnterLLStep.setVisibility(View.VISIBLE);
                pinEnterLLStep.startAnimation(fadeInAnim);
                break;
            case 2:
                pinEnterLLStep2.setVisibility(View.VISIBLE);
                pinEnterLLStep2.startAnimation(fadeInAnim);
                break;
            case 3:
                stepSecretQuestion.setVisibility(View.VISIBLE);
                stepSecretQuestion.startAnimation(fadeInAnim);
                break;
            case 4:
                stepPINDoneLL.setVisibility(View.VISIBLE);
                stepPINDoneLL.startAnimation(fadeInAnim);
                break;
            default:
                pinEnterLLStep.setVisibility(View.VISIBLE);
                pinEnterLLStep.startAnimation(fadeInAnim);
                break;
        }
    }

    /**
     * Captures the stepPIN2 view, which now holds the confirmed PIN. It is called before switchLL
     * hides that panel.
     */
    private void takeScreenshot() {
        //Take screenshot and show the share option
        pinUri = ScreenCaptureHelper.takeScreenshot(this, stepPIN2, pinScreenshotFilename);
        if(pinUri!=null)
        {
            // The share row appears only when the capture produced a Uri.
            sharePinLL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks Q1, A1, Q2, A2 in that order on trimmed text. The first one that is too short gets an
     * error and focus and returns false without saving. Each field that passes has its old error
     * cleared. For example, "  ab " trims to "ab", whose length is 2, which is below 3, so it
     * fails.
     */
    private boolean validateAndSavePin() {

        int minAnswerLength=3;
        if(secretQues1.getText().toString().trim().length() < minAnswerLength)
        {
            secretQues1Layout.setError(getString(R.string.min_x_characters,minAnswerLength));
            secretQues1.requestFocus();
            return false;
        }
        secretQues1Layout.setError(null);
        if(answer1.getText().toString().trim().length() < minAnswerLength)
        {
            answer1Layout.setError(getString(R.string.min_x_characters,minAnswerLength));
            answer1.requestFocus();
            return false;
        }
        answer1Layout.setError(null);

        if(secretQues2.getText().toString().trim().length() < minAnswerLength)
        {
            secretQues2Layout.setError(getString(R.string.min_x_characters,minAnswerLength));
            secretQues2.requestFocus();
            return false;
        }
        secretQues2Layout.setError(null);
        if(answer2.getText().toString().trim().length() < minAnswerLength)
        {
            answer2Layout.setError(getString(R.string.min_x_characters,minAnswerLength));
            answer2.requestFocus();
            return false;
        }
        answer2Layout.setError(null);
        // Saving happens only after all four checks pass, and the result is savePin's constant
        // true.
        return savePin(); //true

    }

    /**
     * In the recovery flow (the extra is matched case-insensitively) it opens HomeActivity and
     * closes this screen. Otherwise it returns RESULT_OK with pinEnabled=true to the caller,
     * whether or not savePin ran in this visit.
     */
    private void whereToGo() {
        if("diary.plus.plus.pinrecovery".equalsIgnoreCase(fromForgotPINORPATTERN)){
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("pinEnabled", true);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Dispatches the clear, back, next and share buttons; both step buttons branch on currentStep.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            // Empties both text views and both keypads, but currentStep stays the same.
            case R.id.stepClearPin:

                stepPIN.setText("");
                stepPIN2.setText("");
                mPinLockView.setPin("");
                mPinLockView2.setPin("");
                break;
            // Steps back one panel, or leaves through whereToGo from step 1.
            case R.id.stepbuttonLeft:
                if(currentStep==1)
                {
                    whereToGo();
                }
                else if(currentStep==2)
                {
                    currentStep=1;
                    stateprogressbar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
                    stepbuttonRight.setText( getString(R.string.next));
                    switchLL(currentStep);
                }
                else if(currentStep==3)
                {
                    // The keyboard is hidden when leaving the question panel, the only step with
                    // text fields.
                    hideKeyboard();
                    currentStep=2;
                    stepbuttonRight.setText( getString(R.string.next));
                    stateprogressbar.setCurrentStateNumber(StateProgressBar.StateNumber.TWO);
                    switchLL(currentStep);
                }
                else if(currentStep==4)
                {
                    currentStep=3;
                    // Undoes setAllStatesCompleted(true) from the forward move into step 4, so
                    // state three shows as current again.
                    stateprogressbar.setAllStatesCompleted(false);
                    stateprogressbar.setCurrentStateNumber(StateProgressBar.StateNumber.THREE);
                    // Step 3's right button reads Save again because pressing it runs
                    // validateAndSavePin.
                    stepbuttonRight.setText( getString(R.string.save));
                    switchLL(currentStep);

                }
                break;
            case R.id.stepbuttonRight:

                if(currentStep==1) //First Pin Collection
                {
                    // Fewer than six digits blinks the hint and stays put; for example, "1234" has
                    // length 4 and fails.
                    if(stepPIN.getText().length()<6)
                    {
                        showError(currentStep);
                    }
                    else {
                        removeError(currentStep);
                        currentStep=2;
                        stateprogressbar.setCurrentStateNumber(StateProgressBar.StateNumber.TWO);
                        stateprogressbar.enableAnimationToCurrentState(true);
                        stepbuttonLeft.setText(R.string.back);
                        switchLL(currentStep);
                    }
                }
                else if(currentStep ==2)
                {
                    // Exact string equality of the two entries; a pre-filled saved PIN in both
                    // fields passes.
                    if(!stepPIN2.getText().toString().equals(stepPIN.getText().toString())) //Second Pin doesn't match with first Pin
                    {
                        showError(currentStep);
                    }
                    else { //Second Pin matches with first Pin entered
                        // The screenshot is taken before switchLL so stepPIN2 is still visible
                        // when it is captured.
                        takeScreenshot(); //To share using any app
                        removeError(currentStep);
                        currentStep=3;
                        switchLL(currentStep);
                        stepbuttonRight.setText( getString(R.string.save));
                        stateprogressbar.setCurrentStateNumber(StateProgressBar.StateNumber.THREE);
                        stateprogressbar.enableAnimationToCurrentState(true);
                    }

                }
                else if(currentStep==3) //Security Question
                {
                    // Validation also saves, so a passing Save has already persisted the data
                    // before step 4 appears.
                    boolean allValidationIsTrue = validateAndSavePin();
                    if(allValidationIsTrue)
                    {
                        hideKeyboard();
                        currentStep=4;
                        switchLL(currentStep);
                        stepbuttonRight.setText( getString(R.string.close));
                        // Step 4 has no state of its own on the bar, so all states are marked
                        // completed instead.
                        stateprogressbar.setAllStatesCompleted(true);
                        stateprogressbar.enableAnimationToCurrentState(false);
                    }


                }
                else if(currentStep==4)
                {
                    // Close on the done panel leaves the same way as Back on step 1.
                    whereToGo();
                }
                break;
            case R.id.sharePin:
                // Shares the screenshot taken on the step 2 to 3 move; the button is reachable
                // only once the share row was made visible.
                RateShareHelper.shareImage(this, pinUri,false);
                HomeActivity.logFBEvent(7002,"share_pin_backup");
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_collection_steps);
        activityName="PinCollectionSteps";
        // Read before prepareViews and kept for whereToGo; it may be null.
        fromForgotPINORPATTERN =getIntent().getStringExtra("diary.plus.plus.fromForgotPINORPATTERN");
        getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
        getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());
        // Must be assigned before prepareViews, which reads saved values from it straight away.
        sharedPref = getSharedPreferences("word.master.sharedPreferences", Context.MODE_PRIVATE);
        // Both animations are loaded before prepareViews and any click, because showError and
        // switchLL use them.
        anim = AnimationUtils.loadAnimation(this, R.anim.blink);
        fadeInAnim=AnimationUtils.loadAnimation(this, R.anim.fade_in);
        prepareViews();
    }

    @Override
    protected void onResume() {
        // Clears the inherited isAppLocked flag before the base class's onResume runs.
        isAppLocked=false;
        super.onResume();
    }
}
