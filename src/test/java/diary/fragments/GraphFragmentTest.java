/*
 * Drives the Graph tab of HomeActivity against a clock fixed through Joda's DateTimeUtils, and
 * reads the charts back as text. AsyncTasks go to a PausedExecutorService, so settle idles the
 * main looper, runs the queued background work, then idles again so the results reach the views.
 * Tests store entries through TestKit, launch the app, switch the pager to the Graph page and pick
 * date ranges in the spinner. They compare pie slices, bar counts, axis labels, which analytics
 * container shows, the quote of the day, and how the charts follow an edit in AddDiaryActivity.
 * @After restores the system clock and drops queued tasks.
 */
package diary.fragments;

import static diary.TestKit.answerDialog;
import static diary.TestKit.diaries;
import static diary.TestKit.idle;
import static diary.TestKit.launch;
import static diary.TestKit.laterLaunch;
import static diary.TestKit.next;
import static diary.TestKit.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieDataSet;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import diary.ObjectBoxAvailable;
import diary.R;
import diary.TestKit;
import diary.activities.AddDiaryActivity;
import diary.activities.HomeActivity;
import diary.modal.Q;

@RunWith(RobolectricTestRunner.class)
public class GraphFragmentTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    /**
     * AsyncTasks queue here until settle runs them, so chart loading happens at a known point in
     * each test.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private HomeActivity home;

    @Before
    public void runAsyncTasksWhenTold() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
        // Discards tasks still queued, so no work from this test runs later.
        background.shutdownNow();
    }

    /** Today is Wednesday 18 March 2026, noon, for every date the charts compute. */
    private static void todayIs18March2026() {
        // Converts the local date-time to epoch ms in the default time zone, the same zone entry
        // uses for local midnight.
        DateTimeUtils.setCurrentMillisFixed(new LocalDateTime(2026, 3, 18, 12, 0).toDate().getTime());
    }

    /** Stores an entry at local midnight with its category and tags, as the editor saves them. */
    private static long entry(LocalDate day, int mood, String category, String... tags) {
        // Title "t" and message "m" are fixed; the returned id is whatever TestKit.entry returns.
        return TestKit.entry("t", "m", day.toDate().getTime(), mood, 0, category, tags);
    }

    private void settle() {
        // Background results are posted back to the main looper, so one pass would leave them
        // unapplied; the second idle delivers them.
        idle(2000);
        background.runAll();
        idle(2000);
    }

    /** Starts the app as the launcher does (the splash imports the quotes) and opens the Graph tab. */
    private void openGraphTab() {
        laterLaunch();
        // setup drives the activity through create, start and resume before the first settle.
        home = Robolectric.buildActivity(HomeActivity.class, launch()).setup().get();
        settle();
        ((ViewPager) home.findViewById(R.id.container)).setCurrentItem(1);
        settle();
    }

    /**
     * With today fixed at 18 March 2026, the mood test shows what the positions cover: 0 is 12–18
     * March, 1 is 1–18 March, 2 is February, 3 is 1 January–18 March and 4 is 2025.
     */
    private void range(int position) {
        ((Spinner) home.findViewById(R.id.graphDateRange)).setSelection(position);
        settle();
    }

    /** The slices of a pie as "label=value", or "hidden". */
    private String slices(int chartId) {
        PieChart chart = home.findViewById(chartId);
        if (chart.getVisibility() != View.VISIBLE) return "hidden";
        PieDataSet set = chart.getData().getDataSet();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            // "0.###" drops trailing zeros, so 1.0 prints as "1" and 0.125 stays "0.125"; mood pie
            // values are shares, tag and category values are counts.
            out.add(set.getEntryForIndex(i).getLabel() + "=" + new DecimalFormat("0.###").format(set.getEntryForIndex(i).getY()));
        }
        return String.join(" ", out);
    }

    @Test
    public void moodBarsAndPieCountTheEntriesOfEachRange() {
        todayIs18March2026();
        // The entry on 19 March lies after the fixed today and falls in no range; 11 March, 28
        // February, 1 March, 31 Dec 2025 and 31 Dec 2024 each sit just outside a range edge.
        entry(new LocalDate(2026, 3, 19), 1, null);
        entry(new LocalDate(2026, 3, 18), 1, null);
        entry(new LocalDate(2026, 3, 12), 0, null);
        entry(new LocalDate(2026, 3, 11), 0, null);
        entry(new LocalDate(2026, 3, 1), 2, null);
        entry(new LocalDate(2026, 2, 28), 3, null);
        entry(new LocalDate(2026, 2, 1), 3, null);
        entry(new LocalDate(2026, 1, 31), 4, null);
        entry(new LocalDate(2026, 1, 1), 4, null);
        entry(new LocalDate(2025, 12, 31), 2, null);
        entry(new LocalDate(2025, 1, 1), 3, null);
        entry(new LocalDate(2024, 12, 31), 1, null);
        openGraphTab();
        shadowOf(home).clickMenuItem(R.id.moodAnalytics);
        settle();

        // Range 3 holds eight entries: two very happy (11 and 12 March), one happy (18 March), one
        // okay (1 March), two sad (February) and two very sad (January), giving 0.25, 0.125,
        // 0.125, 0.25 and 0.25.
        String[] pies = {
                "Very happy=0.5 Happy=0.5",
                "Very happy=0.5 Happy=0.25 Okay=0.25",
                "Sad=1",
                "Very happy=0.25 Happy=0.125 Okay=0.125 Sad=0.25 Very sad=0.25",
                "Okay=0.5 Sad=0.5"};
        int[] bars = {2, 4, 2, 8, 2};
        BarChart barChart = home.findViewById(R.id.graphBarchart);
        for (int position = 0; position < 5; position++) {
            range(position);
            assertEquals("range " + position, pies[position], slices(R.id.pieChart));
            assertEquals("range " + position, bars[position], barChart.getData().getEntryCount());
        }

        // Last year: x counts days from 1 January, y is the mood minus 2, labels come from the formatters.
        BarEntry last = barChart.getData().getDataSetByIndex(0).getEntryForIndex(1);
        // 31 Dec 2025 is 364 days after 1 Jan 2025, and its mood 2 minus 2 gives 0.
        assertEquals(364f, last.getX(), 0f);
        assertEquals(0f, last.getY(), 0f);
        AxisBase x = barChart.getXAxis();
        assertEquals("1-01-2025", x.getValueFormatter().getAxisLabel(0f, x));
        assertEquals("31-12-2025", x.getValueFormatter().getAxisLabel(364f, x));
        // An x with no entry between the two bars gets an empty label.
        assertEquals("", x.getValueFormatter().getAxisLabel(100f, x));
        AxisBase y = barChart.getAxisLeft();
        // The y axis runs from -2 (mood 0) up, so 1 is mood 3, Sad.
        assertEquals("Very happy", y.getValueFormatter().getAxisLabel(-2f, y));
        assertEquals("Sad", y.getValueFormatter().getAxisLabel(1f, y));
    }

    private void tagAndCategoryEntries() {
        todayIs18March2026();
        // Today's entry has two tags, so the last seven days show run and home once each.
        entry(new LocalDate(2026, 3, 18), 1, "work", "run", "home");
        entry(new LocalDate(2026, 3, 10), 0, "work", "run");
        entry(new LocalDate(2026, 2, 10), 3, "travel", "trip");
        entry(new LocalDate(2026, 1, 10), 2, null, "run");
        // The only 2025 entry has a category but no tags, so both tag pies are hidden for range 4.
        entry(new LocalDate(2025, 5, 5), 4, "work");
    }

    @Test
    public void tagUsageAndTagByMoodPiesFollowTheRange() {
        tagAndCategoryEntries();
        openGraphTab();

        assertEquals("run=1 home=1", slices(R.id.tagUsagePieChart));
        assertEquals("run (Happy)=1 home (Happy)=1", slices(R.id.tagMoodCorrelationChart));
        range(3);
        assertEquals("run=3 home=1 trip=1", slices(R.id.tagUsagePieChart));
        // Tag-by-mood slices pair each tag with the entry's mood; this chart labels mood 2 as
        // Neutral, where the mood pie says Okay.
        assertEquals("run (Very happy)=1 run (Happy)=1 home (Happy)=1 run (Neutral)=1 trip (Sad)=1",
                slices(R.id.tagMoodCorrelationChart));
        range(4);
        assertEquals("hidden", slices(R.id.tagUsagePieChart));
        assertEquals("hidden", slices(R.id.tagMoodCorrelationChart));
    }

    @Test
    public void categoryPieCountsCategorizedAndUncategorizedEntries() {
        tagAndCategoryEntries();
        openGraphTab();

        range(3);
        // Range 3 holds 18 March and 10 March (work), 10 February (travel) and 10 January (no
        // category); the center text counts all four.
        assertEquals("Work=2 Travel=1 Uncategorized=1", slices(R.id.categoryDistributionChart));
        PieChart chart = home.findViewById(R.id.categoryDistributionChart);
        assertEquals("4 entries", chart.getCenterText().toString());
        assertTrue(chart.isUsePercentValuesEnabled());
        // The share of each category among the categorized entries of the range.
        GraphFragmentCategoryAnalyticsHelper.CategoryAnalyticsData data =
                new GraphFragmentCategoryAnalyticsHelper(home).getCategoryAnalyticsData(3);
        // Percentages leave out the uncategorized entry: work is 2 of 3 = 66.67, travel 1 of 3 =
        // 33.33.
        assertEquals(66.67f, data.getCategoryUsageData().get(0).getPercentage(), 0.01f);
        assertEquals(33.33f, data.getCategoryUsageData().get(1).getPercentage(), 0.01f);
        range(2);
        assertEquals("Travel=1", slices(R.id.categoryDistributionChart));
        assertEquals("1 entries", chart.getCenterText().toString());
    }

    @Test
    public void menuSwitchesBetweenTagCategoryAndMoodAnalytics() {
        entry(new LocalDate(), 0, "work", "run");
        openGraphTab();
        View mood = home.findViewById(R.id.moodAnalyticsContainer);
        View tags = home.findViewById(R.id.tagCategoryAnalyticsContainer);
        // The tag and category view shows first; the menu item switches to mood analytics.
        assertEquals(View.GONE, mood.getVisibility());
        assertEquals(View.VISIBLE, tags.getVisibility());

        shadowOf(home).clickMenuItem(R.id.moodAnalytics);
        settle();
        assertEquals(View.VISIBLE, mood.getVisibility());
        assertEquals(View.GONE, tags.getVisibility());
        assertEquals("Very happy=1", slices(R.id.pieChart));

        shadowOf(home).clickMenuItem(R.id.tagCategoryAnalytics);
        settle();
        assertEquals(View.GONE, mood.getVisibility());
        assertEquals(View.VISIBLE, tags.getVisibility());
    }

    @Test
    public void quoteOfTheDayComesFromTheStoredQuotesInEnglishOnly() {
        openGraphTab();
        TextView q = home.findViewById(R.id.q);
        TextView author = home.findViewById(R.id.qauth);
        List<String> stored = new ArrayList<>();
        for (Q quote : store().boxFor(Q.class).getAll()) stored.add(quote.getMsg());
        assertEquals(View.VISIBLE, q.getVisibility());
        assertTrue(q.getText().toString(), stored.contains(q.getText().toString()));
        assertTrue(author.getText().toString().startsWith("- "));

        // The second launch in this test keeps the stored quotes; under the de qualifier both
        // quote views are hidden instead.
        RuntimeEnvironment.setQualifiers("de");
        openGraphTab();
        assertEquals(View.GONE, home.findViewById(R.id.q).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.qauth).getVisibility());
    }

    @Test
    public void chartsFollowAnEntrySavedAndDeletedInTheEditor() {
        openGraphTab();
        shadowOf(home).clickMenuItem(R.id.moodAnalytics);
        settle();
        // The app's start stored its sample entry (very happy, today).
        assertEquals("Very happy=1", slices(R.id.pieChart));

        home.findViewById(R.id.addDiary).performClick();
        // next(home) gives the intent the add button started, so the editor opens as the app would
        // open it.
        AddDiaryActivity editor = Robolectric.buildActivity(AddDiaryActivity.class, next(home)).setup().get();
        ((EditText) editor.findViewById(R.id.addDiaryTitle)).setText("Rainy");
        editor.findViewById(R.id.sadMood).performClick();
        editor.findViewById(R.id.addDiarySave).performClick();
        settle();
        // The pie holds shares, so the sample entry and the new sad one give 0.5 each.
        assertEquals("Very happy=0.5 Sad=0.5", slices(R.id.pieChart));

        // Index 1 is taken as the entry saved after the sample one.
        long saved = diaries().query().build().find().get(1).getBoxid();
        editor = Robolectric.buildActivity(AddDiaryActivity.class,
                new Intent(home, AddDiaryActivity.class).putExtra(HomeFragment.EDITING_DIARY_ID, saved)).setup().get();
        editor.findViewById(R.id.addDiaryDelete).performClick();
        // Confirms the delete prompt; without it nothing is removed and the last check would fail.
        answerDialog(true);
        settle();
        assertEquals("Very happy=1", slices(R.id.pieChart));
    }
}
