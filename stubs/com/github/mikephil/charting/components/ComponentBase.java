/*
 * Small working replacement of MPAndroidChart, which is not served here: what the legend, the
 * description and the axes share: shown or not, text colour and text size (in dp).
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /** Text size in dp. */
    public float getTextSize() {
        return textSize;
    }

    /** Text size in dp. */
    public void setTextSize(float size) {
        this.textSize = size;
    }
}
