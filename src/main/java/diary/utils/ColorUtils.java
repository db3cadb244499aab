package diary.utils;

import diary.fragments.ScoreAdapter;

public class ColorUtils {
    /** The darker variant of a theme colour (the same darkening the entry rows use). */
    public static int darkenColor(int color) {
        return ScoreAdapter.getDarkerColor(color, 0.8f);
    }

    /** A CSS colour, "#RRGGBB" (alpha dropped). */
    public static String intColor2String(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
