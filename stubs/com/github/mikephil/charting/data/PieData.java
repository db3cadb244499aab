/*
 * Small working replacement of MPAndroidChart, which is not served here: the data of a pie chart.
 * A pie draws its first data set only.
 */
package com.github.mikephil.charting.data;

import java.util.Collections;

public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super(Collections.singletonList(dataSet));
    }

    /** The first data set, or null. */
    public PieDataSet getDataSet() {
        return getDataSetByIndex(0);
    }
}
