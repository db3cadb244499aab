/*
 * Collects a PIN and two secret question/answer pairs, pre-filling every field from the stored
 * preferences. A save click checks the fields in a fixed order and stops at the first that fails.
 * When all pass, the values go back to the same preferences with a PIN-enabled flag. The screen
 * then either opens HomeActivity, when launched from the recovery action, or finishes with an OK
 * result for its caller. onCreate must load the preferences before setupViews, because setupViews
 * reads them straight away.
 */
package diary.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

import diary.plus.plus.R;
import diary.plus.plus.Constants;

public class PinCollectionActivity extends MyBaseActivity implements View.OnClickListener{

    /**
     * Opened in onCreate and read by both setupViews and savePin, so it must be assigned before
     * either of them runs.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    MaterialEditText pinInput, reenterPinInput, secretQuestion1Input;
    MaterialEditText secretAnswer1Input, secretQuestion2Input, secretAnswer2Input;
    METValidator samePinValidator;
    Button saveButton;
    /**
     * Holds the launching intent's extra, or null when there is none. equalsIgnoreCase returns
     * false for null, so a missing extra takes the normal result path in returnToCaller.
     */
    String fromAction;

    private void setupViews(){
        // view setup
        ((RelativeLayout) findViewById(R.id.pinCollectionRelativeLayout)).setBackgroundColor(Constants.getThemePrimaryColor());
        pinInput = (MaterialEditText) findViewById(R.id.enterPin);
        reenterPinInput = (MaterialEditText) findViewById(R.id.reenterPin);
        secretQuestion1Input = (MaterialEditText) findViewById(R.id.secretques1);
        secretAnswer1Input = (MaterialEditText) findViewById(R.id.secretans1);
        secretQuestion2Input = (MaterialEditText) findViewById(R.id.secretques2);
        secretAnswer2Input = (MaterialEditText) findViewById(R.id.secretans2);

        // Both PIN fields get the stored PIN, so an unchanged existing PIN passes the match check
        // without retyping. On first use every field starts empty.
        pinInput.setText(prefs.getString("diary.plus.plus.pin", ""));
        reenterPinInput.setText(prefs.getString("diary.plus.plus.pin", ""));
        secretQuestion1Input.setText(prefs.getString("diary.plus.plus.sectetQues1", ""));
        secretQuestion1Input.setHelperText(String.format(getString(R.string.max_x_characters), 50));
        secretAnswer1Input.setText(prefs.getString("diary.plus.plus.answer1", ""));
        secretAnswer1Input.setHelperText(String.format(getString(R.string.min_x_characters), 3));
        secretQuestion2Input.setText(prefs.getString("diary.plus.plus.sectetQues2", ""));
        secretQuestion2Input.setHelperText(String.format(getString(R.string.max_x_characters), 50));
        secretAnswer2Input.setText(prefs.getString("diary.plus.plus.answer2", ""));
        secretAnswer2Input.setHelperText(String.format(getString(R.string.min_x_characters), 3));

        // create pin validator
        samePinValidator = new METValidator(getString(R.string.pin_is_not_same_as_above)) {

            @Override
            public boolean isValid(CharSequence text, boolean isEmpty) {
                // Only the re-entered text is trimmed. For example, "123456 " in the first field
                // against "123456" here does not match.
                String pinText = pinInput.getText().toString();
                String reenterPinText = text.toString().trim();

                // Length is tested before equality, so a short re-entry shows the minimum-digits
                // message rather than the mismatch one. Each failure resets the single message
                // this validator object keeps.
                if(reenterPinText.length() < 6) {
                    setErrorMessage(String.format(getString(R.string.min_x_digits), 6));
                    return false;
                }
                if(reenterPinText.equals(pinText))
                    return true;
                else{
                    setErrorMessage(getString(R.string.pin_doesnt_match));
                    return false;
                }
            }
        };

        saveButton = (Button) findViewById(R.id.savePin);
        saveButton.setTextColor(Constants.getThemePrimaryDarkColor());
        saveButton.setOnClickListener(this);
    }

