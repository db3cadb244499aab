/*
 * Asks the two stored security questions and, once both typed answers match the saved ones
 * ignoring case, opens the steps that set a new PIN or a new pattern. Which flow opens, and which
 * lock screen Back returns to, are both chosen by the fromForgotPINORPATTERN extra:
 * "diary.plus.plus.pinrecovery" or "diary.plus.plus.patternRecovery". onCreate reads the extras
 * and opens the preferences file before calling prepareViews, because prepareViews uses both. On
 * Back the lock-purpose extra is handed back to the lock screen so it keeps the same behaviour.
 */
package diary.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import diary.R;
import diary.plus.plus.Constants;

public class PinRecoveryActivity extends MyBaseActivity implements View.OnClickListener {

    Animation anim;
    TextInputLayout answer1Layout;
    TextInputLayout answer2Layout;
    /**
     * Lock-purpose extra from the launching intent, forwarded to the lock screen reopened on Back.
     */
    private String LockWithInAPP;
    /**
     * Recovery kind sent by the lock screen. It selects both backIntent and the setup flow opened
     * after correct answers.
     */
    private String fromForgotPINORPATTERN;
    TextInputEditText answer1;
    TextInputEditText answer2;
    TextView ques1;
    TextView ques2;

    Button resetPin;
    Intent backIntent;

    SharedPreferences sharedPref;

