/*
 * Shows the diary home screen as three layouts over one ObjectBox store of Diary entries. The
 * layouts are a newest-first list of all entries or of favourites, a horizontal date strip that
 * shows one day's entry, and a month calendar that marks days with entries and shows the chosen
 * day's entries. onCreateView builds every view once, and switchLayout then shows the set that
 * matches current_view, which the options menu changes through onSelected. Each layout queries the
 * box again instead of caching. refreshFragmentData reloads the active layout on resume and when a
 * local broadcast reports a restore or a tag change.
 */
package diary.fragments;

import static diary.plus.plus.Constants.getThemeFont;
import static diary.plus.plus.Constants.getThemePrimaryColor;
import static diary.plus.plus.Constants.getThemePrimaryDarkColor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import diary.R;
import diary.activities.AddDiaryActivity;
import diary.activities.HomeActivity;
import diary.custom.RecyclerTouchListener;
import diary.interfaces.RecycleViewClickListener;
import diary.modal.Diary;
import diary.modal.Diary_;
import diary.plus.horizontalcalendar.HorizontalCalendar;
import diary.plus.horizontalcalendar.utils.HorizontalCalendarListener;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;
import diary.utils.FontUtils;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HomeFragment extends Fragment {
    /**
     * Intent extra key that carries an entry's box id to AddDiaryActivity when a list row is
     * tapped; the add button launches without it.
     */
    public static String EDITING_DIARY_ID = "EditingDiaryId";
    private RecyclerView recyclerView;
    private Box<Diary> diaryBox;
    private List<Diary> diaryList;
    private ScoreAdapter scoreAdapter;
    private TextView noDiary;
    private ImageButton scrollUp;
    private int currentTheme;

    private HorizontalCalendar horizontalCalendar;
    private ImageSwitcher homeDiaryMood;
    private TextSwitcher homeDiaryTitle;
    private TextSwitcher homeDiaryMessage;
    private LinearLayout horizontalDatePickerContentLL;

    private CompactCalendarView compactCalendarView;
    private ImageSwitcher homeCalendarDiaryMood;
    private TextSwitcher homeCalendarDiaryTitle;
    private TextSwitcher homeCalendarDiaryMessage;
    private LinearLayout calendarContentLL;
    private TextSwitcher monthYearCalenderView;
    private RelativeLayout monthYearCalenderViewLL;
    private Chip todayCalendarView;
    private RecyclerView calendarRecyclerView;
    private ScoreAdapter calendarScoreAdapter;
    private List<Diary> calendarDiaryList;
    /**
     * Start-of-day millis of the date last picked in the strip; 0 means none picked yet, and
     * switchLayout then goes to today.
     */
    private long selectedColumnDateTime;
    /**
     * Start-of-day millis of the calendar's chosen day; 0 means none yet, and switchLayout then
     * stores today's start-of-day here.
     */
    private long selectedCalendarDateTime;
    /**
     * Starts as ROW, and onCreateView resets it to ROW each time the view is rebuilt, so the list
     * always shows first.
     */
    private CURRENT_VIEW current_view = CURRENT_VIEW.ROW;
    private RelativeLayout rowViewRL;
    private RelativeLayout columnViewRL;
    private RelativeLayout calendarViewRL;
    /**
     * This field and the next two hold the text settings used when the switcher children were
     * made; onResume compares them with current settings to decide whether to rebuild.
     */
    private int currentFontSize;
    private int currentThemeTextColor;
    private FontUtils.SingleRow currentFont;
    /**
     * Kept because prepareCalendarViews takes no view parameter and looks its widgets up here.
     */
    private View rootView;

    public HomeFragment() {
        // Needed so the host calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Uses the dark theme colour for backgrounds and the primary colour for highlights. It runs at
     * creation and again from onResume only when the primary colour has changed.
     */
    private void applyTheme() {
        monthYearCalenderViewLL.setBackgroundColor(getThemePrimaryDarkColor());
        compactCalendarView.setCalendarBackgroundColor(getThemePrimaryDarkColor());
        compactCalendarView.setCurrentDayBackgroundColor(getThemePrimaryColor());
        compactCalendarView.setCurrentSelectedDayBackgroundColor(getThemePrimaryColor());
        horizontalCalendar.getCalendarView().setBackgroundColor(getThemePrimaryDarkColor());
        // mutate lets this view's background be recoloured without changing the shared state of
        // other drawables loaded from the same resource.
        Drawable bg = scrollUp.getBackground().mutate();
        // Only a GradientDrawable background is recoloured; any other type keeps its own look.
        if (bg instanceof GradientDrawable) {
            GradientDrawable shapeDrawable = (GradientDrawable) bg;
            shapeDrawable.setColor(getThemePrimaryColor());
            shapeDrawable.setStroke(8, getThemePrimaryDarkColor());
        }
        todayCalendarView.setTextColor(getThemePrimaryDarkColor());
    }

    /**
     * Converts a fixed 50 dp to pixels, rounded to the nearest pixel; at density 2.625, 50 × 2.625
     * + 0.5 = 131.75, which truncates to 131.
     */
    private int dpToPx() {
        final float scale = getResources().getDisplayMetrics().density;
        int dimensionInDp = 50;
        return (int) (dimensionInDp * scale + 0.5f);
    }

    /**
     * Factory for the message switchers, which call it to create their child views. Size and
     * colour come from the snapshot fields, so the switchers must be refactoried after those
     * fields change.
     */
    private View generateMessageTextViewFactory() {
        TextView messageTextView = new TextView(getContext());
        messageTextView.setGravity(Gravity.LEFT | Gravity.START);
        messageTextView.setTextColor(currentThemeTextColor);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentFontSize);
        messageTextView.setSelected(true);
        try {
            if (currentFont != null && getContext() != null) {
                // The font loads through a callback, and the typeface is set only when it arrives;
                // if retrieval fails, the view keeps the default typeface.
                ResourcesCompat.getFont(getContext(), currentFont.font, new ResourcesCompat.FontCallback() {
                    @Override
                    public void onFontRetrievalFailed(int reason) {
                    }

                    @Override
                    public void onFontRetrieved(@NonNull Typeface typeface) {
                        messageTextView.setTypeface(typeface, Typeface.NORMAL);
                    }
                }, null);
            }
        } catch (Resources.NotFoundException e) {
            HomeActivity.logFBEvent(7632, "font_not_found_generateMessageTextViewFactory");
        }
        return messageTextView;
    }

    /**
     * Mood image fixed at 50 dp: the same value is used as minimum and maximum in both directions,
     * and the image is scaled to fit inside without cropping.
     */
    private View generateMoodImageViewFactory() {
        ImageView imageView = new ImageView(getContext());
        imageView.setMaxHeight(dpToPx());
        imageView.setMaxWidth(dpToPx());
        imageView.setMinimumHeight(dpToPx());
        imageView.setMinimumWidth(dpToPx());
        imageView.setBackground(null);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setAdjustViewBounds(true);
        return imageView;
    }

    /**
     * Same as the message factory, but the text is all caps and the loaded typeface is applied in
     * bold.
     */
    private TextView generateTitleTextViewFactory() {
        Context context = getContext();
        TextView mainTextView = new TextView(context);
        mainTextView.setGravity(Gravity.LEFT | Gravity.START);
        mainTextView.setAllCaps(true);
        mainTextView.setTextColor(currentThemeTextColor);
        mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentFontSize);
        try {
            if (currentFont != null && context != null) {
                ResourcesCompat.getFont(context, currentFont.font, new ResourcesCompat.FontCallback() {
                    @Override
                    public void onFontRetrievalFailed(int reason) {
                    }

                    @Override
                    public void onFontRetrieved(@NonNull Typeface typeface) {
                        mainTextView.setTypeface(typeface, Typeface.BOLD);
                    }
                }, null);
            }
        } catch (Resources.NotFoundException e) {
            // Missing font is logged as event 7602; the title view is still returned usable.
            HomeActivity.logFBEvent(7602, "font_not_found_generateTitleTextViewFactory");
        }
        return mainTextView;
    }

    /**
     * Both queries sort by dDate, newest first. In FAVORITE mode only entries whose dExtraInt2
     * equals 1 are returned; every other mode gets all entries.
     */
    private List<Diary> getDiaryList() {
        if (current_view == CURRENT_VIEW.FAVORITE) {
            return diaryBox.query().equal(Diary_.dExtraInt2, 1L).orderDesc(Diary_.dDate).build().find();
        }
        return diaryBox.query().orderDesc(Diary_.dDate).build().find();
    }

    /**
     * Formats as a short month name followed by a four-digit year, in the default locale.
     */
    private String getDisplayMonthYear(Date event) {
        LocalDate localDate = LocalDate.fromDateFields(event);
        DateTimeFormatter dtf = DateTimeFormat.forPattern("MMM yyyy");
        return dtf.print(localDate);
    }

    private void gotoAddDiaryActivity() {
        Intent intent = new Intent(getContext(), AddDiaryActivity.class);
        // REORDER_TO_FRONT brings an existing AddDiaryActivity instance forward instead of
        // stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        HomeActivity.logFBEvent(3001, "add_diary");
        startActivity(intent);
    }

    /**
     * Returns early if the calendar widget has not been looked up yet. Otherwise it clears all
     * events before adding one event per entry at its dDate, so repeated reloads do not pile up
     * duplicate markers.
     */
    private void loadCalendarWithEvents() {
        if (compactCalendarView == null) {
            return;
        }

        compactCalendarView.removeAllEvents();
        List<Event> events = new ArrayList<>();
        for (Diary diary : getDiaryList()) {
            // Every entry gets the same marker colour; only the date varies.
            events.add(new Event(Color.parseColor("#ffff1493"), diary.getdDate()));
        }
        compactCalendarView.addEvents(events);
    }

    /**
     * Reselecting the active mode returns early, so switchLayout and its delayed loads do not run
     * again.
     */
    private void onSelected(CURRENT_VIEW current_view) {
        if (current_view == this.current_view) {
            return;
        }
        this.current_view = current_view;
        switchLayout();
    }

    /**
     * Must run after rootView is set and before switchLayout and applyTheme, which use the
     * calendar widgets it looks up.
     */
    private void prepareCalendarViews() {
        // Starts empty; showDiaryContentForCalendarView later replaces this list with each day's
        // query result.
        calendarDiaryList = new ArrayList<>();
        calendarRecyclerView = rootView.findViewById(R.id.calendarDiaryRecyclerView);
        calendarRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        calendarRecyclerView.setLayoutManager(mLayoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(100);
        calendarRecyclerView.setItemAnimator(itemAnimator);
        // Bound to the empty list for now; a fresh adapter is set when a chosen day has several
        // entries.
        calendarScoreAdapter = new ScoreAdapter(getContext(), calendarDiaryList, false, null);
        calendarRecyclerView.setAdapter(calendarScoreAdapter);
        calendarRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), calendarRecyclerView, new RecycleViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                Intent intent = new Intent(getContext(), AddDiaryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Reads the calendarDiaryList field at tap time, which holds the list of the
                // adapter set last, so the position matches the row shown.
                intent.putExtra(EDITING_DIARY_ID, calendarDiaryList.get(position).getBoxid());
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        monthYearCalenderViewLL = rootView.findViewById(R.id.monthYearCalenderViewLL);
        compactCalendarView = rootView.findViewById(R.id.compactcalendar_view);
        homeCalendarDiaryMood = rootView.findViewById(R.id.homeCalendarDiaryMood);
        homeCalendarDiaryMood.setFactory(this::generateMoodImageViewFactory);
        homeCalendarDiaryTitle = rootView.findViewById(R.id.homeCalendarDiaryTitleSwitcher);
        homeCalendarDiaryTitle.setFactory(this::generateTitleTextViewFactory);
        homeCalendarDiaryMessage = rootView.findViewById(R.id.homeCalendarDiaryMessageSwitcher);
        homeCalendarDiaryMessage.setFactory(this::generateMessageTextViewFactory);
        monthYearCalenderView = rootView.findViewById(R.id.monthYearCalenderViewSwitcher);
        // The month label uses white 15 sp text and does not follow the theme font settings.
        monthYearCalenderView.setFactory(() -> {
            TextView messageTextView = new TextView(getContext());
            messageTextView.setGravity(Gravity.LEFT | Gravity.START);
            messageTextView.setTextColor(Color.WHITE);
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            return messageTextView;
        });
        // setCurrentText changes the label without animation, so the first month shows without a
        // transition.
        monthYearCalenderView.setCurrentText(getDisplayMonthYear(new Date()));
        todayCalendarView = rootView.findViewById(R.id.todayCalendarView);
        // The Today chip moves the calendar to today, stores today's start-of-day, resets the
        // label and shows today's entries.
        todayCalendarView.setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            compactCalendarView.setCurrentDate(calendar.getTime());
            // LocalDate drops the time of day, so a tap at 14:30 yields local midnight of that
            // day, the value that the exact-match dDate query expects.
            selectedCalendarDateTime = new LocalDate(calendar.getTime()).toDate().getTime();
            monthYearCalenderView.setCurrentText(getDisplayMonthYear(new Date()));
            showDiaryContentForCalendarView(selectedCalendarDateTime);
        });
        calendarContentLL = rootView.findViewById(R.id.calendarContentLL);
        // Hidden until a chosen day has exactly one entry.
        calendarContentLL.setVisibility(View.GONE);
        compactCalendarView.shouldDrawIndicatorsBelowSelectedDays(true);
        compactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                // Normalised to local midnight so that the later equality query on dDate can
                // match.
                Date date = new LocalDate(dateClicked.getTime()).toDate();
                selectedCalendarDateTime = date.getTime();
                showDiaryContentForCalendarView(selectedCalendarDateTime);
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                getDisplayMonthYear(firstDayOfNewMonth);
                // setText animates the label switch as the user scrolls between months.
                monthYearCalenderView.setText(getDisplayMonthYear(firstDayOfNewMonth));
            }
        });
        // Draws markers once at setup; reloadCalendarView and the CALENDAR case of switchLayout
        // redraw them.
        loadCalendarWithEvents();
    }

    private void prepareHorizontalDatePickerViews(View view) {
        homeDiaryMood = view.findViewById(R.id.homeDiaryMood);
        homeDiaryMood.setFactory(this::generateMoodImageViewFactory);
        homeDiaryTitle = view.findViewById(R.id.homeDiaryTitleSwitcher);
        homeDiaryTitle.setFactory(this::generateTitleTextViewFactory);
        homeDiaryMessage = view.findViewById(R.id.homeDiaryMessageSwitcher);
        homeDiaryMessage.setFactory(this::generateMessageTextViewFactory);
        horizontalDatePickerContentLL = view.findViewById(R.id.horizontalDatePickerContent);
        horizontalDatePickerContentLL.setVisibility(View.GONE);
        // Strip range runs from one month before to one month after the current date, with five
        // dates visible at a time.
        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.MONTH, 1);
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.MONTH, -1);
        horizontalCalendar = new HorizontalCalendar.Builder(
                view, R.id.horizontalDatePicker)
                .range(startDate, endDate).datesNumberOnScreen(5).build();
        horizontalCalendar.setCalendarListener(new HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                // Stores the picked day as start-of-day millis so reloadColumnView can query it
                // again later.
                selectedColumnDateTime = new LocalDate(date.getTime()).toDate().getTime();
                showDiaryContentForColumnView(selectedColumnDateTime);
            }
        });
    }

    private void prepareViews(View view) {
        FloatingActionButton addDiary = view.findViewById(R.id.addDiary);
        addDiary.setOnClickListener(v -> gotoAddDiaryActivity());

        recyclerView = view.findViewById(R.id.diaryRecyclerView);
        recyclerView.setHasFixedSize(false);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(100);
        recyclerView.setItemAnimator(itemAnimator);
        // The click listener reads this field at tap time, so it stays in step after reloadDiary
        // replaces the list.
        diaryList = getDiaryList();
        scoreAdapter = new ScoreAdapter(getContext(), diaryList, false, null);
        recyclerView.setAdapter(scoreAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecycleViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                Intent intent = new Intent(getContext(), AddDiaryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(EDITING_DIARY_ID, diaryList.get(position).getBoxid());
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        scrollUp = view.findViewById(R.id.scrollup);
        // Scrolls smoothly back to the first item.
        scrollUp.setOnClickListener(v -> mLayoutManager.smoothScrollToPosition(recyclerView, null, 0));

        final Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        final Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        // The button is set to GONE only when the fade-out ends, so it stops taking taps once
        // faded.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scrollUp.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The button shows once the first fully visible item's index is above 10; index 11
                // shows it, index 10 hides it. Each scroll callback clears and restarts the chosen
                // animation.
                int pos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                if (pos > 10) {
                    scrollUp.setVisibility(View.VISIBLE);
                    scrollUp.clearAnimation();
                    scrollUp.startAnimation(fadeIn);
                } else {
                    scrollUp.clearAnimation();
                    scrollUp.startAnimation(fadeOut);
                }
            }
        });
        scoreAdapter.notifyDataSetChanged();
    }

    /**
     * ROW and FAVORITE share the list reload, which picks its query by mode; COLUMN and CALENDAR
     * reload their selected date.
     */
    private void refreshFragmentData() {
        if (CURRENT_VIEW.ROW.equals(current_view) || CURRENT_VIEW.FAVORITE.equals(current_view)) {
            reloadRowView();
        } else if (CURRENT_VIEW.COLUMN.equals(current_view)) {
            reloadColumnView();
        } else if (CURRENT_VIEW.CALENDAR.equals(current_view)) {
            reloadCalendarView();
        }
    }

    /**
     * Redraws the month markers first, then the chosen day's content, so added or deleted entries
     * show in both.
     */
    private void reloadCalendarView() {
        loadCalendarWithEvents();
        showDiaryContentForCalendarView(selectedCalendarDateTime);
    }

    private void reloadColumnView() {
        showDiaryContentForColumnView(this.selectedColumnDateTime);
    }

    /**
     * Queries again, hands the new list to the adapter, then runs the layout animation, which also
     * notifies the adapter.
     */
    private void reloadDiary() {
        diaryList = getDiaryList();
        scoreAdapter.setDiaryList(diaryList);
        runLayoutAnimation(recyclerView);
    }

    private void reloadRowView() {
        // Guard for calls made before onCreateView has fetched the box.
        if (diaryBox == null) {
            Log.d("diary.plus.plus.jey", "reloadRowView diaryBox is null");
            return;
        }
        reloadDiary();

        if (noDiary == null) {
            return;
        }

        // The empty message depends on mode; onCreateView instead sets the first visibility from
        // the total count in the box.
        if (diaryList.size() == 0) {
            if (current_view.equals(CURRENT_VIEW.ROW)) {
                noDiary.setText(getString(R.string.no_diary_entry));
            } else if (current_view.equals(CURRENT_VIEW.FAVORITE)) {
                noDiary.setText(getString(R.string.no_favorites_found));
            }
            noDiary.setVisibility(View.VISIBLE);
        } else {
            noDiary.setVisibility(View.GONE);
        }
    }

    /**
     * The order is to set the controller, notify the adapter, then schedule, so the fall-down
     * animation plays on the rebound rows. requireNonNull throws if no adapter is attached.
     */
    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down);

        recyclerView.setLayoutAnimation(controller);
        Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * Matches entries whose dDate equals the value exactly. One entry fills the detail panel,
     * several fill the list, and none hides both.
     */
    private void showDiaryContentForCalendarView(long value) {
        calendarDiaryList = diaryBox.query().equal(Diary_.dDate, value).build().find();
        if (calendarDiaryList.size() == 1) {
            calendarRecyclerView.setVisibility(View.GONE);
            calendarContentLL.setVisibility(View.VISIBLE);
            Diary diary = calendarDiaryList.get(0);
            homeCalendarDiaryMood.setImageResource(Constants.getDiaryMoodResID(diary.getdMood()));
            homeCalendarDiaryTitle.setText(diary.getdTitle());
            homeCalendarDiaryMessage.setText(diary.getdMessage());
        } else if (calendarDiaryList.size() > 1) {
            calendarRecyclerView.setVisibility(View.VISIBLE);
            calendarContentLL.setVisibility(View.GONE);
            // A new adapter is made for each multi-entry day instead of updating the one built at
            // setup.
            calendarScoreAdapter = new ScoreAdapter(getContext(), calendarDiaryList, false, null);
            calendarRecyclerView.setAdapter(calendarScoreAdapter);
            calendarScoreAdapter.notifyDataSetChanged();
        } else {
            calendarRecyclerView.setVisibility(View.GONE);
            calendarContentLL.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first match is shown, even if several entries share the date. The local list
     * shadows the field, so the main list stays as it is.
     */
    private void showDiaryContentForColumnView(long diaryDate) {
        List<Diary> diaryList = diaryBox.query().equal(Diary_.dDate, diaryDate).build().find();
        if (diaryList.size() > 0) {
            horizontalDatePickerContentLL.setVisibility(View.VISIBLE);
            Diary diary = diaryList.get(0);
            homeDiaryMood.setImageResource(Constants.getDiaryMoodResID(diary.getdMood()));
            homeDiaryTitle.setText(diary.getdTitle());
            homeDiaryMessage.setText(diary.getdMessage());
        } else {
            horizontalDatePickerContentLL.setVisibility(View.GONE);
        }
    }

    /**
     * Each case hides the other layouts before showing its own.
     */
    private void switchLayout() {
        switch (current_view) {
            case CALENDAR:
                // Returns without any change if the views are not built yet.
                if (columnViewRL == null) {
                    return;
                }
                horizontalCalendar.hide();
                columnViewRL.setVisibility(View.GONE);
                rowViewRL.setVisibility(View.GONE);
                compactCalendarView.setVisibility(View.VISIBLE);
                calendarViewRL.setVisibility(View.VISIBLE);
                loadCalendarWithEvents();
                // Waits 250 ms before loading the chosen day, defaulting to today's start-of-day
                // and storing it so later reloads use the same day.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (selectedCalendarDateTime != 0) {
                            showDiaryContentForCalendarView(selectedCalendarDateTime);
                        } else {
                            LocalDate localDate = LocalDate.fromDateFields(new Date());
                            Date date = localDate.toDate();
                            selectedCalendarDateTime = date.getTime();
                            showDiaryContentForCalendarView(selectedCalendarDateTime);
                        }
                    }
                }, 250);
                break;
            case COLUMN:
                // Returns without any change if the views are not built yet.
                if (calendarViewRL == null) {
                    return;
                }
                calendarViewRL.setVisibility(View.GONE);
                rowViewRL.setVisibility(View.GONE);
                horizontalCalendar.show();
                columnViewRL.setVisibility(View.VISIBLE);
                // After 250 ms it selects the stored strip date again, or goes to today if none
                // has been picked.
                new Handler().postDelayed(() -> {
                    if (selectedColumnDateTime != 0) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(selectedColumnDateTime);
                        horizontalCalendar.selectDate(calendar, true);
                    } else {
                        horizontalCalendar.goToday(true);
                    }
                }, 250);
                break;
            // FAVORITE and ROW share one layout; reloadRowView picks the query and the empty
            // message by mode.
            case FAVORITE:
            case ROW:
                horizontalCalendar.hide();
                columnViewRL.setVisibility(View.GONE);
                compactCalendarView.setVisibility(View.GONE);
                calendarViewRL.setVisibility(View.GONE);
                rowViewRL.setVisibility(View.VISIBLE);
                reloadRowView();
                break;
            default:
                columnViewRL.setVisibility(View.GONE);
                calendarViewRL.setVisibility(View.GONE);
                rowViewRL.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_menu, menu);
        if (current_view == CURRENT_VIEW.ROW) {
            menu.findItem(R.id.diaryViewOptionRow).setIcon(R.drawable.circle_row_background);
        } else if (current_view == CURRENT_VIEW.CALENDAR) {
            menu.findItem(R.id.diaryViewOptionCalendar).setIcon(R.drawable.circle_calendar_background);
        } else if (current_view == CURRENT_VIEW.FAVORITE) {
            menu.findItem(R.id.diaryViewOptionFavorite).setIcon(R.drawable.circle_star_background);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        current_view = CURRENT_VIEW.ROW;
        // Inflated before any lookup; the prepare methods and switchLayout all find their widgets
        // through rootView.
        rootView = inflater.inflate(R.layout.fragment_diaryplus, container, false);
        // The box comes from the application's BoxStore; requireActivity throws if the fragment is
        // not attached.
        diaryBox = ((MyApp) requireActivity().getApplication()).getBoxStore().boxFor(Diary.class);
        currentTheme = getThemePrimaryColor();
        currentFontSize = Constants.getThemeFontSize();
        currentThemeTextColor = Constants.getThemeTextColor();
        currentFont = FontUtils.getCurrentFont(getContext());
        rowViewRL = rootView.findViewById(R.id.rowViewRL);
        columnViewRL = rootView.findViewById(R.id.columnPickerRL);
        calendarViewRL = rootView.findViewById(R.id.calenderViewRL);
        noDiary = rootView.findViewById(R.id.noDiary);
        if (diaryBox.count() == 0) {
            noDiary.setVisibility(View.VISIBLE);
        } else {
            noDiary.setVisibility(View.GONE);
        }
        // Order matters: all three sets of views must exist before switchLayout and applyTheme
        // touch them.
        prepareHorizontalDatePickerViews(rootView);
        prepareViews(rootView);
        prepareCalendarViews();

        switchLayout();
        applyTheme();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Balances the registrations made in onViewCreated, so broadcasts stop reaching a
        // destroyed view.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.diaryViewOptionCalendar:
                onSelected(CURRENT_VIEW.CALENDAR);
                HomeActivity.logFBEvent(1003, "home_calendar");
                break;
            case R.id.diaryViewOptionFavorite:
                onSelected(CURRENT_VIEW.FAVORITE);
                HomeActivity.logFBEvent(1081, "home_favorite");
                break;
            case R.id.diaryViewOptionRow:
                HomeActivity.logFBEvent(1001, "home_row");
                onSelected(CURRENT_VIEW.ROW);
                break;
            default:
                // Unknown items go to the superclass; handled items fall through to refresh the
                // menu and return true.
                return super.onOptionsItemSelected(item);
        }
        // Rebuilds the menu so onCreateOptionsMenu marks the newly active icon.
        requireActivity().invalidateOptionsMenu();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the switchers only if the font name, size or text colour changed; when
        // currentFont is null, the font-name check is skipped.
        if ((currentFont != null && !currentFont.fontName.equals(getThemeFont()))
                || (currentFontSize != Constants.getThemeFontSize())
                || (currentThemeTextColor != Constants.getThemeTextColor())) {
            Log.i("diary.plus.plus.jey", "onResume: Have to change theme");
            currentFontSize = Constants.getThemeFontSize();
            currentThemeTextColor = Constants.getThemeTextColor();
            currentFont = FontUtils.getCurrentFont(getContext());
            // Old children are removed before each setFactory so that only views made with the new
            // settings stay; the active layout's text is filled again by refreshFragmentData
            // below.
            homeDiaryTitle.removeAllViews();
            homeDiaryTitle.setFactory(this::generateTitleTextViewFactory);
            homeCalendarDiaryTitle.removeAllViews();
            homeCalendarDiaryTitle.setFactory(this::generateTitleTextViewFactory);
            homeDiaryMessage.removeAllViews();
            homeDiaryMessage.setFactory(this::generateMessageTextViewFactory);
            homeCalendarDiaryMessage.removeAllViews();
            homeCalendarDiaryMessage.setFactory(this::generateMessageTextViewFactory);
        }
        // Reloads on every resume so that entries changed elsewhere appear on return.
        refreshFragmentData();
        // Colours are applied again only when the primary colour differs from the one stored at
        // creation or at the last change.
        if (currentTheme != getThemePrimaryColor()) {
            currentTheme = getThemePrimaryColor();
            applyTheme();
        }
        Log.d("diary.plus.plus.jey", "HomeFragment onResume");
    }

    /**
     * A restore message on the shared event action, or any tag-data change, reloads the active
     * layout; change_type and tag_name are only logged.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.EVENT.equals(action)) {
                String message = intent.getStringExtra(Constants.MESSAGE);
                Log.d("diary.plus.plus.jey", "HomeFragment Got message: " + message);
                if (Constants.MESSAGE_RESTORE.equals(message)) {
                    refreshFragmentData();
                }
            } else if ("diary.fragments.TAG_DATA_CHANGED".equals(action)) {
                String changeType = intent.getStringExtra("change_type");
                String tagName = intent.getStringExtra("tag_name");
                Log.d("diary.plus.plus.jey", "HomeFragment Got tag data change: " + changeType + " for tag: " + tagName);
                refreshFragmentData();
                Log.d("diary.plus.plus.jey", "HomeFragment refreshed due to tag data change");
            }
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One receiver is registered under two filters; the single unregisterReceiver call in
        // onDestroyView removes both.
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(mMessageReceiver, new IntentFilter(Constants.EVENT));
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(mMessageReceiver, new IntentFilter("diary.fragments.TAG_DATA_CHANGED"));
    }
}
