/*
 * Drives the Search tab of HomeActivity over four entries stored in May 2024, each with a category
 * and tags. Words are searched through the search field and its IME search action; tag filters go
 * through chips in the quick-filter, suggestion and active-filter rows. Results are read back from
 * the RecyclerView through TestKit helpers, where row titles appear upper case. The tests check
 * the titles found, the single highlighted span, the count text, clearing, opening a result in
 * AddDiaryActivity and coming back, searches still running at a tap or at shutdown, and the tag
 * filter helper applied directly to an ObjectBox query.
 */
package diary.fragments;

import static diary.TestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

import diary.ObjectBoxAvailable;
import diary.R;
import diary.activities.AddDiaryActivity;
import diary.activities.HomeActivity;
import diary.modal.Diary;
import diary.modal.Diary_;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class SearchFragmentTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    /**
     * Results for "walk": the title match, then the entry whose text has the word, as the rows
     * show them.
     */
    private static final List<String> WALK = Arrays.asList("WALK BY THE RIVER", "MARKET DAY");
    private ActivityController<HomeActivity> home;
    private View page;
    private RecyclerView results;
    /**
     * Id of "Market day" as entry returns it; the editor's intent must carry it.
     */
    private long market;

    /** Stored first: a match in the title, one in the text, one that only shares a tag, one that matches nothing. */
    @Before
    public void storeEntriesAndOpenTheSearchTab() {
        // Only this entry carries the tag walk; "Quiet evening" shares just the tag nature, and
        // "Dentist" shares nothing.
        entry("Walk by the river", "Cold and bright", day(2024, 5, 12), 0, 0, "travel", "walk", "nature");
        market = entry("Market day", "Bought apples after a long walk", day(2024, 5, 11), 0, 0, "work", "food", "nature");
        entry("Quiet evening", "Read a book", day(2024, 5, 10), 0, 0, "personal", "nature", "books");
        entry("Dentist", "Teeth checked", day(2024, 5, 9), 0, 0, "health", "health");
        home = startHome(false);
        ((TabLayout) home.get().findViewById(R.id.tabs)).getTabAt(2).select();
        page = fragment(home.get(), SearchFragment.class).requireView();
        results = page.findViewById(R.id.searchDiaryRecyclerView);
    }

    private void search(String text) {
        EditText field = page.findViewById(R.id.search);
        field.setText(text);
        // The search runs on the IME search action; idle lets the results reach the list.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(10);
    }

    /** Taps the chip showing `label` in a row of chips. */
    private void tapChip(int container, String label) {
        LinearLayout chips = page.findViewById(container);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // contentEquals compares the chip's CharSequence text without turning it into a String
            // first.
            if (label.contentEquals(((TextView) chips.getChildAt(i)).getText())) {
                chips.getChildAt(i).performClick();
                idle(10);
                return;
            }
        }
        throw new AssertionError("no chip " + label);
    }

    private static void assertMarked(CharSequence text, int start, int end) {
        // Exactly one highlight is allowed, so a second match or a leftover span fails the test.
        BackgroundColorSpan[] marks = ((Spanned) text).getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals(start, ((Spanned) text).getSpanStart(marks[0]));
        assertEquals(end, ((Spanned) text).getSpanEnd(marks[0]));
    }

    @Test
    public void aWordFindsTitlesAndTextsWithTheWordMarked() {
        search("Walk");

        assertEquals(WALK, rowTitles(results));
        assertMarked(rowText(results, 0, R.id.diaryTitle), 0, 4);
        // "Bought apples after a long walk" has "walk" at 27–31; the search is case-insensitive,
        // since "Walk" marks lower-case text.
        assertMarked(rowText(results, 1, R.id.diaryMessage), 27, 31);
        // The count reads as the total_entries string followed by " - 2".
        assertEquals(page.getContext().getString(R.string.total_entries) + " - 2",
                ((TextView) page.findViewById(R.id.searchEntriesCount)).getText().toString());
    }

    @Test
    public void tagChipsFilterAloneOrWithAWord() {
        tapChip(R.id.searchQuickFiltersContainer, "nature");
        assertEquals(Arrays.asList("WALK BY THE RIVER", "MARKET DAY", "QUIET EVENING"), rowTitles(results));

        ((EditText) page.findViewById(R.id.search)).setText("boo");
        // Typing "boo" offers the tag books as a suggestion; with nature and books both active,
        // only one entry has both.
        tapChip(R.id.searchTagSuggestionsContainer, "books");
        assertEquals(Arrays.asList("QUIET EVENING"), rowTitles(results));

        search("walk");
        assertEquals(Arrays.asList("WALK BY THE RIVER", "MARKET DAY", "QUIET EVENING"), rowTitles(results));
    }

    @Test
    public void clearingTheWordOrTheFiltersClearsTheResults() {
        search("walk");
        ((EditText) page.findViewById(R.id.search)).setText("");
        idle(10);
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.noDiaryFound).getVisibility());

        tapChip(R.id.searchQuickFiltersContainer, "nature");
        assertEquals(3, rowTitles(results).size());
        // The clear-all chip sits in the active-filters row; tapping it removes every filter and
        // hides that row.
        tapChip(R.id.searchActiveFiltersContainer, page.getContext().getString(R.string.clear_all));
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.searchActiveFiltersScrollView).getVisibility());
    }

    @Test
    public void aResultOpensInTheEditorAndBackReturnsToTheSameResults() {
        search("walk");
        // Row 1 of the "walk" results is "Market day".
        tapRow(results, 1);
        // Pausing Home before following the intent keeps the lifecycle order of a real screen
        // change.
        home.pause();
        AddDiaryActivity editor = follow(home.get(), AddDiaryActivity.class).get();

        assertEquals(market, editor.getIntent().getLongExtra(HomeFragment.EDITING_DIARY_ID, 0));
        assertTrue(editor.getIntent().getBooleanExtra(SearchFragment.FROM_SEARCH, false));
        assertEquals("walk", editor.getIntent().getStringExtra(SearchFragment.USER_ENTERED));
        // The editor opens with the searched word marked at the same place, 27–31.
        assertMarked(((TextView) editor.findViewById(R.id.addDiaryMessage)).getText(), 27, 31);
        editor.onBackPressed();
        idle(10);
        home.resume();

        assertTrue(editor.isFinishing());
        // Back without saving leaves the stored message unchanged.
        assertEquals("Bought apples after a long walk", diaries().get(market).getdMessage());
        // Coming back keeps the earlier results and their highlight, without searching again.
        assertEquals(WALK, rowTitles(results));
        assertMarked(rowText(results, 0, R.id.diaryTitle), 0, 4);
    }

    /** A tap while the next search runs opens the row shown; a search running as the app closes ends quietly. */
    @Test
    public void aSearchStillRunningLeavesTheShownRowsAndTheClosedScreenAlone() {
        search("walk");
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        EditText field = page.findViewById(R.id.search);
        field.setText("dentist");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // runAll runs only the background half; its result posts to the main looper, which is not
        // idled yet, so the rows still show the walk results.
        background.runAll();
        tapRow(results, 1);
        // The tapped row is still "Market day", not the dentist result still waiting.
        assertEquals(market, next(home.get()).getLongExtra(HomeFragment.EDITING_DIARY_ID, 0));

        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // This search is queued before the activity is destroyed; running it afterwards must end
        // without an exception.
        home.pause().stop().destroy();
        background.runAll();
        idle();
        background.shutdownNow();
    }

    @Test
    public void anEmptyQueryShowsNoEntryAndOneLetterIsNotSearched() {
        search("walk");
        // One letter is not searched, so the results from "walk" stay.
        search("w");
        assertEquals(WALK, rowTitles(results));

        search("");
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.noDiaryFound).getVisibility());
    }

    @Test
    public void tagFiltersAreNormalisedAndEveryOneMustMatch() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        // The helper takes three sets of container, scroll view and label, here unattached views,
        // so it runs without the Search screen.
        SearchFragmentTagHelper filters = new SearchFragmentTagHelper(c,
                new LinearLayout(c), new HorizontalScrollView(c), new TextView(c),
                new LinearLayout(c), new HorizontalScrollView(c), new TextView(c),
                new LinearLayout(c), new HorizontalScrollView(c), new TextView(c));
        // A one-element array lets the lambda count calls.
        int[] changes = {0};
        filters.setOnFilterChangedListener(() -> changes[0]++);

        // No filters leave the query unchanged, so all four entries match.
        assertEquals(4, filters.applyTagFiltersToQuery(diaries().query()).build().count());
        filters.addTagFilter(" Nature ");
        filters.addTagFilter("nature");
        filters.addTagFilter("FOOD");
        // " Nature " and "nature" normalise to the same tag, so the second add makes no change:
        // three adds, two changes.
        assertEquals(2, changes[0]);
        // Every filter must match; only "Market day" has both nature and food.
        assertEquals(Arrays.asList("Market day"), titles(filters));
        // Removal ignores case, so "Food" removes the filter added as "FOOD", leaving the three
        // entries tagged nature.
        filters.removeTagFilter("Food");
        assertEquals(3, titles(filters).size());
        filters.clearAllFilters();
        assertEquals(false, filters.hasActiveFilters());
        // Removing a filter and clearing all filters count one change each: 2 + 1 + 1 = 4.
        assertEquals(4, changes[0]);
        filters.addTagFilter("book"); // only a part of the tag "books"
        // A filter must equal a whole tag, so "book" finds nothing.
        assertEquals(Arrays.asList(), titles(filters));
    }

    private static List<String> titles(SearchFragmentTagHelper filters) {
        List<String> titles = new java.util.ArrayList<>();
        // Sorting by title makes the list independent of the store's order.
        for (Diary d : filters.applyTagFiltersToQuery(diaries().query()).order(Diary_.dTitle).build().find()) {
            titles.add(d.getdTitle());
        }
        return titles;
    }
}
