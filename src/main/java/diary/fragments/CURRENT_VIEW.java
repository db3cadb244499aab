/*
 * Four display modes for entries: row, column, calendar and favorites.
 */
package diary.fragments;

public enum CURRENT_VIEW {

    ROW,
    COLUMN,
    CALENDAR,
    FAVORITE

}
