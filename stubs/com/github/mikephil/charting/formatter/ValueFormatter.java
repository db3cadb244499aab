/*
 * Small working replacement of MPAndroidChart, which is not served here: turns chart numbers into
 * text. Subclasses override getFormattedValue (value labels) and/or getAxisLabel (axis labels);
 * an axis label falls back to getFormattedValue.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

public abstract class ValueFormatter {

    /** Text for a drawn value. By default up to two decimals, e.g. 3 gives "3" and 2.5 gives "2.5". */
    public String getFormattedValue(float value) {
        return new DecimalFormat("###,###,##0.##").format(value);
    }

    /** Text for an axis label at the given value. */
    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
