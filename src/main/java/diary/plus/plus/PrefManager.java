package diary.plus.plus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the app has been launched before (the welcome slides show on the first launch).
 */
public class PrefManager {
    private static final String PREF_NAME = "diary.plus.plus.intro";
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isFirstTimeLaunch() {
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        pref.edit().putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime).apply();
    }
}
