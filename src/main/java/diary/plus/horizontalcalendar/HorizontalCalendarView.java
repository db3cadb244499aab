/*
 * A RecyclerView subclass that holds the look of a HorizontalCalendar. The constructor reads the
 * HorizontalCalendarView styleable attributes once into fields, and HorizontalCalendarAdapter
 * reads them through the package-private getters on each bind. It also reports width changes
 * through a Runnable that HorizontalCalendar installs, so cell widths, a share of this view's
 * width, can be recomputed and the selection re-centred. With only the (Context, AttributeSet)
 * constructor, it is made by layout inflation or with explicit attributes.
 */
package diary.plus.horizontalcalendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The horizontal list of days that a {@link HorizontalCalendar} fills. Put it in a layout and
 * style it with the HorizontalCalendarView attributes (text colours and sizes of the three rows,
 * the selector colour and the background of the selected day).
 */
public class HorizontalCalendarView extends RecyclerView {

    private int colorTopText;
    private int colorTopTextSelected;
    private int colorMiddleText;
    private int colorMiddleTextSelected;
    private int colorBottomText;
    private int colorBottomTextSelected;
    private int selectorColor;
    private Drawable selectedDateBackground;
    private float sizeTopText;
    private float sizeMiddleText;
    private float sizeBottomText;
    private Runnable onWidthChanged;

    public HorizontalCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalCalendarView, 0, 0);
        try {
            // Two general colours act as fallbacks: textColorNormal, whose default is white with
            // partial alpha, and textColorSelected, whose default is white. Each row's own
            // attribute overrides them.
            int normal = a.getColor(R.styleable.HorizontalCalendarView_textColorNormal, 0xB3FFFFFF);
            int selected = a.getColor(R.styleable.HorizontalCalendarView_textColorSelected, Color.WHITE);
            colorTopText = a.getColor(R.styleable.HorizontalCalendarView_colorTopText, normal);
            colorTopTextSelected = a.getColor(R.styleable.HorizontalCalendarView_colorTopTextSelected, selected);
            colorMiddleText = a.getColor(R.styleable.HorizontalCalendarView_colorMiddleText, normal);
            colorMiddleTextSelected = a.getColor(R.styleable.HorizontalCalendarView_colorMiddleTextSelected, selected);
            colorBottomText = a.getColor(R.styleable.HorizontalCalendarView_colorBottomText, normal);
            colorBottomTextSelected = a.getColor(R.styleable.HorizontalCalendarView_colorBottomTextSelected, selected);
            // With no selectorColor attribute the selector takes the selected text colour.
            selectorColor = a.getColor(R.styleable.HorizontalCalendarView_selectorColor, selected);
            // Null when the attribute is absent; the adapter then keeps the cell's own background
            // for the selected day.
            selectedDateBackground = a.getDrawable(R.styleable.HorizontalCalendarView_selectedDateBackground);
            // getDimension returns pixels. The defaults of 13, 24 and 13 sp pass through sp(), so
            // they follow the user's font scale.
            sizeTopText = a.getDimension(R.styleable.HorizontalCalendarView_sizeTopText, sp(13));
            sizeMiddleText = a.getDimension(R.styleable.HorizontalCalendarView_sizeMiddleText, sp(24));
            sizeBottomText = a.getDimension(R.styleable.HorizontalCalendarView_sizeBottomText, sp(13));
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            a.recycle();
        }
        // Tells RecyclerView that adapter changes never change this view's own size, so it can
        // skip re-measuring itself on item updates.
        setHasFixedSize(true);
        setHorizontalScrollBarEnabled(false);
    }

    /** Run (posted) when the width changes, so the days get their new width. */
    void setOnWidthChanged(Runnable onWidthChanged) {
        this.onWidthChanged = onWidthChanged;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only width matters because cell width is derived from it. The first layout also counts,
        // since oldw is 0 then, so positions computed from the screen width before layout are
        // redone with the real width.
        if (w != oldw && onWidthChanged != null) {
            // Posted rather than run directly because onSizeChanged runs during layout, and the
            // callback calls notifyDataSetChanged and scrolls.
            post(onWidthChanged);
        }
    }

    private float sp(float value) {
        // Converts sp to pixels with the display metrics, which include the user's font scale.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    int getColorTopText() {
        return colorTopText;
    }

    int getColorTopTextSelected() {
        return colorTopTextSelected;
    }

    int getColorMiddleText() {
        return colorMiddleText;
    }

    int getColorMiddleTextSelected() {
        return colorMiddleTextSelected;
    }

    int getColorBottomText() {
        return colorBottomText;
    }

    int getColorBottomTextSelected() {
        return colorBottomTextSelected;
    }

    int getSelectorColor() {
        return selectorColor;
    }

    /** The background drawn behind the selected day, or null for none. */
    Drawable getSelectedDateBackground() {
        return selectedDateBackground;
    }

    /** Text sizes in pixels. */
    float getSizeTopText() {
        return sizeTopText;
    }

    float getSizeMiddleText() {
        return sizeMiddleText;
    }

    float getSizeBottomText() {
        return sizeBottomText;
    }
}
