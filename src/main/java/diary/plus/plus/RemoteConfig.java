/*
 * Parses the flag defaults once into a key-to-string map and answers boolean lookups from it
 * through a lazily built singleton.
 */
package diary.plus.plus;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import diary.R;

/**
 * The remote feature flags, read from their defaults in res/xml/remote_config_defaults.xml.
 */
public class RemoteConfig {
    private static RemoteConfig instance;
    private final Map<String, String> values = new HashMap<>();

    private RemoteConfig() {
        try (XmlResourceParser parser = MyApp.getInstance().getResources().getXml(R.xml.remote_config_defaults)) {
            String tag = null, key = null;
            // Works as a small state machine: the open tag's name is remembered, text under key
            // becomes the pending key, text under value is stored under the last key seen, and
            // each end tag clears the tag so whitespace between elements is ignored.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    values.put(key, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            // Any parse failure aborts construction; getInstance then leaves instance null, so a
            // later call tries again.
            throw new IllegalStateException("remote_config_defaults", e);
        }
    }

    public static synchronized RemoteConfig getInstance() {
        if (instance == null) {
            instance = new RemoteConfig();
        }
        return instance;
    }

    private boolean getBoolean(String key) {
        // A missing key yields null, and parseBoolean(null) is false; only "true", in any letter
        // case, gives true.
        return Boolean.parseBoolean(values.get(key));
    }

    public boolean isInterstitialLockEnabled() {
        return getBoolean("interstitial_lock_enabled");
    }

    public boolean isInterstitialSaveEnabled() {
        return getBoolean("interstitial_save_enabled");
    }

    public boolean isBannerMainEnabled() {
        return getBoolean("banner_main_enabled");
    }

    public boolean isBannerAddDiaryEnabled() {
        return getBoolean("banner_add_diary_enabled");
    }
}
