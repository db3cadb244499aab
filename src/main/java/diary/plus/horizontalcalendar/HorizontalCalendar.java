package diary.plus.horizontalcalendar;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;

import java.util.Calendar;

import diary.plus.horizontalcalendar.utils.HorizontalCalendarListener;

/**
 * A strip of days between two dates, shown in a {@link HorizontalCalendarView}, a given number of
 * days across the screen. Each day shows the month (top), the day of the month (middle) and the
 * day of the week (bottom). Tapping a day selects it, centres it and tells the listener. Made with
 * {@link Builder}; today (or the nearest end of the range) starts selected.
 */
public class HorizontalCalendar {

    private final HorizontalCalendarView calendarView;
    private final Calendar startDate;
    private final int numberOfDays;
    private final int datesNumberOnScreen;
    private final HorizontalCalendarAdapter adapter;
    private final LinearLayoutManager layoutManager;
    private HorizontalCalendarListener calendarListener;
    private int selectedPosition;

    private HorizontalCalendar(Builder builder, HorizontalCalendarView calendarView) {
        this.calendarView = calendarView;
        this.startDate = atMidnight(builder.startDate);
        Calendar end = atMidnight(builder.endDate);
        int days = 0;
        Calendar day = (Calendar) startDate.clone();
        while (!day.after(end)) {
            days++;
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        this.numberOfDays = days;
        this.datesNumberOnScreen = builder.datesNumberOnScreen;
        this.selectedPosition = positionInRange(Calendar.getInstance());

        Context context = calendarView.getContext();
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        adapter = new HorizontalCalendarAdapter(this);
        calendarView.setLayoutManager(layoutManager);
        calendarView.setAdapter(adapter);
        calendarView.setOnWidthChanged(() -> {
            adapter.notifyDataSetChanged();
            scrollToCenter(selectedPosition, true);
        });
        scrollToCenter(selectedPosition, true);
    }

    public void setCalendarListener(HorizontalCalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }

    public HorizontalCalendarView getCalendarView() {
        return calendarView;
    }

    public void show() {
        calendarView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        calendarView.setVisibility(View.GONE);
    }

    /** Selects today (or the nearest end of the range) and tells the listener. */
    public void goToday(boolean immediate) {
        selectDate(Calendar.getInstance(), immediate);
    }

    /**
     * Selects the given day (kept inside the range), centres it and tells the listener.
     *
     * @param immediate true to jump there, false to scroll smoothly
     */
    public void selectDate(Calendar date, boolean immediate) {
        selectPosition(positionInRange(date), immediate);
    }

    void selectPosition(int position, boolean immediate) {
        if (position < 0 || position >= numberOfDays) {
            return;
        }
        int old = selectedPosition;
        selectedPosition = position;
        adapter.notifyItemChanged(old);
        adapter.notifyItemChanged(position);
        scrollToCenter(position, immediate);
        if (calendarListener != null) {
            calendarListener.onDateSelected(getDateAt(position), position);
        }
    }

    int getSelectedDatePosition() {
        return selectedPosition;
    }

    /** The day at the given position, at midnight. */
    Calendar getDateAt(int position) {
        Calendar date = (Calendar) startDate.clone();
        date.add(Calendar.DAY_OF_MONTH, position);
        return date;
    }

    /** The position of the given day, or -1 if it is outside the range. */
    private int positionOfDate(Calendar date) {
        Calendar day = atMidnight(date);
        Calendar cursor = (Calendar) startDate.clone();
        for (int i = 0; i < numberOfDays && !cursor.after(day); i++) {
            if (cursor.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && cursor.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                return i;
            }
            cursor.add(Calendar.DAY_OF_MONTH, 1);
        }
        return -1;
    }

    int getNumberOfDates() {
        return numberOfDays;
    }

    /** The position of the given day, or of the nearest end of the range when it is outside. */
    private int positionInRange(Calendar date) {
        int position = positionOfDate(date);
        if (position >= 0) {
            return position;
        }
        return atMidnight(date).before(startDate) || numberOfDays == 0 ? 0 : numberOfDays - 1;
    }

    private void scrollToCenter(int position, boolean immediate) {
        int width = calendarView.getWidth();
        int itemWidth = getItemWidth();
        if (immediate || width == 0) {
            layoutManager.scrollToPositionWithOffset(position, Math.max(0, (width - itemWidth) / 2));
        } else {
            LinearSmoothScroller scroller = new LinearSmoothScroller(calendarView.getContext()) {
                @Override
                public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                    return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
                }
            };
            scroller.setTargetPosition(position);
            layoutManager.startSmoothScroll(scroller);
        }
    }

    /** The width of one day: the view's width (or the screen's before layout) over the days on screen. */
    int getItemWidth() {
        int width = calendarView.getWidth();
        if (width == 0) {
            width = calendarView.getResources().getDisplayMetrics().widthPixels;
        }
        return width / Math.max(1, datesNumberOnScreen);
    }

    private static Calendar atMidnight(Calendar date) {
        Calendar day = Calendar.getInstance(date.getTimeZone());
        day.clear();
        day.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        return day;
    }

    public static class Builder {

        private final View rootView;
        private final int viewId;
        private Calendar startDate;
        private Calendar endDate;
        private int datesNumberOnScreen = 5;

        /**
         * @param rootView the view that holds the calendar
         * @param viewId   the id of its {@link HorizontalCalendarView}
         */
        public Builder(View rootView, int viewId) {
            this.rootView = rootView;
            this.viewId = viewId;
        }

        /** The first and the last day shown (both included). */
        public Builder range(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder datesNumberOnScreen(int count) {
            this.datesNumberOnScreen = count;
            return this;
        }

        public HorizontalCalendar build() {
            if (startDate == null || endDate == null) {
                throw new IllegalStateException("HorizontalCalendar needs a range(start, end)");
            }
            if (startDate.after(endDate)) {
                throw new IllegalArgumentException("HorizontalCalendar: the start date is after the end date");
            }
            View view = rootView.findViewById(viewId);
            if (!(view instanceof HorizontalCalendarView)) {
                throw new IllegalStateException("No HorizontalCalendarView with the given id in the root view");
            }
            return new HorizontalCalendar(this, (HorizontalCalendarView) view);
        }
    }
}
