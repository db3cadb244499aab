/*
 * Package-private set of reporting date ranges, from last seven days to last year.
 */
package diary.fragments;

enum CURRENT_RANGE {
    LAST_7_DAYS,
    THIS_MONTH_SO_FAR,
    LAST_MONTH,
    THIS_YEAR_SO_FAR,
    LAST_YEAR,

}
