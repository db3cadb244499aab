/*
 * Small working replacement of MPAndroidChart, which is not served here: one pie slice; its value
 * is the entry's y, its label is drawn on the slice and in the legend.
 */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    private final String label;

    public PieEntry(float value, String label) {
        super(0f, value, null);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
