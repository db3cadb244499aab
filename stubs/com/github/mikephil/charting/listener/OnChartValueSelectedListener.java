/*
 * Small working replacement of MPAndroidChart, which is not served here: told when a tap on a
 * chart picks a bar or slice, or picks nothing.
 */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
