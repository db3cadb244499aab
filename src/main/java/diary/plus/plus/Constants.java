/*
 * Gathers the app's setting keys and defaults, and reads and writes each setting in the one
 * SharedPreferences file named by PREFS_NAME, opened through the MyApp instance on every call.
 * Getters return a fixed default when their key is absent. Setters go through put, which picks the
 * typed editor method from the value's runtime type and saves with apply. Every accessor therefore
 * needs MyApp.onCreate to have run first, since prefs() dereferences the instance it sets. Besides
 * settings, it maps mood numbers to drawables and reads the current locale.
 */
package diary.plus.plus;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import diary.R;

/**
 * App-wide keys and settings. Every setting lives in the SharedPreferences file that the lock and
 * settings screens also open directly, under the keys they write.
 */
public final class Constants {
    /**
     * Name of the shared file; changing it would leave every stored setting behind in the old
     * file, and every getter would fall back to its default.
     */
    public static final String PREFS_NAME = "word.master.sharedPreferences";

    public static final String LOCK_PURPOSEFULLY_KEY = "diary.plus.plus.lockPurposefully";
    public static final String LOCK_PURPOSEFULLY_VAL = "diary.plus.plus.lockPurposefullyVal";

    public static final String EVENT = "diary.plus.plus.event";
    public static final String MESSAGE = "diary.plus.plus.message";
    public static final String MESSAGE_DIARY_SAVED = "diary.plus.plus.diarySaved";
    public static final String MESSAGE_DIARY_DELETED = "diary.plus.plus.diaryDeleted";
    public static final String MESSAGE_RESTORE = "diary.plus.plus.restore";

    /** Labels of the sneak-peek spinner; the stored value is the position. */
    public static final String[] ALLOWED_ATTEMPTS = {"1", "2", "3", "4", "5"};

    /** True when the UI language is Arabic (set by MyApp at start). */
    public static boolean isArabicLocale = false;

    /**
     * These keys are package-private, so code outside diary.plus.plus reaches them only through
     * the accessors in this class; the PIN and pattern keys have no setter here, only checks of
     * whether something is stored.
     */
    static final String KEY_PIN = "diary.plus.plus.pin";
    static final String KEY_PIN_ENABLED = "diary.plus.plus.pinenabled";
    static final String KEY_PATTERN = "diary.plus.plus.patternPref";
    static final String KEY_PATTERN_ENABLED = "diary.plus.plus.patternEnabledPref";
    static final String KEY_FINGERPRINT_ENABLED = "diary.plus.plus.fingerPrintEnabled";
    static final String KEY_NOTIFICATION_ENABLED = "diary.plus.plus.notificationenabled";
    static final String KEY_NOTIFICATION_TIME = "diary.plus.plus.notificationtime";
    static final String KEY_SNEAK_PEEK_ENABLED = "diary.plus.plus.sneakPeekEnabledPref";
    static final String KEY_ALLOWED_ATTEMPTS = "diary.plus.plus.allowedAttempts";
    static final String KEY_NOTIFY_SNEAK_PEEK = "diary.plus.plus.notifyOfflineSneakPeek";
    static final String KEY_PRIMARY_COLOR = "diary.plus.plus.themePrimaryColor";
    static final String KEY_PRIMARY_DARK_COLOR = "diary.plus.plus.themePrimaryDarkColor";
    static final String KEY_TEXT_COLOR = "diary.plus.plus.themeTextColor";
    static final String KEY_FONT = "diary.plus.plus.themeFont";
    static final String KEY_FONT_PROGRESS = "diary.plus.plus.themeFontProgress";
    static final String KEY_PATTERN_NAME = "diary.plus.plus.themePattern";
    static final String KEY_SHOW_LINES = "diary.plus.plus.showLines";
    static final String KEY_BACKUP_ENABLED = "diary.plus.plus.backupEnabled";
    static final String KEY_EMAIL = "diary.plus.plus.emailAddress";
    static final String KEY_PREMIUM = "diary.plus.plus.premiumUser";
    static final String KEY_PRICE = "diary.plus.plus.price";
    static final String KEY_WHATS_NEW = "diary.plus.plus.showWhatsNew";
    static final String KEY_DUMMY_DIARY = "diary.plus.plus.shownDummyDiary";
    static final String KEY_LAUNCH_COUNT = "diary.plus.plus.launchCount";
    static final String KEY_RATED = "diary.plus.plus.rated";

