/*
 * Collects a free-text feedback message and stores it in Firestore, together with a rating passed
 * in through the launching intent. onCreate starts an anonymous Firebase sign-in, binds the views
 * and themes them. Tapping submit swaps the button for a progress bar, then either writes the
 * trimmed text through addFeedback or closes at once when nothing was typed. The Firestore
 * callbacks end the flow: success goes to showThanksAndFinish and failure restores the button.
 * onResume clears the inherited isAppLocked flag before the base class resumes.
 */
package diary.activities;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import diary.R;
import diary.activities.patterns.Pattern;
import diary.activities.patterns.PatternUtils;
import diary.plus.plus.Constants;
import diary.utils.FontUtils;
import diary.utils.KeyboardUtils;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends MyBaseActivity implements View.OnClickListener {


    private EditText feedbackMessage;
    private Button submitFeedback;
    private ProgressBar feedbackProgressBar;
    private Toolbar myToolbar;
    private LinearLayout feedbackRL;
    private NestedScrollView feedbackScrollView;

    private FirebaseFirestore mFireStore;
    private FirebaseAuth mAuth;

    /**
     * Starts an anonymous sign-in tied to this activity's lifecycle. The completion listener is
     * empty, so submit never waits on or checks the result.
     */
    private void SignInAnonymously() {
        mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
            }
        });
    }

    /**
     * This is the single exit for a submit. It runs after a successful write and an empty
     * message.
     */
    private void showThanksAndFinish() {
        KeyboardUtils.hideKeyboard(FeedbackActivity.this);
        Toast.makeText(FeedbackActivity.this, getString(R.string.thankYou), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Writes one document with the "msg" and "rating" fields into the "Feedback" collection.
     * Firestore generates the document ID.
     */
    private void addFeedback(String msg) {

        Map<String, String> feed = new HashMap<>();
        feed.put("msg", msg);
        // The rating comes from an intent extra and is stored as text. For example, 4.5f becomes
        // "4.5", and a missing extra falls back to 0 and is stored as "0.0".
        feed.put("rating", String.valueOf(getIntent().getFloatExtra("diary.plus.plus.ratingKey", 0)));

        // Add a new document with a generated ID
        mFireStore.collection("Feedback")
                .add(feed)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        showThanksAndFinish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    // A failed write says so and brings the button back, so the user can send the
                    // feedback again.
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(FeedbackActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        feedbackProgressBar.setVisibility(View.GONE);
                        submitFeedback.setVisibility(View.VISIBLE);
                    }
                });


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);


        // mAuth must be assigned before SignInAnonymously runs, because that method dereferences
        // it.
        mAuth = FirebaseAuth.getInstance();
        SignInAnonymously();
        mFireStore = FirebaseFirestore.getInstance();


        myToolbar = (Toolbar) findViewById(R.id.feedback_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.feedback_new);
        }


        feedbackRL = (LinearLayout) findViewById(R.id.feedbackRL);
        submitFeedback = findViewById(R.id.submitFeedback);
        submitFeedback.setTextColor(Constants.getThemePrimaryDarkColor());
        submitFeedback.setOnClickListener(this);
        feedbackMessage = findViewById(R.id.feedbackMessage);
        feedbackProgressBar = findViewById(R.id.feedbackProgressBar);
        feedbackScrollView = findViewById(R.id.feedbackScrollView);
        // This must run after every findViewById above. applyTheme and applyPattern dereference
        // the toolbar, layout, message field and scroll view.
        applyTheme();

    }

    private void applyTheme() {
        getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
        getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());
        myToolbar.setBackgroundColor(Constants.getThemePrimaryDarkColor());
        feedbackRL.setBackgroundColor(Constants.getThemePrimaryColor());
        // mutate() gives this EditText its own copy of the background state. Recoloring it then
        // cannot change other views that share the same drawable resource. The fill and the
        // 1-pixel stroke both take the dark theme color.
        Drawable d = feedbackMessage.getBackground().mutate();
        if (d instanceof GradientDrawable) {
            GradientDrawable g = (GradientDrawable) d;
            g.setColor(Constants.getThemePrimaryDarkColor());
            g.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        feedbackMessage.setTextColor(Constants.getThemeTextColor());
        // setTextSize with a bare float treats the value as scaled pixels (sp).
        feedbackMessage.setTextSize(Constants.getThemeFontSize());

        //set font
        FontUtils.SingleRow cf = FontUtils.getCurrentFont(this);
        if (cf != null) {
            try {
                // The font loads without blocking. The message field switches typeface only when
                // onFontRetrieved fires, and until then it keeps its default.
                ResourcesCompat.getFont(this,
                        cf.font,
                        new ResourcesCompat.FontCallback() {
                            @Override
                            public void onFontRetrieved(Typeface typeface) {
                                feedbackMessage.setTypeface(typeface);
                            }

                            @Override
                            public void onFontRetrievalFailed(int reason) {

                            }
                        },
                        null);

            } catch (Resources.NotFoundException e) {

                // A missing font resource is logged as an analytics event, and the text keeps its
                // default typeface.
                HomeActivity.logFBEvent(7631, "font_not_found_feedback");
            }
        }
        feedbackMessage.setHintTextColor(Constants.getThemeTextColor());
        // The pattern is applied last, so it goes on the scroll view after the colors above are
        // set.
        applyPattern();

    }

    private void applyPattern() {
        Pattern p = PatternUtils.getCurrentPattern();
        if (p != null) {
            Drawable d = PatternUtils.getPatternDrawable(FeedbackActivity.this, p);
            feedbackScrollView.setBackground(d);
        }
    }


    @Override
    public void onClick(View v) {
        // Only the submit button registers this activity as its click listener, so it is the only
        // id handled.
        switch (v.getId()) {
            case R.id.submitFeedback:
                // Hiding the button before the write blocks a second submit. Only a failed write
                // shows it again; every other path ends in finish().
                submitFeedback.setVisibility(View.GONE);
                feedbackProgressBar.setVisibility(View.VISIBLE);
                // Trimming makes whitespace-only input count as empty. For example, "   " becomes
                // "" with length 0 and takes the else branch, so no write happens.
                String feedback = feedbackMessage.getText().toString().trim();
                if (feedback.length() > 0) {
                    addFeedback(feedback);

                } else {
                    showThanksAndFinish();
                }
                break;


        }
    }

    @Override
    protected void onResume() {
        // The flag is cleared before super.onResume(), so the base class reads the updated value.
        isAppLocked = false;
        super.onResume();
    }
}
