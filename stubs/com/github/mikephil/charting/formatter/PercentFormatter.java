/*
 * Small working replacement of MPAndroidChart, which is not served here: shows a value with one
 * decimal and a percent sign, e.g. 12.5 gives "12.5 %". The chart computes the percentage (see
 * PieChart.setUsePercentValues); this only formats the value it is given. When the pie chart it
 * belongs to does not use percent values, the sign is left off.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.charts.PieChart;

import java.text.DecimalFormat;

public class PercentFormatter extends ValueFormatter {

    private final PieChart pieChart;

    public PercentFormatter(PieChart pieChart) {
        this.pieChart = pieChart;
    }

    @Override
    public String getFormattedValue(float value) {
        String text = new DecimalFormat("###,###,##0.0").format(value);
        if (pieChart != null && !pieChart.isUsePercentValuesEnabled()) {
            return text;
        }
        return text + " %";
    }
}
