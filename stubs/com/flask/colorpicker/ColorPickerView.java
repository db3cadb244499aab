/*
 * Small working replacement of ColorPicker (com.flask.colorpicker), which is not served here:
 * a colour wheel drawn in code. The wheel is made of round swatches on `density` rings: the hue goes
 * round the wheel and the saturation grows from the white centre to the rim, the swatches growing
 * towards the rim ("flower"). Below it a lightness bar runs from black (left) to the full colour (right).
 * Touching a swatch selects its hue and saturation; touching the bar sets the lightness. The chosen
 * colour (opaque) is getSelectedColor(); it starts as white.
 */
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {

    /**
     * This stub's enum holds only FLOWER, while the ColorPicker library also offers CIRCLE.
     */
    public enum WHEEL_TYPE {
        FLOWER
    }

    private static final int DEFAULT_DENSITY = 10;
    private static final int MIN_DENSITY = 2;
    private static final int BAR_SEGMENTS = 48;

    /** One swatch of the wheel. */
    private static final class Swatch {
        final float x;
        final float y;
        final float radius;
        final float hue;
        final float saturation;

        Swatch(float x, float y, float radius, float hue, float saturation) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.hue = hue;
            this.saturation = saturation;
        }
    }

    private final List<Swatch> swatches = new ArrayList<>();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private WHEEL_TYPE wheelType = WHEEL_TYPE.FLOWER;
    private int density = DEFAULT_DENSITY;
    private float selectedHue = 0f;
    private float selectedSaturation = 0f;
    /**
     * Lightness is kept and drawn as a bar inside this view, while the library shows it in a
     * separate LightnessSlider view.
     */
    private float lightness = 1f;

    private final float barHeight;
    private final float barGap;
    private float wheelCenterX;
    private float wheelCenterY;
    private float wheelRadius;
    private float barLeft;
    private float barTop;
    private float barRight;
    private float barBottom;
    /** Which part the current touch began in: 0 none, 1 wheel, 2 lightness bar. */
    private int touchTarget = 0;

    /**
     * Only a Context constructor exists here, so this stub cannot be inflated from layout XML,
     * unlike the library view, which has AttributeSet constructors.
     */
    public ColorPickerView(Context context) {
        super(context);
        barHeight = dp(28);
        barGap = dp(16);
        int padding = (int) dp(16);
        setPadding(padding, padding, padding, padding);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(2));
        setClickable(true);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // ---- settings (the dialog builder) ----

    public void setWheelType(WHEEL_TYPE wheelType) {
        // The wheel type is stored but never read by layoutWheel or onDraw, so every wheel is
        // drawn the same way, unlike the library, which picks its renderer by type.
        this.wheelType = wheelType != null ? wheelType : WHEEL_TYPE.FLOWER;
        invalidate();
    }

    /** Number of rings of swatches from the centre to the rim (at least 2). */
    public void setDensity(int density) {
        this.density = Math.max(MIN_DENSITY, density);
        layoutWheel();
        invalidate();
    }

    /** The chosen colour, opaque. */
    public int getSelectedColor() {
        return hsvToColor(selectedHue, selectedSaturation, lightness);
    }

    // ---- measuring ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) dp(300), widthMeasureSpec);
        float contentWidth = width - getPaddingLeft() - getPaddingRight();
        int wanted = (int) Math.ceil(getPaddingTop() + contentWidth + barGap + barHeight + getPaddingBottom());
        int height = resolveSize(wanted, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutWheel();
    }

    private void layoutWheel() {
        swatches.clear();
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float side = Math.min(contentWidth, contentHeight - barGap - barHeight);
        if (side <= 0) {
            return;
        }
        wheelRadius = side / 2f;
        wheelCenterX = getPaddingLeft() + contentWidth / 2f;
        wheelCenterY = getPaddingTop() + wheelRadius;
        barLeft = getPaddingLeft();
        barRight = getWidth() - getPaddingRight();
        barTop = getPaddingTop() + side + barGap;
        barBottom = barTop + barHeight;

        int rings = density;
        // Space between rings; the outer swatches (half a ring step wide) must stay inside the wheel.
        float step = wheelRadius / (rings - 0.5f);
        for (int ring = 0; ring < rings; ring++) {
            float fraction = ring / (float) (rings - 1);
            float ringRadius = ring * step;
            float swatchRadius = step * (0.25f + 0.22f * fraction);
            int count = ring == 0 ? 1 : Math.max(6, (int) Math.floor(2 * Math.PI * ringRadius / step));
            for (int i = 0; i < count; i++) {
                float hue = 360f * i / count;
                double angle = Math.toRadians(hue);
                float x = wheelCenterX + (float) (ringRadius * Math.cos(angle));
                float y = wheelCenterY - (float) (ringRadius * Math.sin(angle));
                swatches.add(new Swatch(x, y, swatchRadius, hue, fraction));
            }
        }
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (swatches.isEmpty()) {
            layoutWheel();
        }
        Swatch selected = null;
        for (Swatch swatch : swatches) {
            fillPaint.setColor(hsvToColor(swatch.hue, swatch.saturation, lightness));
            canvas.drawCircle(swatch.x, swatch.y, swatch.radius, fillPaint);
            if (swatch.hue == selectedHue && swatch.saturation == selectedSaturation) {
                selected = swatch;
            }
        }
        if (selected != null) {
            // A ring round the chosen swatch, light on dark colours and dark on light ones.
            strokePaint.setColor(lightness < 0.5f ? Color.WHITE : Color.DKGRAY);
            canvas.drawCircle(selected.x, selected.y, selected.radius + dp(3), strokePaint);
        }

        if (barRight > barLeft) {
            float segment = (barRight - barLeft) / BAR_SEGMENTS;
            for (int i = 0; i < BAR_SEGMENTS; i++) {
                float value = (i + 0.5f) / BAR_SEGMENTS;
                fillPaint.setColor(hsvToColor(selectedHue, selectedSaturation, value));
                canvas.drawRect(barLeft + i * segment, barTop, barLeft + (i + 1) * segment + 1, barBottom, fillPaint);
            }
            float handleX = barLeft + lightness * (barRight - barLeft);
            strokePaint.setColor(lightness < 0.5f ? Color.WHITE : Color.DKGRAY);
            canvas.drawRect(handleX - dp(3), barTop - dp(2), handleX + dp(3), barBottom + dp(2), strokePaint);
        }
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (y >= barTop - barGap / 2f && y <= barBottom + barGap / 2f) {
                    touchTarget = 2;
                } else if (y < barTop) {
                    touchTarget = 1;
                } else {
                    touchTarget = 0;
                    return false;
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                track(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                track(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                track(x, y);
                touchTarget = 0;
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchTarget = 0;
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void track(float x, float y) {
        if (touchTarget == 1) {
            Swatch nearest = null;
            float best = Float.MAX_VALUE;
            for (Swatch swatch : swatches) {
                float dx = x - swatch.x;
                float dy = y - swatch.y;
                float distance = dx * dx + dy * dy;
                if (distance < best) {
                    best = distance;
                    nearest = swatch;
                }
            }
            if (nearest != null) {
                selectedHue = nearest.hue;
                selectedSaturation = nearest.saturation;
                invalidate();
            }
        } else if (touchTarget == 2 && barRight > barLeft) {
            float value = (x - barLeft) / (barRight - barLeft);
            lightness = Math.max(0f, Math.min(1f, value));
            invalidate();
        }
    }

    /** Opaque colour from hue (0..360), saturation and value (0..1). */
    private static int hsvToColor(float hue, float saturation, float value) {
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }
}
