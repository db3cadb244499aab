/*
 * Shows a screen of diary analytics with two switchable sections. The first is mood charts: one
 * bar per entry and a half pie of mood shares, both built from ObjectBox queries. The second is
 * tag and category pie charts, filled by two helper objects. onCreateView binds the views and
 * posts MyAsyncTask to the main executor; the task fills every chart once, then builds the range
 * spinner and applies the theme. After that, the spinner, options menu, onResume and local
 * broadcasts trigger refreshes that read the shared fields current_range and current_chart. The
 * reload methods replace the data set inside chart data the first load created, so they do nothing
 * before that load has run.
 */
package diary.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import diary.R;
import diary.activities.HomeActivity;
import diary.custom.MyAxisValueFormatter;
import diary.custom.MyDayAxisValueFormatter;
import diary.modal.Diary;
import diary.modal.Diary_;
import diary.modal.Q;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.joda.time.Days;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;

public class GraphFragment extends Fragment implements OnChartValueSelectedListener, AdapterView.OnItemSelectedListener {

    /**
     * Pairs the mood pie's slices with their colours: colour i paints entry i.
     * getDiaryListForPieChart keeps the two in step by adding a colour only together with a slice.
     */
    static class PieChartData {
        ArrayList<PieEntry> pieEntries;
        int[] colors;

        PieChartData(ArrayList<PieEntry> pieEntries, int[] colors) {
            this.pieEntries = pieEntries;
            this.colors = colors;
        }

        ArrayList<PieEntry> getPieEntries() { return pieEntries; }
        int[] getColors() {
            return colors;
        }
    }

    /**
     * Built in prepareSpinner from the graph_date_range string array. applyTheme detaches and
     * reattaches it, so it must exist before the spinner is themed.
     */
    private CustomSpinnerAdapter customAdapter;
    private Spinner spinner;
    private CURRENT_CHART current_chart = CURRENT_CHART.TAG_CATEGORY_ANALYTICS; // Default to tag/category analytics
    /**
     * Date window for every query here and for both helpers. onItemSelected sets it from the
     * spinner position, and onCreateView resets it to the last seven days for each new view.
     */
    private CURRENT_RANGE current_range = CURRENT_RANGE.LAST_7_DAYS;
    /**
     * Theme colour recorded when the view was created or last themed. onResume compares it with
     * the current theme colour to decide whether applyTheme must run.
     */
    private int currentTheme;

    /**
     * Shows one bar per diary entry in range. prepareBarChart sets its first data, and
     * reloadBarChart later swaps the data set inside that data.
     */
    private BarChart graphBarchart;
    private PieChart pieChart;

    /**
     * Taken from the application in onCreateView. Both the diary box and the quote box come from
     * it.
     */
    private BoxStore boxStore;
    private Box<Diary> diaryBox;

    /**
     * Mood colours, from very happy (win8_green) to very sad (red), for the pie slices and for
     * bars rebuilt by reloadBarChart. bg_yellow_dark only ever colours the okay slice.
     */
    private final int win8_green = Color.parseColor("#ff339933");
    private final int android_green = Color.parseColor("#ffa4c639");
    private final int win8_orange = Color.parseColor("#fff09609");
    private final int red = Color.parseColor("#ffff0000");
    private final int bg_yellow_dark = Color.parseColor("#ffffc845");

    /**
     * Inflated layout, kept so the async task can find chart and spinner views after onCreateView
     * has returned.
     */
    private View rootView;
    /**
     * Day offset, mood value and date of each entry in the current range. getBarChartData rebuilds
     * this list, and the x axis formatter is given it.
     */
    private List<GraphXY> graphPoints;
    /**
     * Kept so onDestroy can cancel the first load.
     */
    private MyAsyncTask graphLoadingAsyncTask;

    /**
     * Quote text and author views. fetchQ fills them and applyTheme colours their background, so
     * both need onCreateView to have run first.
     */
    private TextView q, qauth;
    
    // Tag Analytics UI elements
    private TextView tagAnalyticsTitle, tagUsageTitle, tagMoodCorrelationTitle, tagMoodContextSubtitle;
    private PieChart tagUsagePieChart, tagMoodCorrelationChart;
    /**
     * Created in onCreateView only when a context is available. prepareTagAnalytics returns at
     * once while it is null.
     */
    private GraphFragmentTagAnalyticsHelper tagAnalyticsHelper;
    
    // Category Analytics UI elements
    private TextView categoryAnalyticsTitle;
    private PieChart categoryDistributionChart;
    /**
     * Same lifecycle as the tag helper; prepareCategoryAnalytics returns at once while it is null.
     */
    private GraphFragmentCategoryAnalyticsHelper categoryAnalyticsHelper;
    
    // Section containers
    private LinearLayout moodAnalyticsContainer;
    /**
     * The two containers are toggled as a pair: onCreateView shows the tag and category one and
     * hides the mood one, and onSelected swaps them.
     */
    private LinearLayout tagCategoryAnalyticsContainer;
    private TextView moodAnalyticsTitle;
    private TextView moodBarChartTitle;
    private TextView moodPieChartTitle;

