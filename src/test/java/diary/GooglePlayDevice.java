package diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Makes the Robolectric device a phone with Google Play, for the sign-in and Drive backup of the
 * Settings screen (the tests and StartApp call it before the first activity starts):
 * - Google Play services and the Play Store are installed, enabled and up to date, signed with the
 *   certificate that play-services-basement accepts as Google's (taken from the library's own list),
 *   so its real availability check (GooglePlayServiceUtil) answers SUCCESS;
 * - the device has no framework Credential Manager service (Robolectric's is an inert binder that
 *   never answers), so androidx.credentials uses the provider the manifest names through
 *   "androidx.credentials.CREDENTIAL_PROVIDER_KEY", the sign-in stand-in in stubs/.
 */
public final class GooglePlayDevice {
    private GooglePlayDevice() {
    }

    public static void setUp(Application app) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Signature google = new Signature(googleCertificate());
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** The first certificate of play-services-basement's list of Google's release certificates. */
    private static byte[] googleCertificate() {
        try {
            Field list = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
            list.setAccessible(true);
            Object first = ((Object[]) list.get(null))[0];
            Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzd");
            bytes.setAccessible(true);
            return (byte[]) ObjectWrapper.unwrap((IObjectWrapper) bytes.invoke(first));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("play-services-basement changed: no certificate list", e);
        }
    }
}
