/*
 * Small working replacement of androidx.credentials' Play services provider
 * (credentials-play-services-auth), whose real implementation hands the request to Google Play
 * services' sign-in service, which this machine does not have. It answers "Sign in with Google"
 * (GetGoogleIdOption) with the device's one local account (LocalGoogleAccount: its e-mail as the
 * id, an id token for the requested server client id), and clearing the credential state signs
 * that account out.
 *
 * How it is reached: androidx.credentials 1.3.0 (CredentialProviderFactory) takes the framework
 * Credential Manager service on SDK 34+ when the device has one, and otherwise (or before SDK 34)
 * the class named by a service's meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY" in the
 * app's manifest, built with a Context constructor and used when isAvailableOnDevice() is true.
 * The manifest names this class on CredentialProviderMetadataHolder, as the real AAR's manifest
 * does. The Robolectric device has no framework credential service (GooglePlayDevice in the tests
 * and StartApp switch Robolectric's inert one off), so the library comes here; the app's calls
 * stay as they are.
 */
package androidx.credentials.playservices;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.auth.api.identity.LocalGoogleAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public final class CredentialProviderPlayServicesImpl implements CredentialProvider {
    private final Context context;

    public CredentialProviderPlayServicesImpl(Context context) {
        this.context = context;
    }

    /** Available when the device has Google Play services, as the real provider requires. */
    @Override
    public boolean isAvailableOnDevice() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) return;
        GetGoogleIdOption option = null;
        for (CredentialOption o : request.getCredentialOptions()) {
            if (o instanceof GetGoogleIdOption) option = (GetGoogleIdOption) o;
            else if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(o.getType()))
                option = GetGoogleIdOption.createFrom(o.getRequestData());
            if (option != null) break;
        }
        LocalGoogleAccount account = LocalGoogleAccount.of(context);
        if (option == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("only Sign in with Google is offered here")));
            return;
        }
        if (option.getFilterByAuthorizedAccounts() && !account.isSignedIn()) {
            executor.execute(() -> callback.onError(new NoCredentialException("no account has signed in to this app yet")));
            return;
        }
        String idToken = account.signIn(option.getServerClientId(), option.getNonce());
        GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
                .setId(account.email())
                .setIdToken(idToken)
                .setDisplayName(account.displayName())
                .build();
        GetCredentialResponse response = new GetCredentialResponse(
                new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, google.getData()));
        executor.execute(() -> callback.onResult(response));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) return;
        LocalGoogleAccount.of(context).signOut();
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("saving credentials is not offered here")));
    }
}