    /**
     * Unboxes the colour list for the chart library, which takes int colours. n Integers give an
     * int array of the same length and order.
     */
    private int[] IntegerArrayTointArray(Integer[] integers) {
        int[] ret = new int[integers.length];
        for (int i = 0; i < integers.length; i++)
            ret[i] = integers[i];

        return ret;
    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu, which adds the two section switch
     * items.
     */
    public GraphFragment() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    /**
     * Turns entries into bar points whose x is the number of calendar days since the first entry
     * in the list. The list must be sorted by date, as getDiaryList orders it, so the first entry
     * is the earliest and every x is zero or more. Example: entries on the 3rd, the 3rd and the
     * 6th give x values 0, 0 and 3, so entries from the same day share one x.
     */
    private List<GraphXY> alterForGraph(List<Diary> diaryList) {
        List<GraphXY> graphList = new ArrayList<>();

        // An empty range yields an empty list, which leaves the bar chart with no bars.
        if (diaryList.size() < 1) return graphList;

        long startDate = 0;

        // A null first element leaves startDate at 0, so offsets are then counted from the date of
        // millisecond zero.
        if (diaryList.get(0) != null) startDate = diaryList.get(0).getdDate();

        for (Diary diary:diaryList) {
            // number of days between the first entry and this entry
            LocalDate date1 = LocalDate.fromDateFields(new Date(startDate));
            LocalDate date2 = LocalDate.fromDateFields(new Date(diary.getdDate()));
            // daysBetween on LocalDate counts whole calendar days, so the time of day inside each
            // dDate does not change the offset.
            int days = Days.daysBetween(date1, date2).getDays();
            // y is the entry's graph mood value; the raw date travels with the point for the axis
            // formatter.
            graphList.add(new GraphXY(days, diary.getMoodforGraph(), diary.getdDate()));
        }

        return graphList;
    }

    /**
     * Re-colours the views that follow the theme. It reads q and qauth without a null check, so it
     * must run after onCreateView. The pie hole and ring are made transparent. The spinner adapter
     * is detached and set again so its item views are built anew.
     */
    private void applyTheme() {
        if (pieChart != null) {
            pieChart.setHoleColor(ContextCompat.getColor(requireContext(), R.color.transparent));
            pieChart.setTransparentCircleColor(ContextCompat.getColor(requireContext(), R.color.transparent));
        }
        q.setBackgroundColor(Constants.getThemePrimaryDarkColor());
        qauth.setBackgroundColor(Constants.getThemePrimaryDarkColor());

        if (spinner != null) {
            spinner.setAdapter(null);
            spinner.setAdapter(customAdapter);
            customAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Shows a random quote, only when the locale is English; otherwise the quote views keep their
     * layout state. The id is drawn from 1 to the box's count. If no quote has that id, the text
     * stays as it was, yet both views are still made visible.
     */
    private void fetchQ() {

        if (Constants.isEnglishLocale(getContext())){
            Box<Q> qBox = boxStore.boxFor(Q.class);
            Random r = new Random();
            // nextInt(n) returns 0 to n-1 and the +1 shifts it to 1..n. With 10 quotes, an id from
            // 1 to 10 is chosen.
            long id = r.nextInt((int) qBox.count()) + 1;
            Q quote = qBox.get(id);
            Log.d("diary.plus.plus.jey", "fetchQ: " + id );

            if (quote != null) {
                Log.d("diary.plus.plus.jey", "fetchQ: " + quote.getMsg() );
                q.setText(quote.getMsg());
                String auth = "- ";
                // A null or empty author is shown as "- Anonymous".
                if (quote.getAuth() != null && !"".equals(quote.getAuth())) {
                    auth += quote.getAuth();
                }
                else {
                    auth += "Anonymous";
                }

                qauth.setText(auth);
            }
            qauth.setVisibility(View.VISIBLE);
            q.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one bar per entry in the current range. The third BarEntry argument is an int
     * resource id, so it is boxed and stored as the entry's data object rather than drawn as an
     * icon.
     */
    private List<BarEntry>getBarChartData() {
        List<BarEntry> barChartData = new ArrayList<>();

        // This also replaces graphPoints, which the x axis formatter reads. The formatter
        // must be built after this call, or its labels describe the previous range.
        graphPoints = alterForGraph(getDiaryList());

        for (GraphXY xy:graphPoints) {
            barChartData.add(new BarEntry(xy.getX(), xy.getY(), R.drawable.ic_add));
        }

        return barChartData;
    }

    /**
     * Returns the diary entries of current_range sorted by date ascending, which alterForGraph
     * depends on. Each bound comes from Joda's LocalDate.toDate(), the start of that day in the
     * default time zone. A range without a case falls to the default branch and returns every
     * entry.
     */
    private List<Diary> getDiaryList() {
        switch (current_range) {
            case THIS_MONTH_SO_FAR:
                LocalDate todayL = new LocalDate();
                long todayMillis = todayL.toDate().getTime();
                // The month start is day 1 of this month; for a today of the 17th, the window
                // spans days 1 to 17.
                long monthStartMillis = todayL.withDayOfMonth(1).toDate().getTime();
                return diaryBox.query().between(Diary_.dDate, todayMillis, monthStartMillis).order(Diary_.dDate).build().find();

            case LAST_MONTH:

                LocalDate lastMonth = new LocalDate().minusMonths(1);

                LocalDate lastMonthStartL = lastMonth.withDayOfMonth(1);
                // withMaximumValue picks the month's last day; for a leap-year February the end is
                // the 29th.
                LocalDate lastMonthEndL = lastMonth.dayOfMonth().withMaximumValue();

                long lastMonthStartMillis = lastMonthStartL.toDate().getTime();
                long lastMonthEndMillis = lastMonthEndL.toDate().getTime();

                return diaryBox.query().between(Diary_.dDate, lastMonthStartMillis, lastMonthEndMillis).order(Diary_.dDate).build().find();

            case THIS_YEAR_SO_FAR:
                LocalDate thisYear = new LocalDate();
                long yearLast = thisYear.toDate().getTime();
                // withDayOfYear(1) gives January 1 of the current year.
                long yearFirst = thisYear.withDayOfYear(1).toDate().getTime();
                return diaryBox.query().between(Diary_.dDate, yearLast, yearFirst).order(Diary_.dDate).build().find();

            case LAST_YEAR:
                LocalDate lastYear = new LocalDate().minusYears(1);

                LocalDate lastYearStartL = lastYear.withDayOfYear(1);
                // The year's maximum day of year, December 31.
                LocalDate lastYearEndL = lastYear.dayOfYear().withMaximumValue();

                long lastYearStartMillis = lastYearStartL.toDate().getTime();
                long lastYearEndMillis = lastYearEndL.toDate().getTime();

                return diaryBox.query().between(Diary_.dDate, lastYearStartMillis, lastYearEndMillis).order(Diary_.dDate).build().find();

            case LAST_7_DAYS:
                LocalDate todayDate = new LocalDate();
                long today = todayDate.toDate().getTime();
                // Going back 6 days makes seven calendar days counting today: for a today of the
                // 10th, the window starts on the 4th.
                LocalDate weekStartDate = todayDate.withFieldAdded(DurationFieldType.days(), -6);
                long weekStart = weekStartDate.toDate().getTime();
                return diaryBox.query().between(Diary_.dDate, today, weekStart).order(Diary_.dDate).build().find();

            // Reached only for CURRENT_RANGE values without a case above.
            default:
                return diaryBox.query().order(Diary_.dDate).build().find();
        }
    }

    /**
     * Counts entries per mood in the current range and returns each mood's share as a slice,
     * ordered from very happy (mood 0) to very sad (mood 4). Each range branch runs six count
     * queries: one total and one per mood value. Moods with no entries get neither a slice nor a
     * colour, which keeps the arrays aligned. It returns null when detached, since labels come
     * from the activity's strings; an empty range gives two empty arrays.
     */
    private PieChartData getDiaryListForPieChart() {
        ArrayList<PieEntry> yValues = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();

        // Checked before any query, so a detached fragment runs no counts.
        if (getActivity() == null) return null;

        switch (current_range) {
            case THIS_MONTH_SO_FAR:

                LocalDate todayL = new LocalDate();
                long todayMillis = todayL.toDate().getTime();
                long monthStartMillis = todayL.withDayOfMonth(1).toDate().getTime();
                // total counts every entry in the window whatever its mood, and each share divides
                // by it.
                long total = diaryBox.query().between(Diary_.dDate, todayMillis, monthStartMillis).order(Diary_.dDate).build().count();
                long veryHappy = diaryBox.query().between(Diary_.dDate, todayMillis, monthStartMillis).equal(Diary_.dMood,0).build().count();
                long happy = diaryBox.query().between(Diary_.dDate, todayMillis, monthStartMillis).equal(Diary_.dMood,1).build().count();
                long okay = diaryBox.query().between(Diary_.dDate, todayMillis, monthStartMillis).equal(Diary_.dMood,2).build().count();
                long sad = diaryBox.query().between(Diary_.dDate, todayMillis, monthStartMillis).equal(Diary_.dMood,3).build().count();
                long verySad = diaryBox.query().between(Diary_.dDate, todayMillis, monthStartMillis).equal(Diary_.dMood,4).build().count();

                // A slice is added only for a non-zero count, and total is then at least that
                // count, so the division never has a zero divisor. Example: 2 very happy and 3
                // okay out of 5 give slices of 0.4 and 0.6 in win8_green and bg_yellow_dark.
                if (veryHappy != 0) {
                    yValues.add(new PieEntry((float) veryHappy / (float) total, getActivity().getString(R.string.very_happy)));
                    colors.add(win8_green);
                }
                if (happy != 0) {
                    yValues.add(new PieEntry((float) happy / (float) total, getActivity().getString(R.string.happy)));
                    colors.add(android_green);
                }
                if (okay != 0) {
                    yValues.add(new PieEntry((float) okay / (float) total, getActivity().getString(R.string.okay)));
                    colors.add(bg_yellow_dark);
                }
                if (sad != 0) {
                    yValues.add(new PieEntry((float) sad / (float) total, getActivity().getString(R.string.sad)));
                    colors.add(win8_orange);
                }
                if (verySad != 0) {
                    yValues.add(new PieEntry((float) verySad / (float) total, getActivity().getString(R.string.very_sad)));
                    colors.add(red);
                }
                break;

            case LAST_MONTH:
                LocalDate lastMonth = new LocalDate().minusMonths(1);

                LocalDate lastMonthStartL = lastMonth.withDayOfMonth(1);
                LocalDate lastMonthEndL = lastMonth.dayOfMonth().withMaximumValue();

                long lastMonthStartMillis = lastMonthStartL.toDate().getTime();
                long lastMonthEndMillis = lastMonthEndL.toDate().getTime();

                // Same six counts as the branch above, over the previous calendar month from its
                // first to its last day.
                long lastMonthTotal = diaryBox.query().between(Diary_.dDate, lastMonthStartMillis, lastMonthEndMillis).order(Diary_.dDate).build().count();
                long lastMonthVeryHappy = diaryBox.query().between(Diary_.dDate, lastMonthStartMillis, lastMonthEndMillis).equal(Diary_.dMood,0).build().count();
                long lastMonthHappy= diaryBox.query().between(Diary_.dDate, lastMonthStartMillis, lastMonthEndMillis).equal(Diary_.dMood,1).build().count();
                long lastMonthOkay = diaryBox.query().between(Diary_.dDate, lastMonthStartMillis, lastMonthEndMillis).equal(Diary_.dMood,2).build().count();
                long lastMonthSad = diaryBox.query().between(Diary_.dDate, lastMonthStartMillis, lastMonthEndMillis).equal(Diary_.dMood,3).build().count();
                long lastMonthVerySad = diaryBox.query().between(Diary_.dDate, lastMonthStartMillis, lastMonthEndMillis).equal(Diary_.dMood,4).build().count();

                if (lastMonthVeryHappy != 0) {
                    yValues.add(new PieEntry((float) lastMonthVeryHappy / (float) lastMonthTotal, getActivity().getString(R.string.very_happy)));
                    colors.add(win8_green);
                }
                if (lastMonthHappy != 0) {
                    yValues.add(new PieEntry((float) lastMonthHappy / (float) lastMonthTotal, getActivity().getString(R.string.happy)));
                    colors.add(android_green);
                }
                if (lastMonthOkay != 0) {
                    yValues.add(new PieEntry((float) lastMonthOkay / (float) lastMonthTotal, getActivity().getString(R.string.okay)));
                    colors.add(bg_yellow_dark);
                }
                if (lastMonthSad != 0) {
                    yValues.add(new PieEntry((float) lastMonthSad / (float) lastMonthTotal, getActivity().getString(R.string.sad)));
                    colors.add(win8_orange);
                }
                if (lastMonthVerySad != 0) {
                    yValues.add(new PieEntry((float) lastMonthVerySad / (float) lastMonthTotal, getActivity().getString(R.string.very_sad)));
                    colors.add(red);
                }
                break;

            case THIS_YEAR_SO_FAR:

                LocalDate thisYear = new LocalDate();
                long yearLast = thisYear.toDate().getTime();
                long yearFirst = thisYear.withDayOfYear(1).toDate().getTime();
                // Same counts from January 1 of this year up to today.
                long thisYearTotal = diaryBox.query().between(Diary_.dDate, yearLast, yearFirst).order(Diary_.dDate).build().count();
                long thisYearVeryHappy = diaryBox.query().between(Diary_.dDate, yearLast, yearFirst).equal(Diary_.dMood,0).build().count();
                long thisYearHappy = diaryBox.query().between(Diary_.dDate, yearLast, yearFirst).equal(Diary_.dMood,1).build().count();
                long thisYearOkay = diaryBox.query().between(Diary_.dDate, yearLast, yearFirst).equal(Diary_.dMood,2).build().count();
                long thisYearSad = diaryBox.query().between(Diary_.dDate, yearLast, yearFirst).equal(Diary_.dMood,3).build().count();
                long thisYearVerySad = diaryBox.query().between(Diary_.dDate, yearLast, yearFirst).equal(Diary_.dMood,4).build().count();

                if (thisYearVeryHappy != 0) {
                    yValues.add(new PieEntry((float) thisYearVeryHappy / (float) thisYearTotal, getActivity().getString(R.string.very_happy)));
                    colors.add(win8_green);
                }
                if (thisYearHappy != 0) {
                    yValues.add(new PieEntry((float) thisYearHappy / (float) thisYearTotal, getActivity().getString(R.string.happy)));
                    colors.add(android_green);
                }
                if (thisYearOkay != 0) {
                    yValues.add(new PieEntry((float) thisYearOkay / (float) thisYearTotal, getActivity().getString(R.string.okay)));
                    colors.add(bg_yellow_dark);
                }
                if (thisYearSad != 0) {
                    yValues.add(new PieEntry((float) thisYearSad / (float) thisYearTotal, getActivity().getString(R.string.sad)));
                    colors.add(win8_orange);
                }
                if (thisYearVerySad != 0) {
                    yValues.add(new PieEntry((float) thisYearVerySad / (float) thisYearTotal, getActivity().getString(R.string.very_sad)));
                    colors.add(red);
                }
                break;

            case LAST_YEAR:

                LocalDate lastYear = new LocalDate().minusYears(1);

                LocalDate lastYearStartL = lastYear.withDayOfYear(1);
                LocalDate lastYearEndL = lastYear.dayOfYear().withMaximumValue();

                long lastYearStart = lastYearStartL.toDate().getTime();
                long lastYearEnd = lastYearEndL.toDate().getTime();

                // Same counts over the whole previous calendar year.
                long lastYearTotal = diaryBox.query().between(Diary_.dDate, lastYearStart, lastYearEnd).order(Diary_.dDate).build().count();
                long lastYearVeryHappy = diaryBox.query().between(Diary_.dDate, lastYearStart, lastYearEnd).equal(Diary_.dMood,0).build().count();
                long lastYearHappy = diaryBox.query().between(Diary_.dDate, lastYearStart, lastYearEnd).equal(Diary_.dMood,1).build().count();
                long lastYearOkay = diaryBox.query().between(Diary_.dDate, lastYearStart, lastYearEnd).equal(Diary_.dMood,2).build().count();
                long lastYearSad = diaryBox.query().between(Diary_.dDate, lastYearStart, lastYearEnd).equal(Diary_.dMood,3).build().count();
                long lastYearVerySad = diaryBox.query().between(Diary_.dDate, lastYearStart, lastYearEnd).equal(Diary_.dMood,4).build().count();

                if (lastYearVeryHappy != 0) {
                    yValues.add(new PieEntry((float) lastYearVeryHappy / (float) lastYearTotal, getActivity().getString(R.string.very_happy)));
                    colors.add(win8_green);
                }
                if (lastYearHappy != 0) {
                    yValues.add(new PieEntry((float) lastYearHappy / (float) lastYearTotal, getActivity().getString(R.string.happy)));
                    colors.add(android_green);
                }
                if (lastYearOkay != 0) {
                    yValues.add(new PieEntry((float) lastYearOkay / (float) lastYearTotal, getActivity().getString(R.string.okay)));
                    colors.add(bg_yellow_dark);
                }
                if (lastYearSad != 0) {
                    yValues.add(new PieEntry((float) lastYearSad / (float) lastYearTotal, getActivity().getString(R.string.sad)));
                    colors.add(win8_orange);
                }
                if (lastYearVerySad != 0) {
                    yValues.add(new PieEntry((float) lastYearVerySad / (float) lastYearTotal, getActivity().getString(R.string.very_sad)));
                    colors.add(red);
                }
                break;
            
            // LAST_7_DAYS and any other value share this branch, so an unhandled range still shows
            // a week of moods.
            case LAST_7_DAYS:
            default:

                LocalDate todayDate = new LocalDate();
                long todayM = todayDate.toDate().getTime();
                LocalDate weekStartDate = todayDate.withFieldAdded(DurationFieldType.days(), -6);
                long weekStart = weekStartDate.toDate().getTime();

                // Unlike the other totals, this count query has no order clause; ordering does not
                // change a count.
                long weekTotal = diaryBox.query().between(Diary_.dDate, todayM, weekStart).build().count();
                long weekVeryHappy = diaryBox.query().between(Diary_.dDate, todayM, weekStart).equal(Diary_.dMood,0).build().count();
                long weekHappy = diaryBox.query().between(Diary_.dDate, todayM, weekStart).equal(Diary_.dMood,1).build().count();
                long weekOkay = diaryBox.query().between(Diary_.dDate, todayM, weekStart).equal(Diary_.dMood,2).build().count();
                long weekSad = diaryBox.query().between(Diary_.dDate, todayM, weekStart).equal(Diary_.dMood,3).build().count();
                long weekVerySad = diaryBox.query().between(Diary_.dDate, todayM, weekStart).equal(Diary_.dMood,4).build().count();

                if (weekVeryHappy != 0) {
                    yValues.add(new PieEntry((float) weekVeryHappy / (float) weekTotal, getActivity().getString(R.string.very_happy)));
                    colors.add(win8_green);
                }
                if (weekHappy != 0) {
                    yValues.add(new PieEntry((float) weekHappy / (float) weekTotal, getActivity().getString(R.string.happy)));
                    colors.add(android_green);
                }
                if (weekOkay != 0) {
                    yValues.add(new PieEntry((float) weekOkay / (float) weekTotal, getActivity().getString(R.string.okay)));
                    colors.add(bg_yellow_dark);
                }
                if (weekSad != 0) {
                    yValues.add(new PieEntry((float) weekSad / (float) weekTotal, getActivity().getString(R.string.sad)));
                    colors.add(win8_orange);
                }
                if (weekVerySad != 0) {
                    yValues.add(new PieEntry((float) weekVerySad / (float) weekTotal, getActivity().getString(R.string.very_sad)));
                    colors.add(red);
                }
        }

        // toArray(new Integer[0]) returns an array of the list's size, which is then unboxed for
        // setColors.
        return new PieChartData(yValues, IntegerArrayTointArray(colors.toArray(new Integer[0])));
    }
    
    // Section visibility control methods
    private void hideMoodAnalytics() {
        // The null checks let these run even if the layout has no such container.
        if (moodAnalyticsContainer != null) {
            moodAnalyticsContainer.setVisibility(View.GONE);
        }
    }
    
    private void hideTagCategoryAnalytics() {
        if (tagCategoryAnalyticsContainer != null) {
            tagCategoryAnalyticsContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Refreshes after data may have changed. Tag and category analytics are rebuilt whichever
     * section shows; a catch logs any exception so a failing helper does not stop the mood
     * refresh. Mood charts are reloaded only when their section is selected. source appears only
     * in logs: 2 from onResume, 3 from broadcasts.
     */
    private void loadChart(int source) {

        Log.d("diary.plus.plus.jey", "loadChart: " + source + " - refreshing charts and analytics");

        // Always refresh the analytics sections when data changes
        try {
            Log.d("diary.plus.plus.jey", "loadChart: refreshing tag analytics");
            prepareTagAnalytics();
            
            Log.d("diary.plus.plus.jey", "loadChart: refreshing category analytics");
            prepareCategoryAnalytics();
        } catch (Exception e) {
            Log.e("diary.plus.plus.jey", "Error refreshing analytics in loadChart", e);
        }

        // The mood refresh sits outside the try, so an exception there reaches the caller.
        if (CURRENT_CHART.MOOD_ANALYTICS.equals(current_chart)) {
            Log.d("diary.plus.plus.jey", "GraphFragment loadChart Reloading MOOD Analytics");
            refreshMoodAnalytics();
            Log.d("diary.plus.plus.jey", "HomeFragment onResume - reloaded Mood Analytics" + source);
        } else if (CURRENT_CHART.TAG_CATEGORY_ANALYTICS.equals(current_chart)) {
            Log.d("diary.plus.plus.jey", "GraphFragment loadChart Reloading TAG_CATEGORY Analytics");
            // Analytics are already refreshed above, just log
            Log.d("diary.plus.plus.jey", "HomeFragment onResume - reloaded Tag/Category Analytics" + source);
        }
        
        Log.d("diary.plus.plus.jey", "loadChart: completed refresh for call " + source);
    }

    /**
     * Switches the visible section; choosing the current one returns at once. Choosing mood
     * reloads its charts, since they may hold data from an earlier range. showTagCategoryAnalytics
     * rebuilds the tag and category charts itself.
     */
    private void onSelected(CURRENT_CHART selected) {
        if (selected == current_chart) return;

        current_chart = selected;
        switch (current_chart) {
            case TAG_CATEGORY_ANALYTICS:
                hideMoodAnalytics();
                showTagCategoryAnalytics();
                break;
            case MOOD_ANALYTICS:
                hideTagCategoryAnalytics();
                showMoodAnalytics();
                refreshMoodAnalytics();
                break;

        }

    }

    /**
     * Creates the bar chart's first data and configures it; reloadBarChart later needs this data
     * to be present. The x formatter is built after getBarChartData, so it gets the new
     * graphPoints. If the fragment is detached, this returns before setData, leaving the chart
     * without data, and later reloadBarChart calls return early.
     */
    private void prepareBarChart(View view) {

        graphBarchart = view.findViewById(R.id.graphBarchart);
        List<BarEntry> barChartData = getBarChartData();

        // MyBarDataSet picks each bar's colour from its mood value, using the four colours set
        // below in order.
        MyBarDataSet myBarDataSet = new MyBarDataSet(barChartData,"");

        // MOOD GRAPH
        myBarDataSet.setDrawValues(false);

        if (getActivity() == null) return;

        // Order matters: indices 0 to 3 serve mood values -2, -1, 1 and 2 in
        // MyBarDataSet.getColor.
        myBarDataSet.setColors(ContextCompat.getColor(getActivity(), R.color.win8_green),
                ContextCompat.getColor(getActivity(), R.color.android_green),
                ContextCompat.getColor(getActivity(), R.color.win8_orange),
                ContextCompat.getColor(getActivity(), R.color.red));

        // MOOD GRAPH END

        BarData barData = new BarData(myBarDataSet);

        graphBarchart.setData(barData);

        graphBarchart.getLegend().setEnabled(false);

        graphBarchart.setScaleEnabled(false);
        graphBarchart.setScaleXEnabled(false);
        graphBarchart.setScaleYEnabled(false);

        graphBarchart.setPinchZoom(false);
        graphBarchart.setDoubleTapToZoomEnabled(false);
        // Inverting the left axis draws larger mood values lower, flipping bar direction compared
        // with a normal axis.
        graphBarchart.getAxisLeft().setInverted(true);

        // Both listener methods here are empty, so selecting a bar runs no code in this fragment.
        graphBarchart.setOnChartValueSelectedListener(this);

        graphBarchart.setDrawBarShadow(false);
        graphBarchart.setDrawValueAboveBar(true);

        graphBarchart.setPinchZoom(false);

        graphBarchart.setDrawGridBackground(false);

        Description description = graphBarchart.getDescription();
        description.setEnabled(false);

        // value formatters

        // X axis
        MyDayAxisValueFormatter xAxisFormatter = new MyDayAxisValueFormatter(graphPoints);
        XAxis xAxis = graphBarchart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f); // only intervals of 1 day
        xAxis.setTextColor(Color.WHITE);
        xAxis.setValueFormatter(xAxisFormatter);
        xAxis.setLabelRotationAngle(-45f);


        // Y axis - left will be shown, right will be hidden.

        MyAxisValueFormatter myAxisValueFormatter = new MyAxisValueFormatter(getContext());
        // MyAxisValueFormatter turns left axis values into labels; granularity 1 keeps ticks on
        // whole mood values.
        YAxis yl = graphBarchart.getAxisLeft();
        yl.setTextColor(Color.WHITE);
        yl.setGranularity(1f);
        yl.setDrawGridLines(false);
        yl.setDrawZeroLine(true);
        yl.setZeroLineColor(Color.WHITE);
        yl.setZeroLineWidth(1f);
        yl.setValueFormatter(myAxisValueFormatter);
        yl.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yl.setSpaceTop(15f); // make some space at the top so that all tick names/values fit comfortably

        // Only the left axis is drawn.
        YAxis yr = graphBarchart.getAxisRight();
        yr.setEnabled(false);

        // legend layout
        Legend legend = graphBarchart.getLegend();
        // This layout is configured though the legend was disabled above; it takes effect only if
        // the legend is enabled.
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setForm(Legend.LegendForm.SQUARE);
        legend.setFormSize(9f);
        legend.setTextSize(11f);
        legend.setXEntrySpace(4f);

        // invalidate redraws the chart with the new data and settings.
        graphBarchart.invalidate();
    }

    /**
     * Reloads both mood charts for the current range; the argument 2 is only logged by
     * reloadBarChart.
     */
    private void refreshMoodAnalytics() {
        reloadBarChart(2);
        reloadPieChart();
    }

    /**
     * Configures the mood pie as a half circle and sets its first data, which reloadPieChart later
     * swaps. The display settings are applied before the null check, so they stay even when a
     * detached fragment gets no data.
     */
    private void preparePieChart() {

        // With percent values on, the library shows each slice as a percentage of the slice sum.
        // The fractions from getDiaryListForPieChart thus display as percents: 0.4 and 0.6 show as
        // 40% and 60%.
        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);

        pieChart.setDrawHoleEnabled(true);
        pieChart.setTransparentCircleAlpha(0);
        pieChart.setHoleRadius(58f);
        pieChart.setTransparentCircleRadius(61f);

        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(true);

        // A maximum angle of 180 degrees, started at a rotation of 180 degrees, draws all slices
        // across the top half only.
        pieChart.setMaxAngle(180f); // HALF CHART
        pieChart.setRotationAngle(180f);

        PieChartData pieChartData = getDiaryListForPieChart();
        if (pieChartData == null) return;

        // An empty entry list still makes a data set, so the chart has data even for an empty
        // range and reloadPieChart can run later.
        PieDataSet dataSet = new PieDataSet(pieChartData.getPieEntries(), "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        dataSet.setColors(pieChartData.getColors());

        PieData data = new PieData(dataSet);
        // Casting to int truncates, so a 66.7 percent share shows as 66%.
        data.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return ((int)value + "%");
            }
        });

        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        pieChart.setData(data);

        pieChart.invalidate();

        pieChart.getLegend().setEnabled(false);

        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setEntryLabelTextSize(12f);

    }

    /**
     * Fills the date range spinner from the graph_date_range array and routes selections to
     * onItemSelected. Position numbers there must follow the array order, from 0 for the last
     * seven days to 4 for last year.
     */
    private void prepareSpinner(View rootView) {

        spinner = rootView.findViewById(R.id.graphDateRange);
        String[] arraySpinner = getResources().getStringArray(R.array.graph_date_range);

        customAdapter = new CustomSpinnerAdapter(requireContext(), R.layout.spinner_item, arraySpinner);

        spinner.setAdapter(customAdapter);
        spinner.setOnItemSelectedListener(this);
        
    }
    
    /**
     * Asks the tag helper for data in the current range. It passes the enum ordinal, so reordering
     * CURRENT_RANGE changes what the helper receives. Titles are made visible first. Each chart is
     * set up when there is at least one top tag and hidden otherwise. Any exception is logged and
     * the rest of the refresh continues.
     */
    private void prepareTagAnalytics() {
        if (tagAnalyticsHelper == null) return;
        
        try {
            Log.d("diary.plus.plus.jey", "prepareTagAnalytics: starting");
            GraphFragmentTagAnalyticsHelper.TagAnalyticsData tagData = tagAnalyticsHelper.getTagAnalyticsData(current_range.ordinal());
            Log.d("diary.plus.plus.jey", "prepareTagAnalytics: TagAnalyticsData "+ tagData);
            
            Log.d("diary.plus.plus.jey", "prepareTagAnalytics: retrieved data - topTags: " + tagData.getTopTags().size() + 
                  ", totalUniqueTagsUsed: " + tagData.getTotalUniqueTagsUsed() + 
                  ", totalTagUsages: " + tagData.getTotalTagUsages());
            
            // Show tag analytics titles
            if (tagAnalyticsTitle != null) {
                tagAnalyticsTitle.setVisibility(View.VISIBLE);
            }
            if (tagUsageTitle != null) {
                tagUsageTitle.setVisibility(View.VISIBLE);
            }
            if (tagMoodCorrelationTitle != null) {
                tagMoodCorrelationTitle.setVisibility(View.VISIBLE);
            }
            if (tagMoodContextSubtitle != null) {
                tagMoodContextSubtitle.setVisibility(View.VISIBLE);
            }
            
            // Setup Tag Usage Pie Chart
            if (tagUsagePieChart != null) {
                if (tagData.getTopTags().size() > 0) {
                    tagAnalyticsHelper.setupTagUsagePieChart(tagUsagePieChart, tagData);
                    Log.d("diary.plus.plus.jey", "prepareTagAnalytics: tag usage pie chart setup completed");
                } else {
                    tagUsagePieChart.setVisibility(View.GONE);
                    Log.d("diary.plus.plus.jey", "prepareTagAnalytics: no tag usage data to display");
                }
            }
            
            // Setup Tag Mood Context Chart
            if (tagMoodCorrelationChart != null) {
                if (tagData.getTopTags().size() > 0) {
                    tagAnalyticsHelper.setupTagMoodContextChart(tagMoodCorrelationChart, tagData);
                    Log.d("diary.plus.plus.jey", "prepareTagAnalytics: tag mood context chart setup completed");
                } else {
                    tagMoodCorrelationChart.setVisibility(View.GONE);
                    Log.d("diary.plus.plus.jey", "prepareTagAnalytics: no tag mood context data to display");
                }
            }
            
            Log.d("diary.plus.plus.jey", "prepareTagAnalytics: completed");
            
        } catch (Exception e) {
            Log.e("diary.plus.plus.jey", "Error in prepareTagAnalytics", e);
        }
    }

    /**
     * Same flow for categories: ordinal of current_range to the helper, title made visible, then
     * the distribution chart set up when usage data is non-empty or hidden otherwise. Exceptions
     * are logged, not thrown.
     */
    private void prepareCategoryAnalytics() {
        if (categoryAnalyticsHelper == null) return;
        
        try {
            Log.d("diary.plus.plus.jey", "prepareCategoryAnalytics: starting");
            // Get Category Analytics Data based on current time range
            GraphFragmentCategoryAnalyticsHelper.CategoryAnalyticsData categoryData = categoryAnalyticsHelper.getCategoryAnalyticsData(current_range.ordinal());
            Log.d("diary.plus.plus.jey", "prepareCategoryAnalytics: categoryData "+categoryData);
            
            Log.d("diary.plus.plus.jey", "prepareCategoryAnalytics: retrieved data - categoryUsageData: " + categoryData.getCategoryUsageData().size() + 
                  ", totalCategorizedEntries: " + categoryData.getTotalCategorizedEntries() + 
                  ", totalUncategorizedEntries: " + categoryData.getTotalUncategorizedEntries());
            
            // Show category analytics title
            if (categoryAnalyticsTitle != null) {
                categoryAnalyticsTitle.setVisibility(View.VISIBLE);
            }
            
            // Setup Category Distribution Pie Chart
            if (categoryDistributionChart != null) {
                if (categoryData.getCategoryUsageData().size() > 0) {
                    categoryAnalyticsHelper.setupCategoryDistributionPieChart(categoryDistributionChart, categoryData);
                    Log.d("diary.plus.plus.jey", "prepareCategoryAnalytics: category distribution chart setup completed");
                } else {
                    categoryDistributionChart.setVisibility(View.GONE);
                    Log.d("diary.plus.plus.jey", "prepareCategoryAnalytics: no category distribution data to display");
                }
            }
            
            Log.d("diary.plus.plus.jey", "prepareCategoryAnalytics: completed");
            
        } catch (Exception e) {
            Log.e("diary.plus.plus.jey", "Error in prepareCategoryAnalytics", e);
        }
    }
    
    // Section visibility control methods
    private void showMoodAnalytics() {
        if (moodAnalyticsContainer != null) {
            moodAnalyticsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Showing this section always rebuilds its charts, so switching back displays the current
     * range.
     */
    private void showTagCategoryAnalytics() {
        if (tagCategoryAnalyticsContainer != null) {
            tagCategoryAnalyticsContainer.setVisibility(View.VISIBLE);
        }
        // Refresh tag and category analytics when switching to this section
        prepareTagAnalytics();
        prepareCategoryAnalytics();
    }
    
    /**
     * Loads both sections in order and then finishes in onPostExecute. It runs on the main thread,
     * posted after onCreateView, because every step fills chart views and the data that onResume
     * also refreshes. Each step checks isCancelled, so a cancel from onDestroy stops the work at
     * the next step rather than in the middle of one.
     */
    class MyAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("diary.plus.plus.jey", "doInBackground: ");

            // A task cancelled before it starts returns here without touching any chart.
            if (isCancelled()) {
                Log.d("diary.plus.plus.jey", "doInBackground: cancelled so return null");
                return null;
            }

            //Bar chart data
            if (!isCancelled()) {
                Log.d("diary.plus.plus.jey", "doInBackground: bef preBar");
                // The bar and pie steps set the chart data that refreshMoodAnalytics later swaps,
                // so they must run before onPostExecute.
                prepareBarChart(rootView);
            }
            
            //Pie chart data
            if (!isCancelled()) {
                Log.d("diary.plus.plus.jey", "doInBackground: bef prePie");
                preparePieChart();
            }
            
            // Tag analytics data
            if (!isCancelled()) {
                Log.d("diary.plus.plus.jey", "doInBackground: bef preTagAnalytics");
                prepareTagAnalytics();
            }
            
            // Category analytics data
            if (!isCancelled()) {
                Log.d("diary.plus.plus.jey", "doInBackground: bef preCategoryAnalytics");
                prepareCategoryAnalytics();
            }

            Log.d("diary.plus.plus.jey", "doInBackground: done");
            return null;
        }

        /**
         * When cancelled, AsyncTask calls onCancelled(Void) instead of onPostExecute. The override
         * below does not call super, so this no-argument version is not reached through it.
         */
        @Override
        protected void onCancelled() {
            Log.d("diary.plus.plus.jey", "onCancelled: 2");
        }

        @Override
        protected void onCancelled(Void aVoid) {
            Log.d("diary.plus.plus.jey", "onCancelled: ");
        }

        /**
         * This runs after the loading steps. It refreshes the section on screen
         * and only then builds the spinner and applies the theme, because applyTheme reattaches
         * the spinner's adapter.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d("diary.plus.plus.jey", "onPostExecute: ");

            // After the loads, the selected section is redrawn: mood swaps in fresh data, and the
            // other path rebuilds the tag and category charts.
            if (current_chart == CURRENT_CHART.MOOD_ANALYTICS) {
                refreshMoodAnalytics();
            } else {
                showTagCategoryAnalytics();
            }
            prepareSpinner(rootView);
            applyTheme();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Inflates the section items and gives the selected one its icon. invalidateOptionsMenu in
     * onOptionsItemSelected makes this run again after each switch.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.graph_menu, menu);
        
        // Set initial icon based on current chart selection
        if (current_chart == CURRENT_CHART.TAG_CATEGORY_ANALYTICS) {
            MenuItem menuItem = menu.findItem(R.id.tagCategoryAnalytics);
            menuItem.setIcon(R.drawable.circle_pie_chart_background);
        } else if (current_chart == CURRENT_CHART.MOOD_ANALYTICS) {
            MenuItem menuItem = menu.findItem(R.id.moodAnalytics);
            menuItem.setIcon(R.drawable.circle_bar_chart_background);
        }
    }

    /**
     * Each new view resets the section to tag and category and the range to the last seven days.
     * It binds every view field, creates the helpers, then posts MyAsyncTask to the main executor
     * so the charts fill after this method returns. fetchQ runs at once, before the task.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("diary.plus.plus.jey", "GraphFragment onCreateView");

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_graph, container, false);

        // initialize some values on start

        // Set default to TAG_CATEGORY_ANALYTICS
        current_chart = CURRENT_CHART.TAG_CATEGORY_ANALYTICS;
        current_range = CURRENT_RANGE.LAST_7_DAYS;
        currentTheme = Constants.getThemePrimaryColor();

        // The cast requires the host activity's application to be MyApp.
        boxStore = ((MyApp) requireActivity().getApplication()).getBoxStore();
        diaryBox = boxStore.boxFor(Diary.class);

        q = rootView.findViewById(R.id.q);
        qauth = rootView.findViewById(R.id.qauth);

        graphBarchart = rootView.findViewById(R.id.graphBarchart);
        pieChart = rootView.findViewById(R.id.pieChart);

        moodAnalyticsContainer = rootView.findViewById(R.id.moodAnalyticsContainer);
        tagCategoryAnalyticsContainer = rootView.findViewById(R.id.tagCategoryAnalyticsContainer);
        
        // Initialize mood analytics UI elements
        moodAnalyticsTitle = rootView.findViewById(R.id.moodAnalyticsTitle);
        moodBarChartTitle = rootView.findViewById(R.id.moodBarChartTitle);
        moodPieChartTitle = rootView.findViewById(R.id.moodPieChartTitle);
        
        // Initialize Tag Analytics UI elements
        tagAnalyticsTitle = rootView.findViewById(R.id.tagAnalyticsTitle);
        tagUsageTitle = rootView.findViewById(R.id.tagUsageTitle);
        tagUsagePieChart = rootView.findViewById(R.id.tagUsagePieChart);
        tagMoodCorrelationTitle = rootView.findViewById(R.id.tagMoodCorrelationTitle);
        tagMoodContextSubtitle = rootView.findViewById(R.id.tagMoodContextSubtitle);
        tagMoodCorrelationChart = rootView.findViewById(R.id.tagMoodCorrelationChart);
        
        // Initialize Category Analytics UI elements
        categoryAnalyticsTitle = rootView.findViewById(R.id.categoryAnalyticsTitle);
        categoryDistributionChart = rootView.findViewById(R.id.categoryDistributionChart);
        
        // Initialize Tag and Category Analytics Helpers
        if (getContext() != null) {
            tagAnalyticsHelper = new GraphFragmentTagAnalyticsHelper(getContext());
            categoryAnalyticsHelper = new GraphFragmentCategoryAnalyticsHelper(getContext());
        }
        
        // Start with tag/category analytics
        showTagCategoryAnalytics();
        hideMoodAnalytics();


        // An AsyncTask can execute only once, so each new view creates a new task.
        graphLoadingAsyncTask = new MyAsyncTask();
        graphLoadingAsyncTask.executeOnExecutor(ContextCompat.getMainExecutor(requireContext()));

        fetchQ();

        return rootView;
    }

    /**
     * Cancels the first load if it is not already cancelled. A cancelled task gets onCancelled
     * instead of onPostExecute, so the spinner and theme steps are skipped too.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("diary.plus.plus.jey", "GraphFragment onDestroy");

        if (graphLoadingAsyncTask != null && !graphLoadingAsyncTask.isCancelled()) {
            graphLoadingAsyncTask.cancel(true);
            Log.d("diary.plus.plus.jey", "onDestroy: cancelled");
        }
    }

    @Override
    public void onDestroyView() {
        // This unregisters the receiver that onViewCreated registered, so a view made again
        // registers it once.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    // SPINNER
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Logs the label the adapter holds at the chosen position.
        Log.d("diary.plus.plus.jey", parent.getItemAtPosition(position).toString());

        // Positions follow the graph_date_range array. Each case stores the range and redraws only
        // the visible section: mood reloads both mood charts, while tag and category rebuilds the
        // helper charts. Example: position 2 sets LAST_MONTH and, with mood showing, swaps in last
        // month's bars and pie.
        switch (position) {
            case 4:
                current_range = CURRENT_RANGE.LAST_YEAR;
                if (CURRENT_CHART.MOOD_ANALYTICS.equals(current_chart)) refreshMoodAnalytics();
                if (CURRENT_CHART.TAG_CATEGORY_ANALYTICS.equals(current_chart)) {
                    prepareTagAnalytics();
                    prepareCategoryAnalytics();
                }
                break;
            case 3:
                current_range = CURRENT_RANGE.THIS_YEAR_SO_FAR;
                if (CURRENT_CHART.MOOD_ANALYTICS.equals(current_chart)) refreshMoodAnalytics();
                if (CURRENT_CHART.TAG_CATEGORY_ANALYTICS.equals(current_chart)) {
                    prepareTagAnalytics();
                    prepareCategoryAnalytics();
                }
                break;
            case 2:
                current_range = CURRENT_RANGE.LAST_MONTH;
                if (CURRENT_CHART.MOOD_ANALYTICS.equals(current_chart)) refreshMoodAnalytics();
                if (CURRENT_CHART.TAG_CATEGORY_ANALYTICS.equals(current_chart)) {
                    prepareTagAnalytics();
                    prepareCategoryAnalytics();
                }
                break;
            case 1:
                current_range = CURRENT_RANGE.THIS_MONTH_SO_FAR;
                if (CURRENT_CHART.MOOD_ANALYTICS.equals(current_chart)) refreshMoodAnalytics();
                if (CURRENT_CHART.TAG_CATEGORY_ANALYTICS.equals(current_chart)) {
                    prepareTagAnalytics();
                    prepareCategoryAnalytics();
                }
                break;
            case 0:
                current_range = CURRENT_RANGE.LAST_7_DAYS;
                if (CURRENT_CHART.MOOD_ANALYTICS.equals(current_chart)) refreshMoodAnalytics();
                if (CURRENT_CHART.TAG_CATEGORY_ANALYTICS.equals(current_chart)) {
                    prepareTagAnalytics();
                    prepareCategoryAnalytics();
                }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * loadChart runs on every resume, so data changed elsewhere is shown. applyTheme runs only
     * when the theme colour differs from the one recorded.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("diary.plus.plus.jey", "GraphFragment onResume " + current_range + " chart " + current_chart );

        // Always call loadChart to refresh both mood and tag/category analytics
        loadChart(2);

        int diaryTheme = Constants.getThemePrimaryColor();
        if (currentTheme != diaryTheme) {
            currentTheme = diaryTheme;
            applyTheme();
        }
    }

    /**
     * Required by the chart listener interface; selecting a value does nothing here.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Maps the two menu items to section switches and logs an analytics event for each; other
     * items go to the superclass. Handled items return true and rebuild the menu so the icon
     * follows the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.moodAnalytics:
                onSelected(CURRENT_CHART.MOOD_ANALYTICS);
                HomeActivity.logFBEvent(1004, "mood_analytics");
                break;
                
            case R.id.tagCategoryAnalytics:
                onSelected(CURRENT_CHART.TAG_CATEGORY_ANALYTICS);
                HomeActivity.logFBEvent(1006, "tag_category_analytics");
                break;
                
            default:
                return super.onOptionsItemSelected(item);
        }

        // Update the icon based on selection
        requireActivity().invalidateOptionsMenu();
        return true;
    }

    /**
     * Registers the receiver for both actions. onDestroyView unregisters it, keeping one
     * registration per view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d("diary.plus.plus.jey", "GraphFragment onViewCreated - registering broadcast receivers");

        // Register for both general events and tag data change events
        IntentFilter filter = new IntentFilter();
        // Constants.EVENT carries restore, save and delete messages; the second action carries tag
        // changes.
        filter.addAction(Constants.EVENT);
        filter.addAction("diary.fragments.TAG_DATA_CHANGED");

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mMessageReceiver, filter);
        Log.d("diary.plus.plus.jey", "GraphFragment broadcast receivers registered successfully");
    }

    /**
     * Sends every handled broadcast to loadChart(3), so a restore, save, delete or tag change
     * refreshes tag and category analytics and, if showing, the mood charts. EVENT messages with
     * other text are ignored; other actions are only logged.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("diary.plus.plus.jey", "GraphFragment mMessageReceiver.onReceive called!");

            String action = intent.getAction();
            Log.d("diary.plus.plus.jey", "GraphFragment received broadcast with action: " + action);
            
            if (Constants.EVENT.equals(action)) {
                // Handle general events
                String message = intent.getStringExtra(Constants.MESSAGE);
                Log.d("diary.plus.plus.jey", "GraphFragment Got Constants.EVENT message: " + message);

                if (Constants.MESSAGE_RESTORE.equals(message)) {
                    Log.d("diary.plus.plus.jey", "GraphFragment handling MESSAGE_RESTORE");
                    loadChart(3);
                } else if (Constants.MESSAGE_DIARY_SAVED.equals(message)) {
                    Log.d("diary.plus.plus.jey", "GraphFragment handling MESSAGE_DIARY_SAVED");
                    loadChart(3);
                    Log.d("diary.plus.plus.jey", "GraphFragment refreshed due to diary save");
                } else if (Constants.MESSAGE_DIARY_DELETED.equals(message)) {
                    Log.d("diary.plus.plus.jey", "GraphFragment handling MESSAGE_DIARY_DELETED");
                    loadChart(3);
                    Log.d("diary.plus.plus.jey", "GraphFragment refreshed due to diary deletion");
                }
            } else if ("diary.fragments.TAG_DATA_CHANGED".equals(action)) {
                // Handle tag data changes specifically
                String tagChangeType = intent.getStringExtra("change_type");
                String changedTagName = intent.getStringExtra("tag_name");
                Log.d("diary.plus.plus.jey", "GraphFragment Got BROADCAST_TAG_DATA_CHANGED: " + tagChangeType + " for tag: " + changedTagName);
                
                // Refresh both the chart and analytics since tag data changed
                Log.d("diary.plus.plus.jey", "GraphFragment calling loadChart(3) for tag data change");
                loadChart(3);
                Log.d("diary.plus.plus.jey", "GraphFragment refreshed due to tag data change");
            } else {
                Log.w("diary.plus.plus.jey", "GraphFragment received unknown broadcast action: " + action);
            }
        }
    };

    /**
     * Builds a mood data set for the current range and puts it in place of the first one inside
     * the pie's existing data, then animates the change. It returns before touching the chart if
     * the fragment is detached or if preparePieChart has not yet set data.
     */
    private void reloadPieChart() {

        PieChartData pieChartData = getDiaryListForPieChart();
        if (pieChartData == null) return;

        PieDataSet dataSet = new PieDataSet(pieChartData.getPieEntries(), "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        dataSet.setColors(pieChartData.getColors());

        // This is the PieData preparePieChart created; it is edited in place and set again.
        PieData data = pieChart.getData();
        if (data == null) return;

        // The pie holds a single data set, so removing index 0 and adding the new one replaces it.
        data.removeDataSet(0);
        data.addDataSet(dataSet);

        data.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return ((int)value + "%");
            }
        });

        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);

        pieChart.setData(data);

        // notifyDataSetChanged makes the chart recompute from the edited data before animateY
        // redraws it over 1000 ms.
        pieChart.notifyDataSetChanged();
        pieChart.animateY(1000, Easing.Linear);

    }

    /**
     * Swaps the bar data for the current range the same way. getBarChartData runs before the
     * formatter is built, so the axis labels use the new graphPoints. It returns without changing
     * the chart if prepareBarChart never set data.
     */
    private void reloadBarChart(int source) {

        Log.d("diary.plus.plus.jey", "reloadBarChart: " + source);

        List<BarEntry> barChartData = getBarChartData();

        MyBarDataSet myBarDataSet = new MyBarDataSet(barChartData,"");
        // MOOD GRAPH
        myBarDataSet.setDrawValues(false);

        // Same order as in prepareBarChart, taken from the colour fields rather than colour
        // resources.
        myBarDataSet.setColors(win8_green,
                android_green,
                win8_orange,
                red);
        // MOOD GRAPH END

        BarData barData = graphBarchart.getData();
        if (barData == null) return;

        // Removing index 0 and adding the new set keeps exactly one data set in the chart.
        barData.removeDataSet(0);
        barData.addDataSet(myBarDataSet);


        MyDayAxisValueFormatter xAxisFormatter = new MyDayAxisValueFormatter(graphPoints);
        graphBarchart.getXAxis().setValueFormatter(xAxisFormatter);

        graphBarchart.setData(barData);

        graphBarchart.notifyDataSetChanged();
        graphBarchart.animateXY(1000, 1000);
    }

    /**
     * Colours each bar by its mood value rather than by its position in the colour list.
     */
    static class MyBarDataSet extends BarDataSet
    {
        List<BarEntry> myVals;

        MyBarDataSet(List<BarEntry> yVals, String label) {
            super(yVals, label);
            myVals = yVals;
        }

        /**
         * Reads the colour list in the order given to setColors: -2 gives index 0, -1 index 1, 1
         * index 2, 2 index 3. Any other value, 0 included, also gets index 0. Example: bars with y
         * values -1 and 2 take the second and fourth colours. The list needs four colours, or the
         * higher indices fail.
         */
        @Override
        public int getColor(int index) {
            BarEntry entry = myVals.get(index);

            if (entry.getY() == -2) {
                return mColors.get(0);
            } else if (entry.getY() == -1) {
                return mColors.get(1);
            } else if (entry.getY() == 1) {
                return mColors.get(2);
            } else if (entry.getY() == 2) {
                return mColors.get(3);
            }
            return mColors.get(0);
        }
    }

    /**
     * One bar point: x is the day offset from the first entry in range, y is the mood value used
     * for height and colour, and diaryDate is the entry's time in milliseconds. The list of these
     * is handed to MyDayAxisValueFormatter for the x axis.
     */
    public static class GraphXY {
        float x, y;
        long diaryDate;

        GraphXY(float x, float y, long diaryDate) {
            this.x = x;
            this.y = y;
            this.diaryDate = diaryDate;
        }

        public long getDiaryDate() {
            return diaryDate;
        }

        public float getX() {
            return x;
        }

        float getY() {
            return y;
        }

    }
}
