/*
 * Drives the home screen's tag management dialogs (rename, delete, merge and clean-up) with
 * Robolectric clicks. It checks the results in the stored entries, the entry list, the tag pie
 * chart and the tag count. Each test seeds entries dated today, opens HomeActivity, and moves
 * through list dialogs by item prefix with pick. It confirms each dialog with ok. Both helpers act
 * on the most recently shown dialog and idle afterwards, so each step sees the dialog the previous
 * step opened.
 */
package diary.fragments;

import static diary.TestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import diary.ObjectBoxAvailable;
import diary.R;
import diary.TestKit;
import diary.activities.HomeActivity;
import diary.modal.TagCompatibilityHelper;

@RunWith(RobolectricTestRunner.class)
public class TagManagementTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    private HomeActivity home;

    @Before
    public void setUp() {
        laterLaunch();
    }

    /** An entry of today (local midnight, as the editor stores it) saved with its tags the way the editor saves them. */
    private long entry(String title, String... names) {
        // Mood 1, extra int 0 and a null category, so only the given names become tags.
        return TestKit.entry(title, "text", new org.joda.time.LocalDate().toDate().getTime(), 1, 0, null, names);
    }

    private void openHome() {
        // Called after seeding, so the home list and chart are built from the entries the test
        // stored.
        home = start(HomeActivity.class, launch()).get();
    }

    private AlertDialog dialog() {
        // Always the latest dialog, so after a pick or ok it is whichever dialog that step opened,
        // or the one left on top.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The items of the list dialog on top. */
    private List<String> items() {
        ListView list = dialog().getListView();
        List<String> texts = new ArrayList<>();
        // Each item's toString is the text the user reads, such as a name followed by its use
        // count, which is what pick matches against.
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.add(list.getAdapter().getItem(i).toString());
        return texts;
    }

    /**
     * Clicks the first item whose text starts with the prefix. A prefix such as "travel" therefore
     * picks the earliest item that begins with it.
     */
    private void pick(String start) {
        List<String> texts = items();
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).startsWith(start)) {
                dialog().getListView().performItemClick(null, i, i);
                idle(3000);
                return;
            }
        }
        // Lists the offered items so a failed match shows what the dialog contained.
        throw new AssertionError("no item " + start + " in " + texts);
    }

    private void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);
    }

    private boolean homeShows(String text) {
        // findText returns null when no view in the entry list shows the text.
        return findText(home.findViewById(R.id.diaryRecyclerView), text) != null;
    }

    private List<String> graphTags() {
        // One label per pie slice, read in chart order.
        PieDataSet set = ((PieChart) home.findViewById(R.id.tagUsagePieChart)).getData().getDataSet();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) labels.add(set.getEntryForIndex(i).getLabel());
        return labels;
    }

    private String tagCount() {
        return ((TextView) home.findViewById(R.id.tagStatsValue)).getText().toString();
    }

    @Test
    public void renameATagAndTheEntriesCarryTheNewName() {
        long a = entry("Monday", "work", "sport");
        long b = entry("Tuesday", "work");
        openHome();
        assertTrue(homeShows("work"));
        click(home, R.id.viewAllTagsButton);
        // "work (2" selects the work tag with its 2 uses, one from each seeded entry.
        pick("work (2");
        pick(home.getString(R.string.rename_tag_option));
        EditText name = findView(dialog().getWindow().getDecorView(), EditText.class);
        // The typed name has surrounding spaces and a capital letter, and the test expects "job",
        // so the rename trims and lowercases it.
        name.setText("  Job ");
        ok();

        // Entry a keeps both tags with work renamed, and dExtraString1 is rewritten to "job,sport"
        // as well.
        assertEquals(Arrays.asList("job", "sport"), tagNames(a));
        assertEquals(Arrays.asList("job"), tagNames(b));
        assertEquals("job,sport", diaries().get(a).getdExtraString1());
        assertTrue(homeShows("job"));
        assertFalse(homeShows("work"));
        assertTrue(graphTags().contains("job"));
        assertFalse(graphTags().contains("work"));
    }

    @Test
    public void deleteATag() {
        long a = entry("Monday", "work", "sport");
        openHome();
        String before = tagCount();
        click(home, R.id.viewAllTagsButton);
        pick("sport");
        // The option text is formatted with the tag's use count, 1 for sport, so it matches the
        // item shown.
        pick(home.getString(R.string.delete_tag_option, 1));
        ok();

        assertEquals(Arrays.asList("work"), tagNames(a));
        assertEquals("work", diaries().get(a).getdExtraString1());
        assertFalse(homeShows("sport"));
        assertFalse(graphTags().contains("sport"));
        // The tag count shown on home must drop by exactly one.
        assertEquals(Integer.parseInt(before) - 1, Integer.parseInt(tagCount()));

        // a deleted tag used again is managed again
        dialog().dismiss();
        // The deleted name, used again by a new entry, must be listed among the tags once more.
        entry("Tuesday", "sport");
        click(home, R.id.viewAllTagsButton);
        assertTrue(items().toString(), items().stream().anyMatch(item -> item.startsWith("sport")));
    }

    @Test
    public void mergeTwoSimilarTagsIntoOne() {
        long a = entry("Monday", "travel");
        long b = entry("Tuesday", "travel", "travels");
        long c = entry("Wednesday", "travels");
        openHome();
        click(home, R.id.mergeTagsButton);
        pick("travel");
        ok();

        // every entry now carries the one tag left, once
        String kept = tagNames(c).get(0);
        // Which name survives is not asserted, so the kept name is read from c, whose only tag was
        // "travels". Entry b, which had both names, must now carry the kept name once.
        assertEquals(Arrays.asList(kept), tagNames(a));
        assertEquals(Arrays.asList(kept), tagNames(b));
        assertEquals(kept, diaries().get(b).getdExtraString1());
        String other = kept.equals("travel") ? "travels" : "travel";
        assertFalse(homeShows(other));
        assertTrue(graphTags().contains(kept));
        assertFalse(graphTags().contains(other));
        // The kept tag counts 3 uses, one per entry, not 4, although b had both merged names.
        assertEquals(3, tags().getAllActiveTags().stream().filter(t -> t.getName().equals(kept)).findFirst().get().getUsageCount());
    }

    @Test
    public void cleanUpTagsThatNoEntryUses() {
        entry("Monday", "work");
        long gone = entry("Tuesday", "old");
        // Replacing gone's tags with "new" leaves "old" linked to no entry, while "work" stays
        // used by Monday.
        new TagCompatibilityHelper(diaries(), tags()).saveTags(gone, Arrays.asList("new"));
        openHome();
        String before = tagCount();
        click(home, R.id.cleanupTagsButton);
        String message = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        // Unused tags are listed as bullet lines, such as "• old".
        assertTrue(message, message.contains("\u2022 old"));
        ok();

        assertFalse(tags().getAllActiveTags().stream().anyMatch(t -> t.getName().equals("old")));
        assertEquals(Integer.parseInt(before) - 1, Integer.parseInt(tagCount()));
    }

    /** Suggested: names whose letter sets overlap by 70 % or more, when one of them has 2 uses. */
    @Test
    public void mergeSuggestionsAreSimilarNamesWithEnoughUse() {
        entry("1", "travel", "work", "home");
        entry("2", "travel", "work", "homes");
        entry("3", "travels", "worm");
        openHome();
        click(home, R.id.mergeTagsButton);
        List<String> suggested = items();
        // For these names, travel (2 uses) and travels share 6 of 7 distinct letters and are
        // suggested. Home and homes share 4 of 5 but have 1 use each. Work and worm share only 3
        // of 5. So exactly one suggestion is expected.
        assertEquals(suggested.toString(), 1, suggested.size());
        assertTrue(suggested.get(0), suggested.get(0).startsWith("travel (2) and travels (1)"));
    }

    /** Unused: active tags no entry links to; used and already removed tags are left alone. */
    @Test
    public void onlyActiveTagsWithoutEntriesCountAsUnused() {
        entry("1", "kept");
        long b = entry("2", "dropped", "removed");
        // Entry b now links only "kept", so "dropped" and "removed" lose their entry. Deleting
        // "removed" with 0 uses then leaves "dropped" as the one active unused tag.
        new TagCompatibilityHelper(diaries(), tags()).saveTags(b, Arrays.asList("kept"));
        openHome();
        click(home, R.id.viewAllTagsButton);
        pick("removed");
        pick(home.getString(R.string.delete_tag_option, 0));
        ok();
        click(home, R.id.cleanupTagsButton);
        String message = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("\u2022 dropped"));
        assertFalse(message, message.contains("removed"));
        assertFalse(message, message.contains("kept"));
    }
}
