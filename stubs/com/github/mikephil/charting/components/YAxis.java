/*
 * Small working replacement of MPAndroidChart, which is not served here: a vertical axis of a bar
 * chart (left or right). Labels sit outside the plot. Inverted puts higher values lower down.
 * spaceTop is extra room above the largest value, in percent of the value range.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition { OUTSIDE_CHART }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private boolean inverted = false;
    private boolean drawZeroLine = false;
    private int zeroLineColor = Color.GRAY;
    private float zeroLineWidth = 1f;
    private float spaceTop = 10f;

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }

    public void setDrawZeroLine(boolean drawZeroLine) {
        this.drawZeroLine = drawZeroLine;
    }

    public int getZeroLineColor() {
        return zeroLineColor;
    }

    public void setZeroLineColor(int color) {
        this.zeroLineColor = color;
    }

    /** Zero line width in dp. */
    public float getZeroLineWidth() {
        return zeroLineWidth;
    }

    public void setZeroLineWidth(float width) {
        this.zeroLineWidth = width;
    }

    public float getSpaceTop() {
        return spaceTop;
    }

    public void setSpaceTop(float percent) {
        this.spaceTop = percent;
    }
}
