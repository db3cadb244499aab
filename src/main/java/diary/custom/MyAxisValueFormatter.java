/*
 * Labels a chart axis with mood names. The value is truncated to an int, and -2 through 2 map to
 * very happy through very sad; any other value gets an empty label.
 */
package diary.custom;

import android.content.Context;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import diary.R;

import java.text.DecimalFormat;

public class MyAxisValueFormatter extends ValueFormatter {

    private DecimalFormat mFormat;
    private Context context;

    public MyAxisValueFormatter(Context context) {
        this.context = context;
        mFormat = new DecimalFormat("###,###,###,##0.0");
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        // The cast truncates toward zero, so 1.7 becomes 1 (sad) and -0.5 becomes 0 (okay).
        int valueInInt = (int) value;
        switch (valueInInt) {
            case -2:
                return context.getString(R.string.very_happy);
            case -1:
                return context.getString(R.string.happy);
            case 0:
                return context.getString(R.string.okay);
            case 1:
                return context.getString(R.string.sad);
            case 2:
                return context.getString(R.string.very_sad);
            default:
                return "";
        }
    }
}
