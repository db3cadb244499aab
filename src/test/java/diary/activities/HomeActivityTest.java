/*
 * Robolectric tests of the Home screen against an ObjectBox store. One covers the first start:
 * five tabs, a sample entry with its tags and category, and a What's new dialog, none of which
 * return on a later start. The other fills the store with dated entries and checks the row list
 * order, row tags, the favourites filter and the calendar view.
 */
package diary.activities;

import static diary.TestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.joda.time.LocalDate;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import diary.ObjectBoxAvailable;
import diary.R;
import diary.modal.Diary;

/**
 * The tall h900dp screen lets every row the tests read by position be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class HomeActivityTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    @Test
    public void firstHomeStartAddsTheSampleEntryAndOffersWhatsNew() {
        HomeActivity home = startHome(true).get();

        assertEquals(5, ((TabLayout) home.findViewById(R.id.tabs)).getTabCount());
        assertEquals(5, ((ViewPager) home.findViewById(R.id.container)).getAdapter().getCount());
        Diary sample = diaries().getAll().get(0);
        assertEquals(1, diaries().count());
        assertEquals(home.getString(R.string.great_day), sample.getdTitle());
        assertEquals(Arrays.asList("reflection", "gratitude", "beginning"), tagNames(sample.getBoxid()));
        assertEquals("personal", categories().getCategoryForDiary(sample.getBoxid()).getKey());
        assertEquals("personal", sample.getdExtraString2());
        RecyclerView list = home.findViewById(R.id.diaryRecyclerView);
        assertEquals(Arrays.asList(sample.getdTitle().toUpperCase()), rowTitles(list));
        assertEquals("Personal", rowText(list, 0, R.id.diaryCategory).toString());

        // The What's new dialog only appears after a delay, hence the long idle before it is
        // looked for.
        idle(2000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(home.getString(R.string.whatsnewtitle), dialogTitle());
        answerDialog(true);
        // Answering yes starts the colour and style screen.
        assertEquals(ColorStyleActivity.class.getName(), next(home).getComponent().getClassName());

        // A later start adds no second sample and asks nothing.
        diaries().remove(sample);
        // Clearing the recorded dialogs lets the null check below see only dialogs from the second
        // start.
        ShadowDialog.reset();
        startHome(true);
        idle(2500);
        // The sample was removed, so a count of 0 shows this start added none.
        assertEquals(0, diaries().count());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void homeTabListsNewestFirstAndOffersFavouritesAndCalendar() {
        // Today at local midnight, through Joda's LocalDate.
        long today = new LocalDate().toDate().getTime();
        entry("Old trip", "By train", day(2024, 3, 2), 0, 1, "travel", "train");
        entry("Market day", "Apples", day(2024, 5, 9), 0, 0, "work", "food", "walk");
        entry("Today", "Quiet", today, 0, 1, "personal");
        HomeActivity home = startHome(false).get();
        RecyclerView list = home.findViewById(R.id.diaryRecyclerView);

        // Rows run newest first by entry date, not by the order the entries were added.
        assertEquals(Arrays.asList("TODAY", "MARKET DAY", "OLD TRIP"), rowTitles(list));
        assertEquals("Work", rowText(list, 1, R.id.diaryCategory).toString());
        // The row's tag views keep the entry's tag order, food first, one view per tag.
        LinearLayout rowTags = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.diaryTagsContainer);
        assertEquals("food", ((TextView) rowTags.getChildAt(0)).getText().toString());
        assertEquals(2, rowTags.getChildCount());

        // The favourites filter keeps only the two entries created with 1 as the fifth argument of
        // entry.
        shadowOf(home).clickMenuItem(R.id.diaryViewOptionFavorite);
        assertEquals(Arrays.asList("TODAY", "OLD TRIP"), rowTitles(list));

        // The calendar view hides the row list and shows the title of today's entry.
        shadowOf(home).clickMenuItem(R.id.diaryViewOptionCalendar);
        idle(300);
        assertEquals(View.VISIBLE, home.findViewById(R.id.compactcalendar_view).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rowViewRL).getVisibility());
        TextSwitcher title = home.findViewById(R.id.homeCalendarDiaryTitleSwitcher);
        assertEquals("Today", ((TextView) title.getCurrentView()).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.calendarContentLL).getVisibility());

        shadowOf(home).clickMenuItem(R.id.diaryViewOptionRow);
        // Going back to row view lists all three entries again.
        assertEquals(3, rowTitles(list).size());
    }
}
