package diary.plus.plus;

import android.app.Activity;

/**
 * Plain stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
 */
public class AdManager {
    private static AdManager instance;

    public interface AdMobCallback {
        void onAdClosed();
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void LoadInterstitialAd(Activity activity) {
    }
}
