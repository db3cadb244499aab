/*
 * Small working replacement of StateProgressBar (com.kofigyan.stateprogressbar), which is not served here:
 * a row of numbered state circles joined by lines, drawn in code, with a description under each circle.
 * States up to the current one (or all, once all states are completed) are filled with the foreground
 * colour and show their number in the number-foreground colour; later states use the background colour.
 * The number of states follows the description data (1 to 5; 5 until data is set).
 */
package com.kofigyan.stateprogressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class StateProgressBar extends View {

    public enum StateNumber {
        ONE(1), TWO(2), THREE(3);

        private final int value;

        StateNumber(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final int MAX_STATES = 5;
    private static final long ANIMATION_MILLIS = 300L;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint descriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int stateBackgroundColor = 0xFFDBDBDB;
    private int foregroundColor = Color.WHITE;
    private int numberBackgroundColor = Color.WHITE;
    private int numberForegroundColor = Color.BLACK;
    private int descriptionColor = 0xFFB4B4B4;
    private int currentDescriptionColor = Color.WHITE;

    private String[] descriptions = new String[0];
    private int maxStateNumber = MAX_STATES;
    private int currentStateNumber = 1;
    private boolean allStatesCompleted = false;
    private boolean descending = false;
    private boolean animateToCurrentState = false;

    private ValueAnimator animator;
    /** 0..1: how far the line into the current state is drawn while animating. */
    private float animationFraction = 1f;

    private final float circleRadius;
    private final float lineWidth;
    private final float descriptionGap;

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        circleRadius = dp(14);
        lineWidth = dp(4);
        descriptionGap = dp(6);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        circlePaint.setStyle(Paint.Style.FILL);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTextSize(sp(14));
        numberPaint.setFakeBoldText(true);
        descriptionPaint.setTextAlign(Paint.Align.CENTER);
        descriptionPaint.setTextSize(sp(12));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    // ---- API used by the app ----

    /** Colour of the states not reached yet (circles and lines); the view itself stays transparent. */
    @Override
    public void setBackgroundColor(int color) {
        stateBackgroundColor = color;
        invalidate();
    }

    /** Colour of the descriptions of the states other than the current one. */
    public void setStateDescriptionColor(int color) {
        descriptionColor = color;
        invalidate();
    }

    /** Colour of the numbers inside the reached (foreground) circles. */
    public void setStateNumberForegroundColor(int color) {
        numberForegroundColor = color;
        invalidate();
    }

    /** One description per state, left to right; a '\n' starts a new line. Sets the number of states. */
    public void setStateDescriptionData(String[] stateDescriptionData) {
        descriptions = stateDescriptionData != null ? stateDescriptionData.clone() : new String[0];
        if (descriptions.length > 0) {
            maxStateNumber = Math.min(descriptions.length, MAX_STATES);
            if (currentStateNumber > maxStateNumber) {
                currentStateNumber = maxStateNumber;
            }
        }
        requestLayout();
        invalidate();
    }

    /** When true the states are numbered from right to left (state ONE is the rightmost circle). */
    public void setStateNumberIsDescending(boolean stateNumberIsDescending) {
        descending = stateNumberIsDescending;
        invalidate();
    }

    public void setCurrentStateNumber(StateNumber stateNumber) {
        int previous = currentStateNumber;
        currentStateNumber = Math.min(stateNumber.getValue(), maxStateNumber);
        if (animateToCurrentState && currentStateNumber != previous) {
            startAnimation();
        } else {
            animationFraction = 1f;
        }
        invalidate();
    }

    /** When true, moving to another state grows the line into the new current state. */
    public void enableAnimationToCurrentState(boolean animateToCurrentState) {
        this.animateToCurrentState = animateToCurrentState;
        if (!animateToCurrentState) {
            stopAnimation();
        }
    }

    /** When true every state is drawn as reached, whatever the current state. */
    public void setAllStatesCompleted(boolean allStatesCompleted) {
        this.allStatesCompleted = allStatesCompleted;
        invalidate();
    }

    // ---- animation ----

    private void startAnimation() {
        stopAnimation();
        animationFraction = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_MILLIS);
        animator.addUpdateListener(animation -> {
            animationFraction = (Float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        animationFraction = 1f;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    // ---- measuring and drawing ----

    private int maxDescriptionLines() {
        int lines = 0;
        for (String description : descriptions) {
            if (description != null) {
                lines = Math.max(lines, description.split("\n", -1).length);
            }
        }
        return lines;
    }

    private float descriptionLineHeight() {
        Paint.FontMetrics metrics = descriptionPaint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int lines = maxDescriptionLines();
        float wanted = getPaddingTop() + getPaddingBottom() + 2 * circleRadius
                + (lines > 0 ? descriptionGap + lines * descriptionLineHeight() : 0);
        int width = resolveSize((int) dp(300), widthMeasureSpec);
        int height = resolveSize((int) Math.ceil(wanted), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /** The state number shown at the position index (0 = leftmost). */
    private int stateAtPosition(int position) {
        return descending ? maxStateNumber - position : position + 1;
    }

    private boolean isReached(int state) {
        return allStatesCompleted || state <= currentStateNumber;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = maxStateNumber;
        float left = getPaddingLeft();
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float centerY = getPaddingTop() + circleRadius;
        float radius = Math.min(circleRadius, cellWidth / 2f);

        // Lines between neighbouring circles: a line is reached when both its states are.
        for (int position = 0; position < count - 1; position++) {
            float startX = left + (position + 0.5f) * cellWidth;
            float endX = startX + cellWidth;
            int a = stateAtPosition(position);
            int b = stateAtPosition(position + 1);
            linePaint.setColor(stateBackgroundColor);
            canvas.drawLine(startX, centerY, endX, centerY, linePaint);
            if (isReached(a) && isReached(b)) {
                linePaint.setColor(foregroundColor);
                boolean intoCurrent = !allStatesCompleted && Math.max(a, b) == currentStateNumber;
                if (intoCurrent && animationFraction < 1f) {
                    // Grow from the previous state towards the current one.
                    float length = (endX - startX) * animationFraction;
                    if (a < b) {
                        canvas.drawLine(startX, centerY, startX + length, centerY, linePaint);
                    } else {
                        canvas.drawLine(endX - length, centerY, endX, centerY, linePaint);
                    }
                } else {
                    canvas.drawLine(startX, centerY, endX, centerY, linePaint);
                }
            }
        }

        Paint.FontMetrics numberMetrics = numberPaint.getFontMetrics();
        float numberBaseline = centerY - (numberMetrics.ascent + numberMetrics.descent) / 2f;
        float lineHeight = descriptionLineHeight();
        float firstBaseline = centerY + circleRadius + descriptionGap - descriptionPaint.getFontMetrics().ascent;

        for (int position = 0; position < count; position++) {
            float centerX = left + (position + 0.5f) * cellWidth;
            int state = stateAtPosition(position);
            boolean reached = isReached(state);

            circlePaint.setColor(reached ? foregroundColor : stateBackgroundColor);
            float drawRadius = radius;
            if (state == currentStateNumber && !allStatesCompleted && animationFraction < 1f) {
                drawRadius = radius * (0.6f + 0.4f * animationFraction);
            }
            canvas.drawCircle(centerX, centerY, drawRadius, circlePaint);

            numberPaint.setColor(reached ? numberForegroundColor : numberBackgroundColor);
            canvas.drawText(String.valueOf(state), centerX, numberBaseline, numberPaint);

            if (position < descriptions.length && descriptions[position] != null) {
                boolean current = state == currentStateNumber && !allStatesCompleted;
                descriptionPaint.setColor(current ? currentDescriptionColor : descriptionColor);
                descriptionPaint.setFakeBoldText(current);
                String[] lines = descriptions[position].split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    canvas.drawText(lines[i], centerX, firstBaseline + i * lineHeight, descriptionPaint);
                }
            }
        }
    }
}
