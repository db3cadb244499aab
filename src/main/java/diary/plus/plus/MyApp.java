/*
 * Keeps a static reference to the running Application so that static helpers can reach it, and
 * lazily opens one ObjectBox store that all callers share.
 */
package diary.plus.plus;

import android.app.Application;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import diary.modal.MyObjectBox;
import io.objectbox.BoxStore;

/**
 * The application: holds the one ObjectBox store (opened on first use) and answers the
 * fingerprint hardware checks of the lock screens.
 */
public class MyApp extends Application {
    private static MyApp instance;
    private BoxStore boxStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else here, since Constants.prefs and the fingerprint checks both
        // read this field.
        instance = this;
        Constants.isArabicLocale = "ar".equals(Constants.getCurrentLocale(this).getLanguage());
    }

    static MyApp getInstance() {
        return instance;
    }

    public synchronized BoxStore getBoxStore() {
        // The synchronized check-then-build ensures concurrent first calls open only one store.
        if (boxStore == null) {
            boxStore = MyObjectBox.builder().androidContext(this).build();
        }
        return boxStore;
    }

    public static boolean isFingerprintHardwareEnabled() {
        return FingerprintManagerCompat.from(instance).isHardwareDetected();
    }

    public static boolean hasEnrolledFingerprints() {
        return FingerprintManagerCompat.from(instance).hasEnrolledFingerprints();
    }
}
