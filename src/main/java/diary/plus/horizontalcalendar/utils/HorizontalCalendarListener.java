package diary.plus.horizontalcalendar.utils;

import java.util.Calendar;

/**
 * Told when a day of a {@link diary.plus.horizontalcalendar.HorizontalCalendar} gets selected, by
 * a tap or by selectDate/goToday.
 */
public abstract class HorizontalCalendarListener {

    /**
     * @param date     the selected day (a copy, free to change)
     * @param position its position in the calendar, 0 being the first day of the range
     */
    public abstract void onDateSelected(Calendar date, int position);
}
