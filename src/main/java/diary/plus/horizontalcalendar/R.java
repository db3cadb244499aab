package diary.plus.horizontalcalendar;

public final class R {
  private R() {}

  public static final class attr {
    public static final int colorBottomText = 2130772225;
    public static final int colorBottomTextSelected = 2130772226;
    public static final int colorMiddleText = 2130772234;
    public static final int colorMiddleTextSelected = 2130772235;
    public static final int colorTopText = 2130772288;
    public static final int colorTopTextSelected = 2130772289;
    public static final int selectedDateBackground = 2130773029;
    public static final int selectorColor = 2130773031;
    public static final int sizeBottomText = 2130773066;
    public static final int sizeMiddleText = 2130773067;
    public static final int sizeTopText = 2130773069;
    public static final int textColorNormal = 2130773227;
    public static final int textColorSelected = 2130773229;
    private attr() {}

  }

  public static final class id {
    public static final int hc_layoutContent = 2131362155;
    public static final int hc_selector = 2131362156;
    public static final int hc_text_bottom = 2131362157;
    public static final int hc_text_middle = 2131362158;
    public static final int hc_text_top = 2131362159;
    private id() {}

  }

  public static final class layout {
    public static final int hc_item_calendar = 2131558483;
    private layout() {}

  }

  public static final class styleable {
    /**
     * Attributes that can be used with a HorizontalCalendarView.
     */
    public static final int[] HorizontalCalendarView = {
      2130772225, 2130772226, 2130772234, 2130772235,
      2130772288, 2130772289, 2130773029, 2130773031,
      2130773066, 2130773067, 2130773069, 2130773227,
      2130773229
    };
    /**
     * <p>
     * This symbol is the offset where the {@link diary.plus.horizontalcalendar.R.attr#colorBottomText}
     * attribute's value can be found in the {@link #HorizontalCalendarView} array.
     */
    public static final int HorizontalCalendarView_colorBottomText = 0;
    /**
     * <p>
     * This symbol is the offset where the {@link diary.plus.horizontalcalendar.R.attr#colorBottomTextSelected}
     * attribute's value can be found in the {@link #HorizontalCalendarView} array.
     */
    public static final int HorizontalCalendarView_colorBottomTextSelected = 1;
    /**
     * <p>
     * This symbol is the offset where the {@link diary.plus.horizontalcalendar.R.attr#colorMiddleText}
     * attribute's value can be found in the {@link #HorizontalCalendarView} array.
     */
    public static final int HorizontalCalendarView_colorMiddleText = 2;
    /**
     * <p>
     * This symbol is the offset where the {@link diary.plus.horizontalcalendar.R.attr#colorMiddleTextSelected}
     * attribute's value can be found in the {@link #HorizontalCalendarView} array.
     */
    public static final int HorizontalCalendarView_colorMiddleTextSelected = 3;
    /**
     * <p>
     * This symbol is the offset where the {@link diary.plus.horizontalcalendar.R.attr#colorTopText}
     * attribute's value can be found in the {@link #HorizontalCalendarView} array.
     */
    public static final int HorizontalCalendarView_colorTopText = 4;
    /**
     * <p>
     * This symbol is the offset where the {@link diary.plus.horizontalcalendar.R.attr#colorTopTextSelected}
     * attribute's value can be found in the {@link #HorizontalCalendarView} array.
     */
    public static final int HorizontalCalendarView_colorTopTextSelected = 5;
    /**
     * <p>
     * This symbol is the offset where the {@link diary.plus.horizontalcalendar.R.attr#selectedDateBackground}
     * attribute's value can be found in the {@link #HorizontalCalendarView} array.
     */
    public static final int HorizontalCalendarView_selectedDateBackground = 6;
    /**
     * <p>
     * This symbol is the offset where the {@link diary.plus.horizontalcalendar.R.attr#selectorColor}
     * attribute's value can be found in the {@link #HorizontalCalendarView} array.
     */
    public static final int HorizontalCalendarView_selectorColor = 7;
    /**
     * <p>
     * This symbol is the offset where the {@link diary.plus.horizontalcalendar.R.attr#sizeBottomText}
     * attribute's value can be found in the {@link #HorizontalCalendarView} array.
     */
    public static final int HorizontalCalendarView_sizeBottomText = 8;
    /**
     * <p>
     * This symbol is the offset where the {@link diary.plus.horizontalcalendar.R.attr#sizeMiddleText}
     * attribute's value can be found in the {@link #HorizontalCalendarView} array.
     */
    public static final int HorizontalCalendarView_sizeMiddleText = 9;
    /**
     * <p>
     * This symbol is the offset where the {@link diary.plus.horizontalcalendar.R.attr#sizeTopText}
     * attribute's value can be found in the {@link #HorizontalCalendarView} array.
     */
    public static final int HorizontalCalendarView_sizeTopText = 10;
    /**
     * <p>
     * This symbol is the offset where the {@link diary.plus.horizontalcalendar.R.attr#textColorNormal}
     * attribute's value can be found in the {@link #HorizontalCalendarView} array.
     */
    public static final int HorizontalCalendarView_textColorNormal = 11;
    /**
     * <p>
     * This symbol is the offset where the {@link diary.plus.horizontalcalendar.R.attr#textColorSelected}
     * attribute's value can be found in the {@link #HorizontalCalendarView} array.
     */
    public static final int HorizontalCalendarView_textColorSelected = 12;
    private styleable() {}

  }
}
