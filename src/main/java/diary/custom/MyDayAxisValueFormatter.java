/*
 * Labels chart x values with the diary date of the GraphXY point whose x matches, formatted as
 * d-MM-yyyy. Values with no matching point get an empty label.
 */
package diary.custom;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import diary.fragments.GraphFragment;

import java.text.SimpleDateFormat;
import java.util.List;

public class MyDayAxisValueFormatter extends ValueFormatter {

    private List<GraphFragment.GraphXY> graphPoints;

    public MyDayAxisValueFormatter(List<GraphFragment.GraphXY> graphPoints) {
        this.graphPoints = graphPoints;
    }

    /**
     * Linear scan that returns the first point with this x, or null when none has it.
     */
    private GraphFragment.GraphXY getPoint(int x) {
        for (GraphFragment.GraphXY g : graphPoints) {
            if (g.getX() == x)
                return g;
        }
        return null;
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        // The float is truncated before lookup, so 3.9 finds the point with x 3.
        GraphFragment.GraphXY g = getPoint((int) value);
        if (g != null) {
            return new SimpleDateFormat("d-MM-yyyy").format(g.getDiaryDate());
        } else {
            return "";
        }
    }
}
