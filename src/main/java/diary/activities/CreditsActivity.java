/*
 * Shows the credits screen in the current theme. onCreate inflates the layout, then prepareViews
 * colors the outer panel, toolbar, status bar and navigation bar from the theme colors in
 * Constants. Its last step, applyPattern, draws the selected pattern, if there is one, over the
 * inner relative layout.
 */
package diary.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import diary.R;
import diary.activities.patterns.Pattern;
import diary.activities.patterns.PatternUtils;
import diary.plus.plus.Constants;

public class CreditsActivity extends MyBaseActivity {


    /**
     * Kept as a field so applyPattern can reach it. It is only set once prepareViews has looked it
     * up.
     */
    private RelativeLayout creditsRelativeLayout;

    private void prepareViews() {


        LinearLayout creditsLinearLayout = findViewById(R.id.creditsLinearLayout);
        creditsLinearLayout.setBackgroundColor(Constants.getThemePrimaryColor());

        Toolbar myToolbar = (Toolbar) findViewById(R.id.credits_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.thankYou);
        }
        myToolbar.setBackgroundColor(Constants.getThemePrimaryDarkColor());

        getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
        getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());


        creditsRelativeLayout = findViewById(R.id.creditsRelativeLayout);
        creditsRelativeLayout.setBackgroundColor(Constants.getThemePrimaryColor());


        // This must come after creditsRelativeLayout is assigned above. Called any earlier,
        // applyPattern would dereference a null field.
        applyPattern();

    }

    private void applyPattern() {
        Pattern p = PatternUtils.getCurrentPattern();
        // With no pattern selected, the layout keeps the plain primary color set in prepareViews.
        if (p != null) {
            Drawable d = PatternUtils.getPatternDrawable(CreditsActivity.this, p);
            creditsRelativeLayout.setBackground(d);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        prepareViews();

    }


}
