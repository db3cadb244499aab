/*
 * Data holder with the same fields as Diary, kept private, whose full constructor also takes
 * boxid, unlike Diary's constructors, which leave it 0. It has no date helpers; the accessors only
 * read and write the fields.
 */
package diary.modal;

public class DiaryBackUp {


    /**
     * Stays 0 after the no-argument constructor; the full constructor sets it from its first
     * argument.
     */
    private long boxid;
    private String dTitle, dMessage, dExtraString1, dExtraString2;
    /**
     * Entry time as a raw long, which nothing here converts or checks.
     */
    private long dDate;
    private int dMood;
    private boolean dDeleted;
    private int dExtraInt1;
    private int dExtraInt2;
    /**
     * Leaves the strings null and the numbers 0, unlike Diary's short constructors, which use
     * empty strings.
     */
    public DiaryBackUp() {
    }

    /**
     * Differs from Diary's full constructor only by the leading boxid; the rest match one to one,
     * with dDeleted before the two ints and the strings last.
     */
    public DiaryBackUp( long boxid ,String dTitle, String dMessage, long dDate, int dMood, boolean dDeleted, int dExtraInt1, int dExtraInt2
            , String dExtraString1, String dExtraString2) {
        this.boxid = boxid;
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

    public long getBoxid() {
        return boxid;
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
