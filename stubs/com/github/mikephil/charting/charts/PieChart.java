/*
 * Small working replacement of MPAndroidChart, which is not served here: a pie chart View. Slices
 * get angles in proportion to their values over maxAngle degrees (360 = full pie), starting at the
 * rotation angle (degrees clockwise from 3 o'clock; 270 = 12 o'clock), in the data set's colours.
 * With the hole on, slices are rings, so a transparent hole colour shows what is behind the chart.
 * On each slice the value (through the data set's formatter; as a percentage of the total when
 * usePercentValues is on) and the entry label are drawn; the center text sits in the middle. A
 * tapped slice sticks out by the data set's selection shift. animateY sweeps the slices in.
 *
 * Turning the pie by dragging is not offered; setRotationEnabled only records the choice.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private boolean mUsePercentValues = false;
    private boolean mDrawHole = true;
    private int mHoleColor = Color.WHITE;
    private float mHoleRadius = 50f;
    private float mTransparentCircleRadius = 55f;
    private int mTransparentCircleColor = Color.WHITE;
    private int mTransparentCircleAlpha = 100;
    private CharSequence mCenterText = "";
    private int mCenterTextColor = Color.BLACK;
    private float mCenterTextSize = 12f;
    private int mEntryLabelColor = Color.WHITE;
    private float mEntryLabelTextSize = 13f;
    private float mMaxAngle = 360f;
    private float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;

    private final TextPaint mLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mOval = new RectF();

    // Geometry of the last drawing, used to map taps to slices.
    private float mCenterX, mCenterY, mRadius, mInnerRadius;
    /** Slice start and sweep in degrees, counted from the rotation angle. */
    private float[] mSliceStart = new float[0];
    private float[] mSliceSweep = new float[0];
    private boolean mDrawn;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** When on, each slice's value is shown as its percentage of the sum of all values. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public boolean isUsePercentValuesEnabled() {
        return mUsePercentValues;
    }

    public boolean isDrawHoleEnabled() {
        return mDrawHole;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    /** Hole radius in percent of the pie radius. */
    public float getHoleRadius() {
        return mHoleRadius;
    }

    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    /** Outer radius of the see-through ring around the hole, in percent of the pie radius. */
    public float getTransparentCircleRadius() {
        return mTransparentCircleRadius;
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    /** 0 (invisible) to 255. */
    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    public CharSequence getCenterText() {
        return mCenterText;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text != null ? text : "";
    }

    public void setCenterTextColor(int color) {
        mCenterTextColor = color;
    }

    /** Size in dp. */
    public void setCenterTextSize(float size) {
        mCenterTextSize = size;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    /** Size in dp. */
    public void setEntryLabelTextSize(float size) {
        mEntryLabelTextSize = size;
    }

    /** How many degrees the whole pie spans, 1 to 360 (180 = half pie). */
    public void setMaxAngle(float angle) {
        mMaxAngle = Math.max(1f, Math.min(360f, angle));
    }

    /** Where the first slice starts, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float angle) {
        mRotationAngle = angle % 360f;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    @Override
    protected void collectLegendEntries(PieData data, List<Integer> colors, List<String> labels) {
        PieDataSet set = data.getDataSet();
        if (set == null) return;
        for (int i = 0; i < set.getEntryCount(); i++) {
            String label = set.getEntryForIndex(i).getLabel();
            colors.add(set.getColor(i));
            labels.add(label != null ? label : "");
        }
    }

    @Override
    protected void drawChart(Canvas canvas, PieData data, RectF area) {
        mDrawn = false;
        PieDataSet set = data.getDataSet();
        if (set == null || set.getEntryCount() == 0) return;
        float shift = dp(set.getSelectionShift());
        RectF box = new RectF(area);
        box.inset(shift + dp(4f), shift + dp(4f));
        if (box.width() <= 0f || box.height() <= 0f) return;

        // Fit the pie's swept part (with its centre) into the box, so a half pie fills it too.
        float[] bounds = {0f, 0f, 0f, 0f};
        addToBounds(bounds, mRotationAngle);
        addToBounds(bounds, mRotationAngle + mMaxAngle);
        for (double a = Math.ceil(mRotationAngle / 90.0) * 90.0; a < mRotationAngle + mMaxAngle; a += 90.0) {
            addToBounds(bounds, (float) a);
        }
        mRadius = Math.min(box.width() / (bounds[1] - bounds[0]), box.height() / (bounds[3] - bounds[2]));
        mCenterX = box.centerX() - (bounds[0] + bounds[1]) / 2f * mRadius;
        mCenterY = box.centerY() - (bounds[2] + bounds[3]) / 2f * mRadius;
        mInnerRadius = mDrawHole ? mRadius * mHoleRadius / 100f : 0f;

        int n = set.getEntryCount();
        float sum = 0f;
        for (int i = 0; i < n; i++) {
            sum += Math.max(0f, set.getEntryForIndex(i).getY());
        }
        float total = mMaxAngle * mPhaseX * mPhaseY;
        mSliceStart = new float[n];
        mSliceSweep = new float[n];
        float at = 0f;
        int nonZero = 0;
        for (int i = 0; i < n; i++) {
            float value = Math.max(0f, set.getEntryForIndex(i).getY());
            mSliceStart[i] = at;
            mSliceSweep[i] = sum > 0f ? value / sum * total : 0f;
            at += mSliceSweep[i];
            if (mSliceSweep[i] > 0f) nonZero++;
        }
        mDrawn = true;

        // Slices.
        float gap = nonZero > 1 && set.getSliceSpace() > 0f
                ? (float) Math.toDegrees(dp(set.getSliceSpace()) / mRadius) : 0f;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < n; i++) {
            float sweep = mSliceSweep[i] - gap;
            if (mSliceSweep[i] <= 0f || sweep <= 0f) continue;
            float outer = isHighlighted(i) ? mRadius + shift : mRadius;
            mPath.reset();
            addRing(mPath, outer, mInnerRadius, mRotationAngle + mSliceStart[i] + gap / 2f, sweep);
            mPaint.setColor(set.getColor(i));
            canvas.drawPath(mPath, mPaint);
        }

        // Hole and the see-through ring around it.
        if (mDrawHole && mInnerRadius > 0f && Color.alpha(mHoleColor) > 0) {
            mPath.reset();
            addRing(mPath, mInnerRadius, 0f, mRotationAngle, mMaxAngle);
            mPaint.setColor(mHoleColor);
            canvas.drawPath(mPath, mPaint);
        }
        if (mDrawHole && mTransparentCircleRadius > mHoleRadius) {
            int alpha = Color.alpha(mTransparentCircleColor) * Math.max(0, Math.min(255, mTransparentCircleAlpha)) / 255;
            if (alpha > 0) {
                mPath.reset();
                addRing(mPath, mRadius * mTransparentCircleRadius / 100f, mInnerRadius, mRotationAngle, mMaxAngle);
                mPaint.setColor((mTransparentCircleColor & 0x00FFFFFF) | (alpha << 24));
                canvas.drawPath(mPath, mPaint);
            }
        }

        drawCenterText(canvas);
        drawSliceTexts(canvas, set, sum);
    }

    private void drawCenterText(Canvas canvas) {
        if (TextUtils.isEmpty(mCenterText)) return;
        textPaint(mCenterTextColor, mCenterTextSize, Paint.Align.LEFT);
        float room = mDrawHole && mInnerRadius > 0f ? mInnerRadius : mRadius;
        int width = Math.max(1, (int) (room * 2f * 0.9f));
        StaticLayout layout = StaticLayout.Builder
                .obtain(mCenterText, 0, mCenterText.length(), mTextPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();
        canvas.save();
        canvas.translate(mCenterX - width / 2f, mCenterY - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    /** The value and the entry label of each slice, stacked in that order at the slice's middle. */
    private void drawSliceTexts(Canvas canvas, PieDataSet set, float sum) {
        boolean drawValues = set.isDrawValuesEnabled();
        ValueFormatter formatter = set.getValueFormatter();
        textPaint(set.getValueTextColor(), set.getValueTextSize(), Paint.Align.CENTER);
        mLabelPaint.setColor(mEntryLabelColor);
        mLabelPaint.setTextSize(dp(mEntryLabelTextSize));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics valueFm = mTextPaint.getFontMetrics();
        Paint.FontMetrics labelFm = mLabelPaint.getFontMetrics();
        float textRadius = mDrawHole && mInnerRadius > 0f ? (mRadius + mInnerRadius) / 2f : mRadius * 0.65f;
        for (int i = 0; i < mSliceSweep.length; i++) {
            if (mSliceSweep[i] <= 0f) continue;
            PieEntry e = set.getEntryForIndex(i);
            float value = Math.max(0f, e.getY());
            String valueText = drawValues
                    ? formatter.getFormattedValue(mUsePercentValues && sum > 0f ? value / sum * 100f : value) : null;
            String label = e.getLabel();
            boolean hasValue = valueText != null && !valueText.isEmpty();
            boolean hasLabel = label != null && !label.isEmpty();
            if (!hasValue && !hasLabel) continue;

            double mid = Math.toRadians(mRotationAngle + mSliceStart[i] + mSliceSweep[i] / 2f);
            float x = mCenterX + (float) (textRadius * Math.cos(mid));
            float y = mCenterY + (float) (textRadius * Math.sin(mid));
            float valueHeight = hasValue ? valueFm.descent - valueFm.ascent : 0f;
            float labelHeight = hasLabel ? labelFm.descent - labelFm.ascent : 0f;
            float top = y - (valueHeight + labelHeight) / 2f;
            if (hasValue) canvas.drawText(valueText, x, top - valueFm.ascent, mTextPaint);
            if (hasLabel) canvas.drawText(label, x, top + valueHeight - labelFm.ascent, mLabelPaint);
        }
    }

    /** Widens bounds {minX, maxX, minY, maxY} to hold the unit circle's point at this angle. */
    private static void addToBounds(float[] bounds, float degrees) {
        double rad = Math.toRadians(degrees);
        float x = (float) Math.cos(rad);
        float y = (float) Math.sin(rad);
        bounds[0] = Math.min(bounds[0], x);
        bounds[1] = Math.max(bounds[1], x);
        bounds[2] = Math.min(bounds[2], y);
        bounds[3] = Math.max(bounds[3], y);
    }

    /** A ring segment (a pie segment when inner is 0) around the chart centre. */
    private void addRing(Path path, float outer, float inner, float start, float sweep) {
        if (sweep >= 360f) {
            path.addCircle(mCenterX, mCenterY, outer, Path.Direction.CW);
            if (inner > 0f) path.addCircle(mCenterX, mCenterY, inner, Path.Direction.CCW);
            return;
        }
        mOval.set(mCenterX - outer, mCenterY - outer, mCenterX + outer, mCenterY + outer);
        path.arcTo(mOval, start, sweep, true);
        if (inner > 0f) {
            mOval.set(mCenterX - inner, mCenterY - inner, mCenterX + inner, mCenterY + inner);
            path.arcTo(mOval, start + sweep, -sweep, false);
        } else {
            path.lineTo(mCenterX, mCenterY);
        }
        path.close();
    }

    private boolean isHighlighted(int index) {
        return mHighlight != null && mHighlight.getDataSetIndex() == 0 && (int) mHighlight.getX() == index;
    }

    @Override
    protected Highlight getHighlightAt(float x, float y) {
        PieData data = getData();
        PieDataSet set = data != null ? data.getDataSet() : null;
        if (!mDrawn || set == null) return null;
        float dx = x - mCenterX;
        float dy = y - mCenterY;
        float distance = (float) Math.hypot(dx, dy);
        if (distance > mRadius || distance < mInnerRadius) return null;
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        float fromStart = ((angle - mRotationAngle) % 360f + 360f) % 360f;
        for (int i = 0; i < mSliceSweep.length && i < set.getEntryCount(); i++) {
            if (mSliceSweep[i] > 0f && fromStart >= mSliceStart[i] && fromStart < mSliceStart[i] + mSliceSweep[i]) {
                return new Highlight(i, set.getEntryForIndex(i).getY(), 0);
            }
        }
        return null;
    }

    @Override
    protected Entry getEntryFor(PieData data, Highlight highlight) {
        PieDataSet set = data.getDataSet();
        int index = (int) highlight.getX();
        if (set == null || highlight.getDataSetIndex() != 0 || index < 0 || index >= set.getEntryCount()) {
            return null;
        }
        return set.getEntryForIndex(index);
    }
}
