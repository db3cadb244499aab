/*
 * Tests the rating flow. Setting the stars finishes the rating screen at once and, depending on
 * the rating, leads either to the store page or to the feedback screen, which writes the
 * submission as a JSON file in the feedback folder. rate sets the stars on the RateMeActivity
 * reached from a home screen. rateFromInfo reaches that screen through the Info tab's button. The
 * Back test covers the launch count that decides whether Home finishes or shows the rating screen.
 */
package diary.activities;

import static diary.TestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import diary.ObjectBoxAvailable;
import diary.R;
import diary.fragments.InfoFragment;
import diary.plus.plus.Constants;

/** The rating screen, from the Info tab's rate button and from Back on the Home tab. */
@RunWith(RobolectricTestRunner.class)
public class RateMeActivityTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    private static RateMeActivity rate(ActivityController<HomeActivity> home, float stars) {
        RateMeActivity rateMe = follow(home.get(), RateMeActivity.class).get();
        ((RatingBar) rateMe.findViewById(R.id.ratingBar)).setRating(stars);
        // Changing the bar alone must close the screen; no submit button is involved.
        assertTrue(rateMe.isFinishing());
        return rateMe;
    }

    private static RateMeActivity rateFromInfo(float stars) {
        ActivityController<HomeActivity> home = home();
        fragment(home.get(), InfoFragment.class).getView().findViewById(R.id.rateDiary).performClick();
        return rate(home, stars);
    }

    @Test
    public void aHighRatingOpensTheStorePage() {
        RateMeActivity rateMe = rateFromInfo(5);

        // Five stars lead to the store listing for the app's package, and afterwards the rating
        // prompt is no longer offered.
        Intent store = next(rateMe);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=diary.plus.plus", store.getDataString());
        assertFalse(Constants.canShowRateMe());
    }

    @Test
    public void aLowRatingLeadsToFeedbackStoredWithItsTextAndRating() throws Exception {
        RateMeActivity rateMe = rateFromInfo(2);
        // Two stars lead to the feedback screen instead of the store.
        FeedbackActivity feedback = follow(rateMe, FeedbackActivity.class).get();
        File folder = feedbackFolder();
        // File names present before submitting; list() returns null when the folder does not
        // exist, which counts as empty.
        Set<String> before = new HashSet<>(Arrays.asList(folder.list() != null ? folder.list() : new String[0]));

        ((EditText) feedback.findViewById(R.id.feedbackMessage)).setText("  More moods, please ");
        feedback.findViewById(R.id.submitFeedback).performClick();
        idle();

        // The set difference is the file this submission created, and there must be exactly one.
        Set<String> added = new HashSet<>(Arrays.asList(folder.list()));
        added.removeAll(before);
        assertEquals(1, added.size());
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(new File(folder, added.iterator().next()).toPath())));
        // The padded input is stored trimmed, and the rating is stored as the star count, compared
        // exactly.
        assertEquals("More moods, please", stored.getString("msg"));
        assertEquals(2.0, stored.getDouble("rating"), 0);
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void backOnTheHomeTabLeavesOrShowsTheRatingScreen() {
        ActivityController<HomeActivity> first = home();
        first.get().onBackPressed();
        // On an ordinary launch, Back on the Home tab just closes the app.
        assertTrue(first.get().isFinishing());

        // The fifth launch, not rated yet: Back shows the rating screen instead.
        put("diary.plus.plus.launchCount", 4);
        ActivityController<HomeActivity> fifth = home();
        fifth.get().onBackPressed();
        assertFalse(fifth.get().isFinishing());
        // rate also checks that the rating screen finishes.
        rate(fifth, 4);

        // Once rated, Back closes the app again instead of showing the prompt.
        fifth.get().onBackPressed();
        assertTrue(fifth.get().isFinishing());
    }
}
