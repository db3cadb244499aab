/*
 * Plain diary entry holding a title, message, mood, deleted flag, two spare ints and two spare
 * strings, with the entry time in epoch milliseconds. The convenience constructors fill unset
 * fields with false, zero and empty strings. Every date helper rebuilds a Calendar from dDate in
 * the default time zone and formats it in the default locale.
 */
package diary.modal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Diary {
    /**
     * Every constructor leaves this at 0, and only setBoxid changes it.
     */
    long boxid;
    String dTitle, dMessage, dExtraString1, dExtraString2;
    long dDate;
    int dMood;
    boolean dDeleted;
    int dExtraInt1;
    int dExtraInt2;
    public Diary() {
    }

    /**
     * Chains to the full constructor, so the extras are 0, dDeleted is false, and the two strings
     * are empty rather than null.
     */
    public Diary(String dTitle, String dMessage, long dDate, int dMood) {
        this(dTitle, dMessage, dDate, dMood, false, 0, 0, "", "");

    }

    public Diary(String dTitle, String dMessage, long dDate, int dMood, int dExtraInt1) {
        this(dTitle, dMessage, dDate, dMood, false, dExtraInt1, 0, "", "");

    }

    public Diary(String dTitle, String dMessage, long dDate, int dMood, int dExtraInt1, int dExtraInt2) {
        this(dTitle, dMessage, dDate, dMood, false, dExtraInt1, dExtraInt2, "", "");

    }

    public Diary(String dTitle, String dMessage, long dDate, int dMood, boolean dDeleted, int dExtraInt1, int dExtraInt2
            , String dExtraString1, String dExtraString2) {
        this.dTitle = dTitle;
        this.dMessage = dMessage;
        this.dDate = dDate;
        this.dMood = dMood;
        this.dDeleted = dDeleted;
        this.dExtraInt1 = dExtraInt1;
        this.dExtraInt2 = dExtraInt2;
        this.dExtraString1 = dExtraString1;
        this.dExtraString2 = dExtraString2;
    }



    /**
     * A new Calendar is built on each call, so the helpers always reflect the current dDate.
     */
    private Calendar getCalendarDate(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(getdDate()));
        return calendar;
    }

    /**
     * Calendar.MONTH is zero-based, so a January entry gives 0 and December gives 11.
     */
    private int getMonth() {
        return getCalendarDate().get(Calendar.MONTH);
    }

    public long getBoxid() {
        return boxid;
    }

    public int getDate() {
        return getCalendarDate().get(Calendar.DAY_OF_MONTH);
    }

    public String getDayName(){
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE"); // the day of the week abbreviated
        return  simpleDateformat.format(getCalendarDate().getTime());
    }

    public String getLocalizedDate() {
        // Gives the unpadded day of the month as text, so the fifth gives "5".
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("d");
        return simpleDateformat.format(getCalendarDate().getTime());
    }

    public String getMonthName(){
        // Gives the day followed by the abbreviated month, such as "5 Mar" in an English locale.
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("d MMM");
        return simpleDateformat.format(getCalendarDate().getTime());
    }

    public String getMonthYearName(){
        // The doubled quote is a literal apostrophe, so a March entry in a year ending in 99 reads
        // "Mar '99".
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("MMM ''yy");
        return simpleDateformat.format(getCalendarDate().getTime());
    }

    /**
     * Shifts the mood down by two, so a stored mood of 5 plots as 3 and a mood of 2 plots as 0.
     */
    public int getMoodforGraph() {
        return getdMood()- 2;
    }

    /**
     * Nothing is zero-padded and the month is zero-based, so the fifth of March gives the year
     * followed by "-2-5".
     */
    public String getSDate() {
        return String.valueOf(getYear()) + "-" + getMonth() + "-" + getDate() ;
    }

    public int getYear() {
        return getCalendarDate().get(Calendar.YEAR);
    }

    public long getdDate() {
        return dDate;
    }

    public int getdExtraInt1() {
        return dExtraInt1;
    }

    public int getdExtraInt2() {
        return dExtraInt2;
    }

    public String getdExtraString1() {
        return dExtraString1;
    }

    public String getdExtraString2() {
        return dExtraString2;
    }

    public String getdMessage() {
        return dMessage;
    }

    public int getdMood() {
        return dMood;
    }

    public String getdTitle() {
        return dTitle;
    }

    public boolean isdDeleted() {
        return dDeleted;
    }

    public void setBoxid(long boxid) {
        this.boxid = boxid;
    }

    public void setdDate(long dDate) {
        this.dDate = dDate;
    }

    public void setdDeleted(boolean dDeleted) {
        this.dDeleted = dDeleted;
    }

    public void setdExtraInt1(int dExtraInt1) {
        this.dExtraInt1 = dExtraInt1;
    }

    public void setdExtraInt2(int dExtraInt2) {
        this.dExtraInt2 = dExtraInt2;
    }

    public void setdExtraString1(String dExtraString1) {
        this.dExtraString1 = dExtraString1;
    }

    public void setdExtraString2(String dExtraString2) {
        this.dExtraString2 = dExtraString2;
    }

    public void setdMessage(String dMessage) {
        this.dMessage = dMessage;
    }

    public void setdMood(int dMood) {
        this.dMood = dMood;
    }

    public void setdTitle(String dTitle) {
        this.dTitle = dTitle;
    }
}
