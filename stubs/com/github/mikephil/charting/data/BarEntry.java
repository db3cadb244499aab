/*
 * Small working replacement of MPAndroidChart, which is not served here: one bar, at x with height
 * y (negative y grows the other way from the zero line).
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }
}