    /**
     * Theme colour defaults are ARGB ints, read and written with getInt and putInt.
     */
    static final int DEFAULT_PRIMARY_COLOR = 0xFF3F51B5;
    static final int DEFAULT_PRIMARY_DARK_COLOR = 0xFF303F9F;
    static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;
    static final String DEFAULT_FONT = "ubuntu_light";
    /**
     * Together with MIN_FONT_SIZE, this default gives a text size of 12 + 4 = 16 sp through
     * getThemeFontSize.
     */
    static final int DEFAULT_FONT_PROGRESS = 4;
    static final int MIN_FONT_SIZE = 12;
    static final String DEFAULT_PATTERN = "no_pattern";
    /**
     * Stored as hour and minute without zero padding, matching what getNotificationHour,
     * getNotificationMinute and convert24to12 split on the colon.
     */
    static final String DEFAULT_NOTIFICATION_TIME = "21:0";
    /** The rating screen may show from this many launches of the home screen on. */
    static final int RATE_ME_LAUNCHES = 5;

    /**
     * No instances are made; every member is static.
     */
    private Constants() {
    }

    /**
     * Fetched anew on each call; getInstance is null until MyApp.onCreate runs, so any accessor
     * called earlier throws a NullPointerException.
     */
    private static SharedPreferences prefs() {
        return MyApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Picks the editor method from the value's runtime type: Integer and Boolean get their typed
     * puts, and anything else is cast to String, so passing another type such as a Long throws
     * ClassCastException.
     */
    private static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        // apply updates the in-memory values at once, so a getter called right afterwards sees the
        // new value while the disk write happens in the background.
        editor.apply();
    }

    // ---- theme
    public static int getThemePrimaryColor() {
        return prefs().getInt(KEY_PRIMARY_COLOR, DEFAULT_PRIMARY_COLOR);
    }

    public static void setThemePrimaryColor(int color) {
        put(KEY_PRIMARY_COLOR, color);
    }

    public static int getThemePrimaryDarkColor() {
        return prefs().getInt(KEY_PRIMARY_DARK_COLOR, DEFAULT_PRIMARY_DARK_COLOR);
    }

    public static void setThemePrimaryDarkColor(int color) {
        put(KEY_PRIMARY_DARK_COLOR, color);
    }

    public static int getThemeTextColor() {
        return prefs().getInt(KEY_TEXT_COLOR, DEFAULT_TEXT_COLOR);
    }

    public static void setThemeTextColor(int color) {
        put(KEY_TEXT_COLOR, color);
    }

    public static String getThemeFont() {
        return prefs().getString(KEY_FONT, DEFAULT_FONT);
    }

    public static void setThemeFont(String fontName) {
        put(KEY_FONT, fontName);
    }

    public static int getThemeFontProgress() {
        return prefs().getInt(KEY_FONT_PROGRESS, DEFAULT_FONT_PROGRESS);
    }

    public static void setThemeFontProgress(int progress) {
        put(KEY_FONT_PROGRESS, progress);
    }

    /** Text size in sp: the size seek bar's progress above the smallest size. */
    public static int getThemeFontSize() {
        // No upper bound is applied here; the result grows with whatever progress is stored.
        return MIN_FONT_SIZE + getThemeFontProgress();
    }

    public static String getThemePattern() {
        return prefs().getString(KEY_PATTERN_NAME, DEFAULT_PATTERN);
    }

    public static void setThemePattern(String patternName) {
        put(KEY_PATTERN_NAME, patternName);
    }

    public static boolean getShowLineForTextArea() {
        return prefs().getBoolean(KEY_SHOW_LINES, false);
    }

    public static void setShowLineForTextArea(boolean show) {
        put(KEY_SHOW_LINES, show);
    }

    // ---- locks
    public static boolean isPinLockEnabled() {
        return prefs().getBoolean(KEY_PIN_ENABLED, false);
    }

    public static boolean isPinAvailable() {
        // A missing key reads as the empty default, so a PIN counts as available only when a
        // non-empty string is stored; this is separate from the enabled flag read by
        // isPinLockEnabled.
        return !prefs().getString(KEY_PIN, "").isEmpty();
    }

    public static boolean isPatternLockEnabled() {
        return prefs().getBoolean(KEY_PATTERN_ENABLED, false);
    }

    public static boolean patternAvailable() {
        // Same rule as isPinAvailable, applied to the stored pattern under its own key.
        return !prefs().getString(KEY_PATTERN, "").isEmpty();
    }

    public static boolean isFingerPrintEnabled() {
        return prefs().getBoolean(KEY_FINGERPRINT_ENABLED, false);
    }

    public static void setFingerPrintEnabled(boolean enabled) {
        put(KEY_FINGERPRINT_ENABLED, enabled);
    }

    // ---- daily reminder
    public static boolean isNotificationEnabled() {
        return prefs().getBoolean(KEY_NOTIFICATION_ENABLED, false);
    }

    private static String getNotificationTime() {
        return prefs().getString(KEY_NOTIFICATION_TIME, DEFAULT_NOTIFICATION_TIME);
    }

