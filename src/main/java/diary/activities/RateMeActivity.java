/*
 * Shows a themed five-star rating screen and sends the user on according to the stars picked: four
 * or five go to the store rating helper, fewer open the feedback screen with the rating attached.
 * onCreate builds the toolbar and rating bar, then applies theme colours and an optional
 * background pattern. Any rating change marks the app as rated and closes this screen.
 */
package diary.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import diary.R;
import diary.activities.patterns.Pattern;
import diary.activities.patterns.PatternUtils;
import diary.plus.plus.Constants;
import diary.plus.plus.RateShareHelper;

public class RateMeActivity extends MyBaseActivity implements RatingBar.OnRatingBarChangeListener {

    private Toolbar myToolbar;
    private static final String TAG = "RateMeActivity";
    private RelativeLayout rateMeRL;
    private RelativeLayout rateMeInnerRL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_me);

        myToolbar = findViewById(R.id.rate_me_toolbar);
        // The toolbar must be installed before getSupportActionBar is called; the null check skips
        // title and up-arrow setup if no bar is available.
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.rate_review);
        }

        rateMeRL = findViewById(R.id.rateMeRL);
        rateMeInnerRL = findViewById(R.id.rateMeInnerRL);
        RatingBar ratingBar = findViewById(R.id.ratingBar);

        // Whole-star steps out of five mean a user rating is a whole number, so the 4 threshold
        // below puts 4 and 5 on the store path.
        ratingBar.setStepSize((float) 1.0);
        ratingBar.setNumStars(5);
        ratingBar.setMax(5);
        ratingBar.setOnRatingBarChangeListener(this);

        // Runs after every findViewById, since applyTheme uses all three saved views.
        applyTheme();
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume so the inherited flag is already false when the base
        // onResume runs.
        isAppLocked = false;

        super.onResume();
    }

    private void applyTheme() {
        getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
        getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());
        myToolbar.setBackgroundColor(Constants.getThemePrimaryDarkColor());
        rateMeRL.setBackgroundColor(Constants.getThemePrimaryColor());
        applyPattern();
    }

    private void applyPattern() {
        Pattern selectedPattern = PatternUtils.getCurrentPattern();
        // With no current pattern, the inner layout keeps its layout background.
        if (null != selectedPattern) {
            Drawable bg = PatternUtils.getPatternDrawable(this, selectedPattern);
            rateMeInnerRL.setBackground(bg);
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

        // Marked before branching, so a low rating counts as rated too.
        Constants.setRated();
        Log.d(TAG, "onRatingChanged: " + rating + " " + fromUser);
        // High ratings go to the store, lower ones open the feedback screen
        if (rating >= 4) {
            RateShareHelper.rateTheApp(this);
        } else {
            Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
            // For example, picking 3 stars sends 3.0 as a float under this key.
            feedbackIntent.putExtra("diary.plus.plus.ratingKey", rating);
            startActivity(feedbackIntent);
            Log.d(TAG, "onRatingChanged: pls five feedback!");
        }
        // Finishing after either branch leaves no rating screen under the store or feedback
        // screen.
        finish();
    }
}
