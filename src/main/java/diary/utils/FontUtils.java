/*
 * Lists the app's bundled fonts by reading every public field of the generated R.font class
 * through reflection, pairing each font resource id with its field name and a readable label
 * sorted by name, and finds the theme's font by matching its stored name against that list.
 */
package diary.utils;

import android.content.Context;

import androidx.annotation.FontRes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import diary.R;
import diary.plus.plus.Constants;

public class FontUtils {
    public static class SingleRow {
        @FontRes
        public int font;
        public String fontName;
        public String fontNameDisplay;

        SingleRow(int font, String fontName, String fontNameDisplay) {
            this.font = font;
            this.fontName = fontName;
            this.fontNameDisplay = fontNameDisplay;
        }
    }

    /** Every font of the app (the R.font names), e.g. "ubuntu_light" shown as "Ubuntu Light". */
    public static ArrayList<SingleRow> getFontList(Context context) {
        ArrayList<SingleRow> fonts = new ArrayList<>();
        for (Field field : R.font.class.getFields()) {
            try {
                // The R.font fields are static, so getInt takes no instance; the value read is the
                // font resource id.
                fonts.add(new SingleRow(field.getInt(null), field.getName(), displayName(field.getName())));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        fonts.sort((a, b) -> a.fontName.compareTo(b.fontName));
        return fonts;
    }

    /** The font chosen in the theme, or null when no font has that name. */
    public static SingleRow getCurrentFont(Context context) {
        String fontName = Constants.getThemeFont();
        // The list is rebuilt by reflection on each call, and the match on the field name is exact
        // and case-sensitive.
        for (SingleRow row : getFontList(context)) {
            if (row.fontName.equals(fontName)) return row;
        }
        return null;
    }

    private static String displayName(String name) {
        StringBuilder display = new StringBuilder();
        for (String word : name.split("_")) {
            // A leading underscore or a run of them gives empty pieces, which are skipped, so
            // "_a__b" becomes "A B".
            if (word.isEmpty()) continue;
            if (display.length() > 0) display.append(' ');
            display.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return display.toString();
    }
}