    public static int getNotificationHour() {
        // With the default "21:0" the split gives ["21", "0"], so this returns 21 and
        // getNotificationMinute returns 0; a stored value without a colon throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        return Integer.parseInt(getNotificationTime().split(":")[0]);
    }

    public static int getNotificationMinute() {
        return Integer.parseInt(getNotificationTime().split(":")[1]);
    }

    public static String getNotificationTimeIn12() {
        return convert24to12(getNotificationTime());
    }

    /** "21:5" (hour and minute unpadded, as the settings store it) becomes "9:05 PM". */
    public static String convert24to12(String time24) {
        String[] parts = time24.split(":");
        // Starts from the current date and time; overwriting only the hour and minute is enough
        // because the pattern prints nothing else.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        // The h:mm pattern pads the minute but not the hour, and the AM/PM marker text comes from
        // the default locale.
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(calendar.getTime());
    }

    // ---- backup
    public static boolean isBackupEnabled() {
        return prefs().getBoolean(KEY_BACKUP_ENABLED, false);
    }

    public static void setBackupEnabled(boolean enabled) {
        put(KEY_BACKUP_ENABLED, enabled);
    }

    public static String getEmailAddress() {
        return prefs().getString(KEY_EMAIL, "");
    }

    public static void setEmailAddress(String email) {
        put(KEY_EMAIL, email);
    }

    // ---- premium
    public static boolean isPremiumUser() {
        return prefs().getBoolean(KEY_PREMIUM, false);
    }

    public static void setPremiumUser(boolean premium) {
        put(KEY_PREMIUM, premium);
    }

    public static String getPrice() {
        return prefs().getString(KEY_PRICE, "");
    }

    public static void setPrice(String price) {
        put(KEY_PRICE, price);
    }

    // ---- sneak peek
    public static boolean isSneakPeekEnabled() {
        return prefs().getBoolean(KEY_SNEAK_PEEK_ENABLED, false);
    }

    /** The position chosen in the ALLOWED_ATTEMPTS spinner. */
    public static int getAllowedAttempts() {
        // The default 0 is the first spinner position, whose label is "1".
        return prefs().getInt(KEY_ALLOWED_ATTEMPTS, 0);
    }

    public static void setAllowedAttempts(int position) {
        put(KEY_ALLOWED_ATTEMPTS, position);
    }

    public static boolean notifyOfflineSneakPeek() {
        return prefs().getBoolean(KEY_NOTIFY_SNEAK_PEEK, false);
    }

    public static void setNotifyOfflineSneakPeek(boolean notify) {
        put(KEY_NOTIFY_SNEAK_PEEK, notify);
    }

    // ---- home screen flags
    public static boolean showWhatsNew() {
        // Defaults to true, so the what's-new screen counts as due until setShowWhatsNew stores
        // false; nothing here sets it back to true.
        return prefs().getBoolean(KEY_WHATS_NEW, true);
    }

    public static void setShowWhatsNew() {
        put(KEY_WHATS_NEW, false);
    }

    public static boolean showedDummyDiary() {
        return prefs().getBoolean(KEY_DUMMY_DIARY, false);
    }

    public static void shownDummyDiary() {
        put(KEY_DUMMY_DIARY, true);
    }

    public static void increaseLaunchCount() {
        // Reads the current count (0 when absent) and stores it plus one; the new value reaches
        // disk through put's apply.
        put(KEY_LAUNCH_COUNT, prefs().getInt(KEY_LAUNCH_COUNT, 0) + 1);
    }

    public static boolean canShowRateMe() {
        // True only while the rated flag is unset and the count has reached RATE_ME_LAUNCHES:
        // after four increases it is false, after the fifth it is true, and once setRated runs it
        // stays false.
        return !prefs().getBoolean(KEY_RATED, false)
                && prefs().getInt(KEY_LAUNCH_COUNT, 0) >= RATE_ME_LAUNCHES;
    }

    public static void setRated() {
        put(KEY_RATED, true);
    }

    // ---- moods and locale
    public static int getDiaryMoodResID(int mood) {
        // Mood numbers 0, 1, 3 and 4 have their own drawables; 2 and every other number, negatives
        // included, fall through to the okay drawable.
        switch (mood) {
            case 0:
                return R.drawable.veryhappy;
            case 1:
                return R.drawable.happy;
            case 3:
                return R.drawable.sad;
            case 4:
                return R.drawable.verysad;
            default:
                return R.drawable.okay;
        }
    }

    public static Locale getCurrentLocale(Context context) {
        // getLocales needs API level 24 or later; entry 0 is the user's first-choice locale.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static boolean isEnglishLocale(Context context) {
        // Compares only the language code, so every English region variant counts as English.
        return "en".equals(getCurrentLocale(context).getLanguage());
    }
}