    /**
     * Stores the text as typed, without trimming, although the validators measured trimmed length.
     * apply() writes in the background before the screen returns.
     */
    private void savePin(){
        hideKeyboard();
        editor = prefs.edit();
        editor.putString("diary.plus.plus.pin", pinInput.getText().toString());
        editor.putString("diary.plus.plus.sectetQues1", secretQuestion1Input.getText().toString());
        editor.putString("diary.plus.plus.answer1", secretAnswer1Input.getText().toString());
        editor.putString("diary.plus.plus.sectetQues2", secretQuestion2Input.getText().toString());
        editor.putString("diary.plus.plus.answer2", secretAnswer2Input.getText().toString());

        editor.putBoolean("diary.plus.plus.pinenabled", true);
        editor.apply();

        returnToCaller();
    }

    private void returnToCaller(){
        // The recovery action opens HomeActivity as a new screen instead of handing a result back.
        if("diary.plus.plus.pinrecovery".equalsIgnoreCase(fromAction)){
            // start new activity
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
        else{
            //normal operation
            Intent retParam = new Intent();
            // Lets the calling screen learn that a PIN is now set.
            retParam.putExtra("pinEnabled", true);
            setResult(RESULT_OK, retParam);
            finish();
        }
    }

    private void hideKeyboard(){
        // getCurrentFocus can be null when no view has focus, and then the keyboard is left alone.
        View view = this.getCurrentFocus();
        if(view != null){
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds a fresh validator on each call and picks the wording by kind. For example, (6, true)
     * formats min_x_digits with 6, and (3, false) formats min_x_characters with 3.
     */
    MinLengthValidator createValidator(int minLength, boolean isNumeric){
        MinLengthValidator validator = new MinLengthValidator("", minLength);

        if(isNumeric){
            validator.setErrorMessage(String.format(getString(R.string.min_x_digits), minLength));
        }
        else{
            validator.setErrorMessage(String.format(getString(R.string.min_x_characters), minLength));
        }
        return validator;
    }

    static class MinLengthValidator extends METValidator{
        int minLength;

        MinLengthValidator(String errorMessage, int minLength) {
            super(errorMessage);
            this.minLength = minLength;
        }

        @Override
        public boolean isValid(CharSequence text, boolean isEmpty) {
            // Counts characters after trimming and ignores isEmpty. For example, "  ab " has
            // length 2 and fails a minimum of 3. Digits are not enforced, only length.
            return text.toString().trim().length() >= minLength;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before the back press finishes the screen; a later one is lost.
        returnToCaller();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.savePin:{
                // check for pin length of min 6 digits
                if(!pinInput.validateWith(createValidator(6, true))){
                    pinInput.requestFocus();
                    return;
                }

                // check for validity of reentered pin
                if(!reenterPinInput.validateWith(samePinValidator)){
                    reenterPinInput.requestFocus();
                    return;
                }

                // check for validity of secretquestion1 length
                if(!secretQuestion1Input.validateWith(createValidator(3, false))){
                    secretQuestion1Input.requestFocus();
                    return;
                }

                // check for validity of secretanswer1 length
                if(!secretAnswer1Input.validateWith(createValidator(3, false))){
                    secretAnswer1Input.requestFocus();
                    return;
                }

                // check for validity of secretquestion2 length
                if(!secretQuestion2Input.validateWith(createValidator(3, false))){
                    secretQuestion2Input.requestFocus();
                    return;
                }

                // check for validity of secretanswer2 length
                if(!secretAnswer2Input.validateWith(createValidator(3, false))){
                    secretAnswer2Input.requestFocus();
                    return;
                }

                // Reached only when all six fields pass, in the order above.
                savePin();
                break;
            }

            default: break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_collection);

        // get the calling action and the shared preferences
        fromAction = getIntent().getStringExtra("diary.plus.plus.fromForgotPINORPATTERN");
        // MODE_PRIVATE keeps the file to this app. The same file name must be used wherever the
        // PIN is read back.
        prefs = getSharedPreferences("word.master.sharedPreferences", MODE_PRIVATE);

        // setup views and listeners
        setupViews();

        // make status bar and navigation bar color same as selected color
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
            getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the base teardown, and only acts if some view still holds focus.
        hideKeyboard();
    }

    @Override
    protected void onResume() {
        // Cleared before the base class's onResume runs, so that method already sees the unlocked
        // value.
        isAppLocked = false;
        super.onResume();
    }
}
