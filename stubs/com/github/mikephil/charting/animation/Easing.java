/*
 * Small working replacement of MPAndroidChart, which is not served here: the easing curves that
 * the chart animations accept. Only the linear curve is offered, because it is the only one the app
 * passes.
 */
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

    /** Maps the elapsed share of an animation (0 to 1) to the drawn share (0 to 1). */
    public interface EasingFunction extends TimeInterpolator {
    }

    public static final EasingFunction Linear = input -> input;

    private Easing() {
    }
}
