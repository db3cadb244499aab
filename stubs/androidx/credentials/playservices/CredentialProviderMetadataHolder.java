/*
 * Part of the small working replacement of androidx.credentials' Play services provider
 * (credentials-play-services-auth, which needs Google Play services' sign-in service): the service
 * entry of the manifest that carries the meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY"
 * naming CredentialProviderPlayServicesImpl, which is how androidx.credentials finds its provider.
 * It is never bound.
 */
package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class CredentialProviderMetadataHolder extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
