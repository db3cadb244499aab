/*
 * Checks that whitespace-only feedback finishes the screen and writes nothing, by comparing the
 * feedback folder's listing before and after submit.
 */
package diary.activities;

import static diary.TestKit.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import diary.R;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /** An empty or blank message thanks the user and closes without storing anything. */
    @Test
    public void blankFeedbackIsNotStored() {
        File folder = feedbackFolder();
        String[] before = folder.list();
        // The screen is started with a rating of 1 in its intent.
        Intent intent = new Intent().putExtra("diary.plus.plus.ratingKey", 1f);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();

        ((EditText) feedback.findViewById(R.id.feedbackMessage)).setText("   ");
        feedback.findViewById(R.id.submitFeedback).performClick();
        idle();

        assertTrue(feedback.isFinishing());
        // Any file written would change the listing. Two null listings also count as equal, so a
        // folder that did not exist must still not exist.
        assertArrayEquals(before, folder.list());
    }
}
