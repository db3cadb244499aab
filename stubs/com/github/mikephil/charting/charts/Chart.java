/*
 * Small working replacement of MPAndroidChart, which is not served here: the View that BarChart
 * and PieChart share. It holds the data, the legend and the description, runs the grow-in
 * animation, reports taps to the listener, and draws a "no data" text while there is nothing to
 * show. Subclasses draw the data itself.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {

    private T mData;
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private OnChartValueSelectedListener mSelectionListener;
    private boolean mHighlightPerTap = true;
    private String mNoDataText = "No chart data available.";
    private long mAnimStart;
    private int mAnimDurationX;
    private int mAnimDurationY;
    private Easing.EasingFunction mEasing = Easing.Linear;

    /** The value picked by the last tap, or null. */
    protected Highlight mHighlight;
    /** Animation progress along x and y, from 0 to 1; 1 while no animation runs (see runGrowIn). */
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Draws data from now on; null shows the "no data" text. Clears the picked value. */
    public void setData(T data) {
        mData = data;
        mHighlight = null;
        redraw();
    }

    public T getData() {
        return mData;
    }

    /** Call after changing the data in place; the chart is drawn again from it. */
    public void notifyDataSetChanged() {
        T data = mData;
        if (mHighlight != null && (data == null || getEntryFor(data, mHighlight) == null)) {
            mHighlight = null;
        }
        redraw();
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /** When false, taps pick nothing and the listener is not called. */
    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    public void animateY(int durationMillis) {
        runGrowIn(0, durationMillis, Easing.Linear);
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        runGrowIn(0, durationMillis, easing);
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        runGrowIn(durationMillisX, durationMillisY, Easing.Linear);
    }

    /**
     * Grows the drawing in: the phases run from 0 to 1 over the durations, measured on the uptime
     * clock each time the chart draws. With no positive duration the chart is shown complete.
     */
    private void runGrowIn(int durationX, int durationY, Easing.EasingFunction easing) {
        mAnimStart = SystemClock.uptimeMillis();
        mAnimDurationX = durationX;
        mAnimDurationY = durationY;
        mEasing = easing != null ? easing : Easing.Linear;
        updatePhases();
        redraw();
    }

    /** Sets the phases for the current time; true while the animation still runs. */
    private boolean updatePhases() {
        long elapsed = SystemClock.uptimeMillis() - mAnimStart;
        mPhaseX = phase(elapsed, mAnimDurationX, mEasing);
        mPhaseY = phase(elapsed, mAnimDurationY, mEasing);
        return elapsed < Math.max(mAnimDurationX, mAnimDurationY);
    }

    private static float phase(long elapsed, int duration, Easing.EasingFunction easing) {
        if (duration <= 0) return 1f;
        return easing.getInterpolation(Math.max(0f, Math.min(1f, (float) elapsed / duration)));
    }

    /** invalidate() on the main thread, postInvalidate() elsewhere. */
    private void redraw() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (updatePhases()) {
            postInvalidateOnAnimation();
        }
        T data = mData;
        if (data == null || data.getEntryCount() == 0) {
            if (!TextUtils.isEmpty(mNoDataText)) {
                textPaint(Color.rgb(247, 189, 51), 12f, Paint.Align.CENTER);
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            }
            return;
        }
        RectF area = new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        float[] legendPositions = null;
        if (mLegend.isEnabled()) {
            collectLegendEntries(data, colors, labels);
            legendPositions = layoutLegend(area, labels);
        }

        drawChart(canvas, data, area);

        if (legendPositions != null) {
            drawLegend(canvas, colors, labels, legendPositions);
        }
        if (mDescription.isEnabled() && !TextUtils.isEmpty(mDescription.getText())) {
            textPaint(mDescription.getTextColor(), mDescription.getTextSize(), Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - getPaddingRight() - dp(10f),
                    getHeight() - getPaddingBottom() - dp(10f), mTextPaint);
        }
    }

    /** Lists the legend's colours and labels, one pair per line item. */
    protected abstract void collectLegendEntries(T data, List<Integer> colors, List<String> labels);

    /** Draws the data inside area (the view minus padding and legend room). */
    protected abstract void drawChart(Canvas canvas, T data, RectF area);

    /** The bar or slice at this point of the last drawing, or null. */
    protected abstract Highlight getHighlightAt(float x, float y);

    /** The entry a highlight stands for, or null when the data no longer holds it. */
    protected abstract Entry getEntryFor(T data, Highlight highlight);

    /**
     * Places the legend items in area and, unless the legend is drawn inside, takes its room off
     * area. Returns per item: x of the square, top of the line, and the room for its text.
     */
    private float[] layoutLegend(RectF area, List<String> labels) {
        int n = labels.size();
        float[] pos = new float[n * 3];
        if (n == 0) return pos;
        textPaint(mLegend.getTextColor(), mLegend.getTextSize(), Paint.Align.LEFT);
        float form = dp(mLegend.getFormSize());
        float formGap = dp(5f);
        float xSpace = dp(mLegend.getXEntrySpace());
        float ySpace = dp(2f);
        float margin = dp(8f);
        float edge = dp(4f);
        float line = Math.max(form, textHeight(mTextPaint));
        boolean bottom = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM;
        boolean right = mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT;
        boolean inside = mLegend.isDrawInsideEnabled();

        if (mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
            // One item per line, at most half the width.
            float textRoom = Math.max(0f, area.width() * 0.5f - edge - form - formGap);
            float width = 0f;
            for (String label : labels) {
                width = Math.max(width, form + formGap + Math.min(textRoom, mTextPaint.measureText(label)));
            }
            float height = n * line + (n - 1) * ySpace;
            float left = right ? area.right - edge - width : area.left + edge;
            float top = bottom ? area.bottom - edge - height : area.centerY() - height / 2f;
            for (int i = 0; i < n; i++) {
                pos[i * 3] = left;
                pos[i * 3 + 1] = top + i * (line + ySpace);
                pos[i * 3 + 2] = textRoom;
            }
            if (!inside) {
                if (right) {
                    area.right -= edge + width + margin;
                } else {
                    area.left += edge + width + margin;
                }
            }
        } else {
            // Items side by side, wrapping into rows as wide as the area.
            float rowRoom = area.width() - 2 * edge;
            float textRoom = Math.max(0f, rowRoom - form - formGap);
            float[] widths = new float[n];
            int[] rowOf = new int[n];
            List<Float> rowWidths = new ArrayList<>();
            rowWidths.add(0f);
            int row = 0;
            float x = 0f;
            for (int i = 0; i < n; i++) {
                widths[i] = form + formGap + Math.min(textRoom, mTextPaint.measureText(labels.get(i)));
                float needed = x == 0f ? widths[i] : x + xSpace + widths[i];
                if (x > 0f && needed > rowRoom) {
                    row++;
                    rowWidths.add(0f);
                    x = widths[i];
                } else {
                    x = needed;
                }
                rowOf[i] = row;
                rowWidths.set(row, x);
            }
            int rows = row + 1;
            float height = rows * line + (rows - 1) * ySpace;
            float top = bottom ? area.bottom - edge - height : area.centerY() - height / 2f;
            float cursor = 0f;
            for (int i = 0; i < n; i++) {
                if (i == 0 || rowOf[i] != rowOf[i - 1]) {
                    cursor = right ? area.right - edge - rowWidths.get(rowOf[i]) : area.left + edge;
                }
                pos[i * 3] = cursor;
                pos[i * 3 + 1] = top + rowOf[i] * (line + ySpace);
                pos[i * 3 + 2] = textRoom;
                cursor += widths[i] + xSpace;
            }
            if (!inside && bottom) {
                area.bottom -= edge + height + margin;
            }
        }
        return pos;
    }

    private void drawLegend(Canvas canvas, List<Integer> colors, List<String> labels, float[] pos) {
        textPaint(mLegend.getTextColor(), mLegend.getTextSize(), Paint.Align.LEFT);
        float form = dp(mLegend.getFormSize());
        float formGap = dp(5f);
        float line = Math.max(form, textHeight(mTextPaint));
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < labels.size(); i++) {
            float x = pos[i * 3];
            float top = pos[i * 3 + 1];
            float formTop = top + (line - form) / 2f;
            mPaint.setColor(colors.get(i));
            canvas.drawRect(x, formTop, x + form, formTop + form, mPaint);
            CharSequence text = TextUtils.ellipsize(labels.get(i), mTextPaint, pos[i * 3 + 2],
                    TextUtils.TruncateAt.END);
            if (text.length() > 0) {
                canvas.drawText(text, 0, text.length(), x + form + formGap,
                        top + line / 2f - (fm.ascent + fm.descent) / 2f, mTextPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        T data = mData;
        if (data == null || !mHighlightPerTap || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            Highlight h = getHighlightAt(event.getX(), event.getY());
            Entry e = h != null ? getEntryFor(data, h) : null;
            if (e == null || sameValue(h, mHighlight)) {
                // Empty space, or the picked value tapped again: nothing is picked.
                mHighlight = null;
                if (mSelectionListener != null) mSelectionListener.onNothingSelected();
            } else {
                mHighlight = h;
                if (mSelectionListener != null) mSelectionListener.onValueSelected(e, h);
            }
            invalidate();
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private static boolean sameValue(Highlight a, Highlight b) {
        return a != null && b != null && a.getX() == b.getX() && a.getY() == b.getY()
                && a.getDataSetIndex() == b.getDataSetIndex();
    }

    /** dp to pixels. */
    protected float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /** Sets up mTextPaint; size in dp. */
    protected TextPaint textPaint(int color, float sizeDp, Paint.Align align) {
        mTextPaint.setColor(color);
        mTextPaint.setTextSize(dp(sizeDp));
        mTextPaint.setTextAlign(align);
        return mTextPaint;
    }

    protected static float textHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }
}
