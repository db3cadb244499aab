package diary.activities.patterns;

import androidx.annotation.DrawableRes;

/**
 * A background pattern of the theme: its tile drawable and the name stored in the settings.
 */
public class Pattern {
    @DrawableRes
    private final int patternId;
    private final String patternName;

    public Pattern(@DrawableRes int patternId, String patternName) {
        this.patternId = patternId;
        this.patternName = patternName;
    }

    @DrawableRes
    public int getPatternId() {
        return patternId;
    }

    public String getPatternName() {
        return patternName;
    }
}
