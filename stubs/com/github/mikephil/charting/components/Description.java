/*
 * Small working replacement of MPAndroidChart, which is not served here: the small text a chart
 * draws at its bottom right corner while enabled.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private final String text = "Description Label";

    public Description() {
        setTextSize(8f);
    }

    public String getText() {
        return text;
    }
}
