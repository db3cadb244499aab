package diary.plus.pinlockview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A keypad for typing a PIN: digits 1-9, 0 and a delete key (a long press on delete clears the
 * PIN). Every change goes to the {@link PinLockListener}: onPinChange while typing, onComplete
 * when the PIN reaches the set length, onEmpty when the last digit is deleted. A digit typed on a
 * complete PIN starts a new one. Attached {@link IndicatorDots} follow the typed length.
 * The keys are child views with the digit as text, so they can be clicked from code.
 */
public class PinLockView extends LinearLayout {

    private static final int DEFAULT_PIN_LENGTH = 4;

    private final StringBuilder pin = new StringBuilder();
    private final TextView[] digitKeys = new TextView[10];
    private ImageView deleteKey;
    private int pinLength = DEFAULT_PIN_LENGTH;
    private int textColor = Color.WHITE;
    private PinLockListener pinLockListener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the only attribute read from XML: android:textColor, the colour of the keys
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
        textColor = a.getColor(0, Color.WHITE);
        a.recycle();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        buildKeys();
    }

    private void buildKeys() {
        int[][] rows = {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}, {-1, 0, -2}};
        int keySize = dp(72);
        int keyMargin = dp(6);
        TypedValue ripple = new TypedValue();
        boolean hasRipple = getContext().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless, ripple, true) && ripple.resourceId != 0;
        for (int[] row : rows) {
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER);
            addView(rowLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            for (int key : row) {
                View keyView;
                if (key >= 0) {
                    TextView digit = new TextView(getContext());
                    digit.setText(String.valueOf(key));
                    digit.setGravity(Gravity.CENTER);
                    digit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                    digit.setTextColor(textColor);
                    final String value = String.valueOf(key);
                    digit.setOnClickListener(v -> onDigit(value));
                    digitKeys[key] = digit;
                    keyView = digit;
                } else if (key == -2) {
                    deleteKey = new ImageView(getContext());
                    deleteKey.setImageResource(android.R.drawable.ic_input_delete);
                    deleteKey.setScaleType(ImageView.ScaleType.CENTER);
                    deleteKey.setContentDescription("Delete");
                    deleteKey.setImageTintList(ColorStateList.valueOf(textColor));
                    deleteKey.setOnClickListener(v -> onDelete());
                    deleteKey.setOnLongClickListener(v -> {
                        clearAll();
                        return true;
                    });
                    keyView = deleteKey;
                } else {
                    keyView = new View(getContext());
                }
                if (key != -1) {
                    keyView.setClickable(true);
                    keyView.setFocusable(true);
                    if (hasRipple) {
                        keyView.setBackgroundResource(ripple.resourceId);
                    }
                }
                LayoutParams params = new LayoutParams(keySize, keySize);
                params.setMargins(keyMargin, keyMargin, keyMargin, keyMargin);
                rowLayout.addView(keyView, params);
            }
        }
        updateDeleteKey();
    }

    private void onDigit(String digit) {
        if (pin.length() >= pinLength) {
            // a complete PIN: start again
            pin.setLength(0);
        }
        pin.append(digit);
        pinChanged();
    }

    private void onDelete() {
        if (pin.length() == 0) {
            return;
        }
        pin.deleteCharAt(pin.length() - 1);
        pinChanged();
    }

    private void clearAll() {
        if (pin.length() == 0) {
            return;
        }
        pin.setLength(0);
        pinChanged();
    }

    private void pinChanged() {
        refreshIndicators();
        if (pinLockListener == null) {
            return;
        }
        String current = pin.toString();
        if (current.isEmpty()) {
            pinLockListener.onEmpty();
        } else if (current.length() == pinLength) {
            pinLockListener.onComplete(current);
        } else {
            pinLockListener.onPinChange(current.length(), current);
        }
    }

    private void refreshIndicators() {
        if (indicatorDots != null) {
            indicatorDots.updateDot(pin.length());
        }
        updateDeleteKey();
    }

    private void updateDeleteKey() {
        if (deleteKey != null) {
            deleteKey.setEnabled(pin.length() > 0);
            deleteKey.setAlpha(pin.length() > 0 ? 1f : 0.4f);
        }
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        this.pinLockListener = pinLockListener;
    }

    /** The number of digits of a complete PIN; a longer typed PIN is cut. */
    public void setPinLength(int pinLength) {
        this.pinLength = Math.max(1, pinLength);
        if (pin.length() > this.pinLength) {
            pin.setLength(this.pinLength);
        }
        if (indicatorDots != null) {
            indicatorDots.setPinLength(this.pinLength);
        }
        refreshIndicators();
    }

    /** The colour of the digits and of the delete key. */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        for (TextView key : digitKeys) {
            key.setTextColor(textColor);
        }
        deleteKey.setImageTintList(ColorStateList.valueOf(textColor));
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        if (indicatorDots != null) {
            indicatorDots.setPinLength(pinLength);
        }
        refreshIndicators();
    }

    /**
     * Replaces the typed PIN (e.g. with a stored one, or "" to clear it) and updates the dots and
     * the delete key; the listener is not told. Non-digits are dropped and the PIN is cut to the
     * set length.
     */
    public void setPin(String newPin) {
        pin.setLength(0);
        if (newPin != null) {
            for (int i = 0; i < newPin.length() && pin.length() < pinLength; i++) {
                char c = newPin.charAt(i);
                if (c >= '0' && c <= '9') {
                    pin.append(c);
                }
            }
        }
        refreshIndicators();
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