    /**
     * Recolors the fill and the 1-pixel stroke with the theme's dark color. This happens only for
     * GradientDrawable backgrounds; other drawable types are left as they are.
     */
    private void applyBackgroundColor(View v) {
        Drawable wrappedBackground = v.getBackground().mutate();
        if (wrappedBackground instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) wrappedBackground;
            shape.setColor(Constants.getThemePrimaryDarkColor());
            shape.setStroke(1, Constants.getThemePrimaryDarkColor());
        }
    }
    /**
     * Type 1 or 2 selects a stored question key. Any other type, or a key that was never saved,
     * yields an empty string, so the label shows blank.
     */
    private String getQuestion(int type) {
        if (type == 1) {
            return sharedPref.getString("diary.plus.plus.sectetQues1", "");
        } else if (type == 2) {
            return sharedPref.getString("diary.plus.plus.sectetQues2", "");
        } else {
            return "";
        }
    }

    /**
     * Same key scheme as getQuestion. A missing answer reads as an empty string, which equals an
     * empty input field.
     */
    private String getAnswer(int type) {
        if (type == 1) {
            return sharedPref.getString("diary.plus.plus.answer1", "");
        } else if (type == 2) {
            return sharedPref.getString("diary.plus.plus.answer2", "");
        } else {
            return "";
        }
    }

    private void prepareViews() {
        RelativeLayout pinRecoveryRelativeLayout = findViewById(R.id.pinRecoveryRL);
        pinRecoveryRelativeLayout.setBackgroundColor(Constants.getThemePrimaryColor());
        answer1Layout = findViewById(R.id.reset_secretans1Layout);
        answer2Layout = findViewById(R.id.reset_secretans2Layout);
        answer1 = findViewById(R.id.reset_secretans1);
        answer2 = findViewById(R.id.reset_secretans2);
        // Hint and helper text take the theme text color so the labels match the typed answers on
        // the themed background.
        answer1Layout.setDefaultHintTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        answer1Layout.setHelperTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        answer2Layout.setDefaultHintTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        answer2Layout.setHelperTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        answer1.setTextColor(Constants.getThemeTextColor());
        answer2.setTextColor(Constants.getThemeTextColor());
        applyBackgroundColor(answer1Layout);
        applyBackgroundColor(answer2Layout);
        applyBackgroundColor(answer1);
        applyBackgroundColor(answer2);
        ques1 = findViewById(R.id.reset_ques1);
        ques2 = findViewById(R.id.reset_ques2);
        resetPin = findViewById(R.id.resetPin);
        resetPin.setTextColor(Constants.getThemePrimaryDarkColor());
        anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        ques1.setText(getQuestion(1));
        ques2.setText(getQuestion(2));
        ques1.startAnimation(anim);
        ques2.startAnimation(anim);
        resetPin.setOnClickListener(this);
        // The recovery kind decides which lock screen onBackPressed reopens: PinLockActivity for
        // pinrecovery, PatternLockActivity for patternRecovery.
        if (fromForgotPINORPATTERN != null && fromForgotPINORPATTERN.equalsIgnoreCase("diary.plus.plus.pinrecovery")) {
            backIntent = new Intent(PinRecoveryActivity.this, PinLockActivity.class);
        } else if (fromForgotPINORPATTERN != null && fromForgotPINORPATTERN.equalsIgnoreCase("diary.plus.plus.patternRecovery")) {
            backIntent = new Intent(PinRecoveryActivity.this, PatternLockActivity.class);
        }
    }

    @Override
    public void onBackPressed() {
        // After the default handling finishes this screen, it reopens the lock screen chosen in
        // prepareViews, re-adding the purposeful-lock marker when it was received.
        super.onBackPressed();
        if (Constants.LOCK_PURPOSEFULLY_VAL.equals(LockWithInAPP)) {
            backIntent.putExtra(Constants.LOCK_PURPOSEFULLY_KEY, Constants.LOCK_PURPOSEFULLY_VAL);
        }
        startActivity(backIntent);
    }

    @Override
    public void onClick(View v) {
        // Answers are checked in order and checking stops at the first mismatch. For example, a
        // wrong answer 1 sets its error and focuses field 1, leaving answer 2 unchecked.
        // setError(null) clears an error left from an earlier attempt once that answer matches.
        switch (v.getId()) {
            case R.id.resetPin:
                Intent intent = null;
                if (getAnswer(1).equalsIgnoreCase(answer1.getText().toString())) {
                    answer1Layout.setError(null);
                } else {
                    answer1Layout.setError(getString(R.string.answer_is_incorrect));
                    answer1.requestFocus();
                    break;
                }
                if (getAnswer(2).equalsIgnoreCase(answer2.getText().toString())) {
                    answer2Layout.setError(null);
                } else {
                    answer2Layout.setError(getString(R.string.answer_is_incorrect));
                    answer2.requestFocus();
                    break;
                }
                // Both answers matched. The recovery kind selects PinCollectionSteps or
                // PatternCollectionSteps and passes the same kind on to it.
                if (fromForgotPINORPATTERN != null && fromForgotPINORPATTERN.equalsIgnoreCase("diary.plus.plus.pinrecovery")) {
                    intent = new Intent(PinRecoveryActivity.this, PinCollectionSteps.class);
                    intent.putExtra("diary.plus.plus.fromForgotPINORPATTERN", "diary.plus.plus.pinrecovery");
                } else if (fromForgotPINORPATTERN != null && fromForgotPINORPATTERN.equalsIgnoreCase("diary.plus.plus.patternRecovery")) {
                    intent = new Intent(PinRecoveryActivity.this, PatternCollectionSteps.class);
                    intent.putExtra("diary.plus.plus.fromForgotPINORPATTERN", "diary.plus.plus.patternRecovery");
                }
                startActivity(intent);
                // Finishing means the new-PIN or new-pattern flow does not return to this question
                // screen.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityName = "PinRecoveryActivity";
        LockWithInAPP = getIntent().getStringExtra(Constants.LOCK_PURPOSEFULLY_KEY);
        setContentView(R.layout.activity_pin_recovery);
        // Must be read before prepareViews, which uses it to pick backIntent.
        fromForgotPINORPATTERN = getIntent().getStringExtra("diary.plus.plus.fromForgotPINORPATTERN");
        // Same file PinLockActivity uses, where the questions and answers sit beside the PIN.
        sharedPref = this.getSharedPreferences("word.master.sharedPreferences", Context.MODE_PRIVATE);
        prepareViews();
        getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
        getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());

    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume, the opposite of the lock screen, so the base class's
        // resume runs with the app not flagged as locked.
        isAppLocked = false;
        super.onResume();
    }
}
