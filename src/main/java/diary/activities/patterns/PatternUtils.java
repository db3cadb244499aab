/*
 * Holds the fixed catalog of background patterns as two arrays matched by index, with index 0 as
 * the no-pattern entry. getPatterns builds Pattern objects from the arrays. getCurrentPattern
 * finds the one named by the theme setting in Constants. getPatternDrawable turns a pattern into a
 * repeating bitmap drawable.
 */
package diary.activities.patterns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import diary.R;
import diary.plus.plus.Constants;

import java.util.ArrayList;
import java.util.List;

public class PatternUtils {
    /**
     * Index i here pairs with index i in patternNames. getPatterns walks this array and reads
     * names at the same index, so the two must keep the same length and order. Entry 0 is the icon
     * shown for no pattern.
     */
    public static final int[] patternIds = {
            R.drawable.ic_delete_black_24dp,
            R.drawable.arabesque,
            R.drawable.black_linen,
            R.drawable.brick_wall_dark,
            R.drawable.cartographer,
            R.drawable.cross_stripes,
            R.drawable.dark_wood,
            R.drawable.food,
            R.drawable.football_no_lines,
            R.drawable.gravel,
            R.drawable.green_gobbler,
            R.drawable.light_wool,
            R.drawable.pinstriped_suit,
            R.drawable.shley_tree_1,
            R.drawable.white_diamond_dark,
            R.drawable.subtle_zebra_3d,
            R.drawable.tex2res5,
            R.drawable.sandpaper,
            R.drawable.little_pluses,
            R.drawable.gplay,
    };
    public static final String[] patternNames = {
            "no_pattern",
            "arabesque",
            "black_linen",
            "brick_wall_dark",
            "cartographer",
            "cross_stripes",
            "dark_wood",
            "food",
            "football_no_lines",
            "gravel",
            "green_gobbler",
            "light_wool",
            "pinstriped_suit",
            "shley_tree_1",
            "white_diamond_dark",
            "subtle_zebra_3d",
            "tex2res5",
            "sandpaper",
            "little_pluses",
            "gplay",
    };

    /**
     * Returns null when the stored name matches no catalog entry. A match is a newly built object,
     * not a shared one.
     */
    public static Pattern getCurrentPattern() {
        String patternName = Constants.getThemePattern();
        for (Pattern pattern:PatternUtils.getPatterns()) {
            if (pattern.getPatternName().equals(patternName)) {
                return pattern;
            }
        }
        return null;
    }

    public static Drawable getPatternDrawable(Context context, Pattern pattern) {
        Drawable resource;
        // The no-pattern choice has no drawable, so callers get null for it.
        if (pattern.getPatternName().equals(PatternUtils.patternNames[0])) {
            return null;
        }
        // Decodes the full bitmap on the calling thread.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), pattern.getPatternId());
        resource = new BitmapDrawable(context.getResources(), bitmap);
        ((BitmapDrawable) resource).setTileModeX(Shader.TileMode.REPEAT);
        ((BitmapDrawable) resource).setTileModeY(Shader.TileMode.REPEAT);

        return resource;
    }

    public static List<Pattern> getPatterns() {
        // Builds a new list on each call, so callers may change it without affecting others.
        List<Pattern> patterns = new ArrayList<Pattern>();
        for (int i = 0; i < patternIds.length; i++) {
            patterns.add(new Pattern(patternIds[i], patternNames[i]));
        }

        return patterns;
    }
}
