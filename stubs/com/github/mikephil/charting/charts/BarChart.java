/*
 * Small working replacement of MPAndroidChart, which is not served here: a bar chart View. Each
 * entry is a bar 0.85 x-units wide, centred on its x, growing from the zero line to its y, in the
 * colour getColor(index) of its data set. The x axis labels sit below the bars, the left (and
 * right) axis labels beside them; all labels come from the axes' formatters. The y range always
 * includes zero. animateY grows the bars, animateX reveals them from left to right.
 *
 * There is no zooming or panning: the app turns those off, and the scale and zoom setters only
 * record that choice.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * Unlike MPAndroidChart, this stub scales both y axes and the bars from the left axis's range and
 * inversion alone. drawChart records that geometry, and getHighlightAt reuses it to map taps to
 * bars.
 */
public class BarChart extends Chart<BarData> {

    private static final float BAR_WIDTH = 0.85f;
    private static final int LABEL_COUNT = 6;
    private static final float SPACE_BOTTOM_PERCENT = 10f;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDoubleTapToZoom = true;
    private boolean mDrawBarShadow = false;
    private boolean mDrawValueAboveBar = true;
    private boolean mDrawGridBackground = false;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBar = new RectF();

    // Geometry of the last drawing, used to map taps to bars.
    private final RectF mContent = new RectF();
    private float mXMin, mXMax, mYMin, mYMax;
    private boolean mDrawn;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoom = enabled;
    }

    /** A light grey column behind every bar, over the full height. */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    /** Value labels beyond the bar's end (true) or just inside it (false). */
    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /** A light grey fill behind the plot area. */
    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    @Override
    protected void collectLegendEntries(BarData data, List<Integer> colors, List<String> labels) {
        // This stub gives one legend item per data set, in its first colour. MPAndroidChart's
        // legend shows a square for each colour of a set that is not stacked, with the set's label
        // after the last square.
        for (BarDataSet set : data.getDataSets()) {
            List<Integer> setColors = set.getColors();
            colors.add(setColors.isEmpty() ? Color.BLACK : setColors.get(0));
            labels.add(set.getLabel() != null ? set.getLabel() : "");
        }
    }

    @Override
    protected void drawChart(Canvas canvas, BarData data, RectF area) {
        mDrawn = false;
        float dataXMin = Float.MAX_VALUE;
        float dataXMax = -Float.MAX_VALUE;
        float dataYMin = 0f;
        float dataYMax = 0f;
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                dataXMin = Math.min(dataXMin, e.getX());
                dataXMax = Math.max(dataXMax, e.getX());
                dataYMin = Math.min(dataYMin, e.getY());
                dataYMax = Math.max(dataYMax, e.getY());
            }
        }
        if (dataXMin > dataXMax) return;
        if (dataYMin == dataYMax) dataYMax = dataYMin + 1f;
        float range = dataYMax - dataYMin;
        mYMax = dataYMax + range * mAxisLeft.getSpaceTop() / 100f;
        mYMin = dataYMin < 0f ? dataYMin - range * SPACE_BOTTOM_PERCENT / 100f : dataYMin;
        mXMin = dataXMin - BAR_WIDTH / 2f;
        mXMax = dataXMax + BAR_WIDTH / 2f;

        float[] leftTicks = ticks(mYMin, mYMax, mAxisLeft.getGranularity());
        // Here the right axis only gets its own labels at the left axis's scale. MPAndroidChart
        // works out each YAxis's range from the data sets that depend on that axis.
        float[] rightTicks = ticks(mYMin, mYMax, mAxisRight.getGranularity());
        float[] xTicks = ticks(mXMin, mXMax, mXAxis.getGranularity());
        String[] leftLabels = labels(leftTicks, mAxisLeft);
        String[] rightLabels = labels(rightTicks, mAxisRight);
        String[] xLabels = labels(xTicks, mXAxis);

        // Room for the axis labels around the plot.
        float pad = dp(5f);
        float left = area.left + (mAxisLeft.isEnabled() ? maxLabelWidth(leftLabels, mAxisLeft) + 2 * pad : 2 * pad);
        float right = area.right - (mAxisRight.isEnabled() ? maxLabelWidth(rightLabels, mAxisRight) + 2 * pad : 2 * pad);
        textPaint(mAxisLeft.getTextColor(), mAxisLeft.getTextSize(), Paint.Align.LEFT);
        float top = area.top + Math.max(2 * pad, textHeight(mTextPaint) / 2f + pad);
        float xLabelBox = mXAxis.isEnabled() ? rotatedLabelHeight(xLabels) : 0f;
        float bottom = area.bottom - xLabelBox - 2 * pad;
        if (right <= left || bottom <= top) return;
        mContent.set(left, top, right, bottom);
        mDrawn = true;

        mPaint.setStyle(Paint.Style.FILL);
        mLinePaint.setStyle(Paint.Style.STROKE);
        if (mDrawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }

        // Grid lines at the labels.
        mLinePaint.setColor(Color.GRAY);
        // Grid lines here are always grey, and only the x and left axes draw them. MPAndroidChart
        // draws them in each axis's grid colour and also draws them for the right axis.
        mLinePaint.setStrokeWidth(dp(0.75f));
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            for (float t : xTicks) {
                float x = xPx(t);
                canvas.drawLine(x, top, x, bottom, mLinePaint);
            }
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawGridLinesEnabled()) {
            for (float t : leftTicks) {
                float y = yPx(t);
                canvas.drawLine(left, y, right, y, mLinePaint);
            }
        }

        // Bars, shadows first so that no shadow covers a bar.
        canvas.save();
        canvas.clipRect(mContent);
        if (mDrawBarShadow) {
            mPaint.setColor(Color.rgb(215, 215, 215));
            for (BarDataSet set : data.getDataSets()) {
                for (int i = 0; i < shownCount(set); i++) {
                    barRect(set.getEntryForIndex(i));
                    canvas.drawRect(mBar.left, top, mBar.right, bottom, mPaint);
                }
            }
        }
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < shownCount(set); i++) {
                BarEntry e = set.getEntryForIndex(i);
                barRect(e);
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(mBar, mPaint);
                if (isHighlighted(s, e)) {
                    mPaint.setColor(Color.argb(120, 0, 0, 0));
                    canvas.drawRect(mBar, mPaint);
                }
            }
        }
        canvas.restore();

        // Axis lines and the zero line.
        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setStrokeWidth(dp(1f));
        if (mXAxis.isEnabled()) canvas.drawLine(left, bottom, right, bottom, mLinePaint);
        if (mAxisLeft.isEnabled()) canvas.drawLine(left, top, left, bottom, mLinePaint);
        if (mAxisRight.isEnabled()) canvas.drawLine(right, top, right, bottom, mLinePaint);
        // Only the left axis's zero-line setting is read here. MPAndroidChart also draws a zero
        // line for the right axis when that axis enables it.
        if (mAxisLeft.isDrawZeroLineEnabled()) {
            mLinePaint.setColor(mAxisLeft.getZeroLineColor());
            mLinePaint.setStrokeWidth(dp(mAxisLeft.getZeroLineWidth()));
            float y = yPx(0f);
            canvas.drawLine(left, y, right, y, mLinePaint);
        }

        // Axis labels.
        if (mAxisLeft.isEnabled()) {
            drawYLabels(canvas, leftTicks, leftLabels, mAxisLeft, left - pad, Paint.Align.RIGHT);
        }
        if (mAxisRight.isEnabled()) {
            drawYLabels(canvas, rightTicks, rightLabels, mAxisRight, right + pad, Paint.Align.LEFT);
        }
        // This stub always draws the x labels under the plot. MPAndroidChart places them by the x
        // axis's position, which is the top by default.
        if (mXAxis.isEnabled()) {
            textPaint(mXAxis.getTextColor(), mXAxis.getTextSize(), Paint.Align.CENTER);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            for (int i = 0; i < xTicks.length; i++) {
                if (xLabels[i].isEmpty()) continue;
                canvas.save();
                canvas.translate(xPx(xTicks[i]), bottom + pad + xLabelBox / 2f);
                canvas.rotate(mXAxis.getLabelRotationAngle());
                canvas.drawText(xLabels[i], 0f, -(fm.ascent + fm.descent) / 2f, mTextPaint);
                canvas.restore();
            }
        }

        // Value labels.
        for (BarDataSet set : data.getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            ValueFormatter formatter = set.getValueFormatter();
            textPaint(set.getValueTextColor(), set.getValueTextSize(), Paint.Align.CENTER);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            float offset = dp(4.5f);
            for (int i = 0; i < shownCount(set); i++) {
                BarEntry e = set.getEntryForIndex(i);
                String text = formatter.getFormattedValue(e.getY());
                if (text == null || text.isEmpty()) continue;
                float end = yPx(e.getY() * mPhaseY);
                boolean growsUp = end <= yPx(0f);
                boolean beyondUp = growsUp == mDrawValueAboveBar;
                // Above the point: baseline lifted by the offset; below it: the text hangs under it.
                float baseline = beyondUp ? end - offset - fm.descent : end + offset - fm.ascent;
                canvas.drawText(text, xPx(e.getX()), baseline, mTextPaint);
            }
        }
    }

    private void drawYLabels(Canvas canvas, float[] ticks, String[] labels, YAxis axis, float x, Paint.Align align) {
        textPaint(axis.getTextColor(), axis.getTextSize(), align);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        for (int i = 0; i < ticks.length; i++) {
            if (labels[i].isEmpty()) continue;
            canvas.drawText(labels[i], x, yPx(ticks[i]) - (fm.ascent + fm.descent) / 2f, mTextPaint);
        }
    }

    /** Bars drawn so far while animateX runs; all of them otherwise. */
    private int shownCount(BarDataSet set) {
        return (int) Math.ceil(set.getEntryCount() * mPhaseX);
    }

    private boolean isHighlighted(int dataSetIndex, BarEntry e) {
        return mHighlight != null && mHighlight.getDataSetIndex() == dataSetIndex
                && mHighlight.getX() == e.getX() && mHighlight.getY() == e.getY();
    }

    private void barRect(BarEntry e) {
        float end = yPx(e.getY() * mPhaseY);
        float base = yPx(0f);
        mBar.set(xPx(e.getX() - BAR_WIDTH / 2f), Math.min(end, base),
                xPx(e.getX() + BAR_WIDTH / 2f), Math.max(end, base));
    }

    private float xPx(float x) {
        return mContent.left + (x - mXMin) / (mXMax - mXMin) * mContent.width();
    }

    private float yPx(float y) {
        float f = (y - mYMin) / (mYMax - mYMin);
        return mAxisLeft.isInverted() ? mContent.top + f * mContent.height() : mContent.bottom - f * mContent.height();
    }

    private float maxLabelWidth(String[] labels, AxisBase axis) {
        textPaint(axis.getTextColor(), axis.getTextSize(), Paint.Align.LEFT);
        float width = 0f;
        for (String label : labels) {
            width = Math.max(width, mTextPaint.measureText(label));
        }
        return width;
    }

    /** Height of the tallest x label once turned by the rotation angle. */
    private float rotatedLabelHeight(String[] labels) {
        textPaint(mXAxis.getTextColor(), mXAxis.getTextSize(), Paint.Align.CENTER);
        double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
        float h = textHeight(mTextPaint);
        float box = 0f;
        for (String label : labels) {
            if (label.isEmpty()) continue;
            float w = mTextPaint.measureText(label);
            box = Math.max(box, (float) (Math.abs(w * Math.sin(angle)) + Math.abs(h * Math.cos(angle))));
        }
        return box;
    }

    private static String[] labels(float[] ticks, AxisBase axis) {
        ValueFormatter formatter = axis.getValueFormatter();
        String[] labels = new String[ticks.length];
        for (int i = 0; i < ticks.length; i++) {
            String label = formatter.getAxisLabel(ticks[i], axis);
            labels[i] = label != null ? label : "";
        }
        return labels;
    }

    /**
     * Label positions: about LABEL_COUNT steps of 1, 2, 5 or 10 times a power of ten, never finer than
     * the granularity, at whole multiples of the step.
     */
    private static float[] ticks(float min, float max, float granularity) {
        float range = max - min;
        if (!(range > 0f)) return new float[0];
        double raw = range / LABEL_COUNT;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double residual = raw / magnitude;
        double step;
        if (residual > 5) {
            step = 10 * magnitude;
        } else if (residual > 2) {
            step = 5 * magnitude;
        } else if (residual > 1.5) {
            step = 2 * magnitude;
        } else {
            step = magnitude;
        }
        if (step < granularity) step = granularity;
        double first = Math.ceil(min / step) * step;
        int count = (int) Math.floor((max - first) / step + 1e-6) + 1;
        if (count <= 0) return new float[0];
        float[] ticks = new float[count];
        for (int i = 0; i < count; i++) {
            // Adding 0 turns -0.0 into 0.0.
            ticks[i] = (float) (first + i * step) + 0f;
        }
        return ticks;
    }

    @Override
    protected Highlight getHighlightAt(float x, float y) {
        BarData data = getData();
        if (!mDrawn || data == null || !mContent.contains(x, y)) return null;
        Highlight column = null;
        for (int s = data.getDataSetCount() - 1; s >= 0; s--) {
            BarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < shownCount(set); i++) {
                BarEntry e = set.getEntryForIndex(i);
                barRect(e);
                if (x < mBar.left || x > mBar.right) continue;
                if (y >= mBar.top && y <= mBar.bottom) {
                    return new Highlight(e.getX(), e.getY(), s);
                }
                if (column == null) column = new Highlight(e.getX(), e.getY(), s);
            }
        }
        // A tap in a bar's column above or below the bar picks that bar too.
        return column;
    }

    @Override
    protected Entry getEntryFor(BarData data, Highlight highlight) {
        BarDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
        if (set == null) return null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            BarEntry e = set.getEntryForIndex(i);
            if (e.getX() == highlight.getX() && e.getY() == highlight.getY()) return e;
        }
        return null;
    }
}
