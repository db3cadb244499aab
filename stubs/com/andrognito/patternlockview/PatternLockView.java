/*
 * Small working replacement of PatternLockView (com.andrognito.patternlockview), which is not served here:
 * a 3x3 grid of dots drawn in code on which the user draws an unlock pattern with one finger. Dots are
 * joined in the order they are touched (a dot lying straight between two joined dots is joined too), and
 * the drawing is reported to every PatternLockViewListener: onStarted and onProgress while drawing,
 * onComplete with the whole pattern when the finger is lifted, onCleared when a drawing is abandoned.
 *
 * Geometry (what a test needs to touch a dot): the area inside the padding is split into 3 x 3 equal
 * cells; the centre of dot (row, column) is
 *   x = paddingLeft + (column + 0.5) * (width - paddingLeft - paddingRight) / 3
 *   y = paddingTop + (row + 0.5) * (height - paddingTop - paddingBottom) / 3
 * and a touch within 35% of the smaller cell side from a centre hits that dot.
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    /** How the drawn pattern is shown: the colour of its dots and lines. */
    public @interface PatternViewMode {
        /** Pattern drawn in the correct-state colour (the default, and while drawing). */
        int CORRECT = 0;
        /** Pattern shown in the wrong-state colour (red). */
        int WRONG = 2;
    }

    /** One dot of the grid; id = row * 3 + column, so 0..8 row by row from the top left. */
    public static final class Dot {
        private static final Dot[][] DOTS = new Dot[DOT_COUNT][DOT_COUNT];

        static {
            for (int row = 0; row < DOT_COUNT; row++) {
                for (int column = 0; column < DOT_COUNT; column++) {
                    DOTS[row][column] = new Dot(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        static Dot of(int row, int column) {
            return DOTS[row][column];
        }

        public int getId() {
            return row * DOT_COUNT + column;
        }

        @Override
        public String toString() {
            return "(Row = " + row + ", Col = " + column + ")";
        }
    }

    private static final int DOT_COUNT = 3;
    private static final int DEFAULT_SIZE_DP = 280;
    private static final int DEFAULT_WRONG_COLOR = 0xFFF4511E;

    private final ArrayList<Dot> pattern = new ArrayList<>();
    private final boolean[][] selected = new boolean[DOT_COUNT][DOT_COUNT];
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int viewMode = PatternViewMode.CORRECT;
    private boolean inputEnabled = true;
    private boolean inProgress = false;
    private float fingerX = -1f;
    private float fingerY = -1f;

    private int normalStateColor = Color.WHITE;
    private int correctStateColor = Color.WHITE;
    private int wrongStateColor = DEFAULT_WRONG_COLOR;
    private final float dotRadius;
    private final float selectedDotRadius;

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotRadius = dp(5);
        selectedDotRadius = dp(12);
        dotPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(dp(3));
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // ---- API used by the app ----

    public void addPatternLockListener(PatternLockViewListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Colour of the drawn dots and lines in CORRECT mode and while drawing. */
    public void setCorrectStateColor(int color) {
        correctStateColor = color;
        invalidate();
    }

    /** One of {@link PatternViewMode}; changes how the current pattern is shown. */
    public void setViewMode(int patternViewMode) {
        viewMode = patternViewMode;
        invalidate();
    }

    /** When false the view ignores touches, so no new pattern can be drawn. */
    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
        if (!inputEnabled) {
            inProgress = false;
        }
    }

    /**
     * Removes the pattern from the grid and goes back to CORRECT mode. Called by the app, so no listener
     * is told (the app's own onCleared handlers would otherwise undo messages it has just set).
     */
    public void clearPattern() {
        resetPattern();
        invalidate();
    }

    // ---- drawing ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) dp(DEFAULT_SIZE_DP);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        boolean exactWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        boolean exactHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
        if (!(exactWidth && exactHeight)) {
            // Square unless the layout fixes both sides.
            if (exactWidth) {
                height = Math.min(height, width);
            } else if (exactHeight) {
                width = Math.min(width, height);
            } else {
                int side = Math.min(width, height);
                width = side;
                height = side;
            }
        }
        setMeasuredDimension(width, height);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) DOT_COUNT;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) DOT_COUNT;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int pathColor = viewMode == PatternViewMode.WRONG ? wrongStateColor : correctStateColor;

        pathPaint.setColor(pathColor);
        for (int i = 1; i < pattern.size(); i++) {
            Dot from = pattern.get(i - 1);
            Dot to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), pathPaint);
        }
        if (inProgress && !pattern.isEmpty() && fingerX >= 0) {
            Dot last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), fingerX, fingerY, pathPaint);
        }

        float maxRadius = Math.min(cellWidth(), cellHeight()) / 2f;
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                if (selected[row][column]) {
                    dotPaint.setColor(pathColor);
                    canvas.drawCircle(centerX(column), centerY(row), Math.min(selectedDotRadius, maxRadius), dotPaint);
                } else {
                    dotPaint.setColor(normalStateColor);
                    canvas.drawCircle(centerX(column), centerY(row), Math.min(dotRadius, maxRadius), dotPaint);
                }
            }
        }
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handleDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                return true;
            case MotionEvent.ACTION_UP:
                handleUp(event);
                return true;
            case MotionEvent.ACTION_CANCEL:
                handleCancel();
                return true;
            default:
                return false;
        }
    }

    private void handleDown(MotionEvent event) {
        boolean hadPattern = !pattern.isEmpty();
        resetPattern();
        ViewParent parent = getParent();
        if (parent != null) {
            // Keeps a scrolling parent from taking the drawing gesture.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        fingerX = event.getX();
        fingerY = event.getY();
        Dot hit = detectAndAddHit(fingerX, fingerY);
        if (hit == null && hadPattern) {
            // The pattern shown before was wiped and no new one started.
            notifyCleared();
        }
        invalidate();
    }

    private void handleMove(MotionEvent event) {
        for (int i = 0; i < event.getHistorySize(); i++) {
            detectAndAddHit(event.getHistoricalX(i), event.getHistoricalY(i));
        }
        fingerX = event.getX();
        fingerY = event.getY();
        detectAndAddHit(fingerX, fingerY);
        invalidate();
    }

    private void handleUp(MotionEvent event) {
        detectAndAddHit(event.getX(), event.getY());
        boolean wasDrawing = inProgress;
        inProgress = false;
        fingerX = -1f;
        fingerY = -1f;
        if (wasDrawing && !pattern.isEmpty()) {
            List<Dot> done = new ArrayList<>(pattern);
            for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
                listener.onComplete(done);
            }
        }
        invalidate();
    }

    private void handleCancel() {
        boolean hadPattern = inProgress || !pattern.isEmpty();
        resetPattern();
        invalidate();
        if (hadPattern) {
            notifyCleared();
        }
    }

    /** Adds the dot under (x, y) if it is not in the pattern yet, with any dot lying between it and the last one. */
    private Dot detectAndAddHit(float x, float y) {
        Dot hit = hitDot(x, y);
        if (hit == null || selected[hit.row][hit.column]) {
            return null;
        }
        if (!pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            int rowSum = last.row + hit.row;
            int columnSum = last.column + hit.column;
            if (rowSum % 2 == 0 && columnSum % 2 == 0) {
                Dot middle = Dot.of(rowSum / 2, columnSum / 2);
                if (!selected[middle.row][middle.column]) {
                    addDot(middle);
                }
            }
        }
        addDot(hit);
        return hit;
    }

    private Dot hitDot(float x, float y) {
        float hitRadius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        if (hitRadius <= 0) {
            return null;
        }
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= hitRadius * hitRadius) {
                    return Dot.of(row, column);
                }
            }
        }
        return null;
    }

    private void addDot(Dot dot) {
        boolean first = pattern.isEmpty();
        selected[dot.row][dot.column] = true;
        pattern.add(dot);
        List<PatternLockViewListener> current = new ArrayList<>(listeners);
        if (first) {
            inProgress = true;
            viewMode = PatternViewMode.CORRECT;
            for (PatternLockViewListener listener : current) {
                listener.onStarted();
            }
        }
        List<Dot> progress = new ArrayList<>(pattern);
        for (PatternLockViewListener listener : current) {
            listener.onProgress(progress);
        }
    }

    private void resetPattern() {
        pattern.clear();
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                selected[row][column] = false;
            }
        }
        viewMode = PatternViewMode.CORRECT;
        inProgress = false;
    }

    private void notifyCleared() {
        for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
            listener.onCleared();
        }
    }
}
