package diary.plus.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots showing how many digits of the PIN have been typed. Attach it to a
 * {@link PinLockView} with {@link PinLockView#attachIndicatorDots(IndicatorDots)}.
 * Types: 0 (the default) shows one dot per digit of the PIN length, filled for the typed ones;
 * 1 shows only the typed digits. A filled dot is a selected child view.
 */
public class IndicatorDots extends LinearLayout {

    private static final int TYPE_FIXED = 0;
    private static final int DOT_COLOR = Color.WHITE;

    private int indicatorType = TYPE_FIXED;
    private int pinLength = 4;
    private int filled;
    private final int dotSize;
    private final int dotSpacing;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotSize = dp(12);
        dotSpacing = dp(8);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(dotSize);
        rebuild();
    }

    public void setIndicatorType(int indicatorType) {
        this.indicatorType = indicatorType;
        rebuild();
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        filled = Math.min(filled, pinLength);
        rebuild();
    }

    /** Shows the given number of typed digits. */
    void updateDot(int length) {
        filled = Math.max(0, Math.min(length, pinLength));
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        int count = indicatorType == TYPE_FIXED ? pinLength : filled;
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(dotSize, dotSize);
            params.setMarginStart(dotSpacing / 2);
            params.setMarginEnd(dotSpacing / 2);
            dot.setLayoutParams(params);
            boolean isFilled = i < filled;
            dot.setSelected(isFilled);
            dot.setBackground(dotDrawable(isFilled));
            addView(dot);
        }
    }

    private GradientDrawable dotDrawable(boolean isFilled) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(isFilled ? DOT_COLOR : Color.TRANSPARENT);
        drawable.setStroke(Math.max(1, dp(1.5f)), DOT_COLOR);
        return drawable;
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
