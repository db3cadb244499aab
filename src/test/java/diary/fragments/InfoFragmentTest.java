/*
 * Opens Home, selects the fifth tab, and checks the Info fragment's view. The tests cover the
 * entry counts after a resume and after a restore broadcast, the share chooser, the credits
 * screen, and the premium purchase when billing is unavailable. @Before builds the activity
 * through TestKit, selects tab index 4, idles so the fragment is attached, and keeps its root
 * view, which text reads from.
 */
package diary.fragments;

import static diary.TestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import diary.ObjectBoxAvailable;
import diary.R;
import diary.activities.CreditsActivity;
import diary.activities.HomeActivity;
import diary.activities.MyBaseActivity;
import diary.modal.Diary;
import diary.plus.plus.Constants;

/** The Info tab as the user opens it on Home. */
@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    private ActivityController<HomeActivity> home;
    private View info;

    @Before
    public void openTheInfoTab() {
        home = home();
        ((TabLayout) home.get().findViewById(R.id.tabs)).getTabAt(4).select();
        idle();
        // Holding the root view keeps text() short; a test that recreates the fragment would need
        // to fetch it again.
        info = fragment(home.get(), InfoFragment.class).getView();
    }

    private String text(int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void countsFollowSavedAndRestoredEntries() {
        // The sample entry of the first launch.
        assertEquals("1", text(R.id.totalEntriesCount));
        assertEquals("Favourites: 0", text(R.id.favoriteEntriesCount));

        // This entry counts as a favourite, as the next assertions show.
        diaries().put(new Diary("Walk", "By the sea", System.currentTimeMillis(), 1, 0, 1));
        // The counts refresh on resume, not when the store changes, so the pause and resume stand
        // for returning from the editor.
        home.pause().resume(); // back from the editor
        assertEquals("2", text(R.id.totalEntriesCount));
        assertEquals("Favourites: 1", text(R.id.favoriteEntriesCount));

        // Removing entries alone leaves the old count; only the restore broadcast makes the
        // fragment read the store again.
        diaries().removeAll();
        LocalBroadcastManager.getInstance(home.get()).sendBroadcast(
                new Intent(Constants.EVENT).putExtra(Constants.MESSAGE, Constants.MESSAGE_RESTORE));
        idle();
        assertEquals("0", text(R.id.totalEntriesCount));
    }

    @Test
    public void sharingTheAppSendsItsStoreLink() {
        info.findViewById(R.id.shareDiary).performClick();

        Intent chooser = next(home.get());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The ACTION_SEND intent sits inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=diary.plus.plus"));
        assertTrue("no relock behind the share sheet", MyBaseActivity.ShareIsActive);
    }

    @Test
    public void creditsOpenFromInfo() {
        // openOver starts CreditsActivity from the tap on the credits row over the running Home
        // activity.
        CreditsActivity credits = openOver(home, info.findViewById(R.id.creditsLL), CreditsActivity.class).get();

        // Names only the layout uses: aapt's own R has them.
        TextView content = credits.findViewById(diary.plus.plus.R.id.creditsContent);
        assertEquals(credits.getString(diary.plus.plus.R.string.creditsContent), content.getText().toString());
    }

    @Test
    public void buyingPremiumWithoutPlayStoreStaysUnpaid() {
        // Robolectric has no Play billing service, so the purchase ends in the unavailable dialog.
        info.findViewById(R.id.purchase).performClick();
        idle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(home.get().getString(R.string.billing_service_unavailable_on_device), dialogMessage());
        // A failed purchase must not mark the user premium or leave the purchase flag set, and the
        // remove-ads row stays shown while the premium row stays hidden.
        assertFalse(Constants.isPremiumUser());
        assertFalse(MyBaseActivity.PurchaseIsActive);
        assertEquals(View.VISIBLE, info.findViewById(R.id.removeAdLL).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.premiumLL).getVisibility());
    }
}
