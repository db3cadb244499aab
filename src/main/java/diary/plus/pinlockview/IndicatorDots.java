package diary.plus.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

/**
 * A row of dots showing how many digits of the PIN have been typed. Attach it to a
 * {@link PinLockView} with {@link PinLockView#attachIndicatorDots(IndicatorDots)}.
 * Types: {@link #TYPE_FIXED} shows one dot per digit of the PIN length, filled for the typed
 * ones; {@link #TYPE_FILL} shows only the typed digits; {@link #TYPE_FILL_WITH_ANIMATION} also
 * pops each new dot in. A filled dot is a selected child view.
 */
public class IndicatorDots extends LinearLayout {

    public static final int TYPE_FIXED = 0;
    public static final int TYPE_FILL = 1;
    public static final int TYPE_FILL_WITH_ANIMATION = 2;

    private int indicatorType = TYPE_FIXED;
    private int pinLength = 4;
    private int filled;
    private int dotColor = Color.WHITE;
    private final int dotSize;
    private final int dotSpacing;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorDots(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dotSize = dp(12);
        dotSpacing = dp(8);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(dotSize);
        rebuild();
    }

    public int getIndicatorType() {
        return indicatorType;
    }

    public void setIndicatorType(int indicatorType) {
        this.indicatorType = indicatorType;
        rebuild();
    }

    public int getPinLength() {
        return pinLength;
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        filled = Math.min(filled, pinLength);
        rebuild();
    }

    public int getDotColor() {
        return dotColor;
    }

    public void setDotColor(int dotColor) {
        this.dotColor = dotColor;
        rebuild();
    }

    /** Shows the given number of typed digits. */
    void updateDot(int length) {
        int previous = filled;
        filled = Math.max(0, Math.min(length, pinLength));
        rebuild();
        if (indicatorType == TYPE_FILL_WITH_ANIMATION && filled > previous && getChildCount() > 0) {
            ScaleAnimation pop = new ScaleAnimation(0f, 1f, 0f, 1f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            pop.setDuration(150);
            getChildAt(getChildCount() - 1).startAnimation(pop);
        }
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
        drawable.setColor(isFilled ? dotColor : Color.TRANSPARENT);
        drawable.setStroke(Math.max(1, dp(1.5f)), dotColor);
        return drawable;
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
