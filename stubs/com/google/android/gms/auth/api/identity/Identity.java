/*
 * Small working replacement of play-services-auth's Identity entry point for Drive authorization,
 * which needs Google Play services' sign-in service; this machine has none. It authorizes the
 * device's one local account (LocalGoogleAccount) for the requested scopes at once (no consent
 * screen) and answers with that account's access token.
 *
 * Why a class with the library's name: the real Identity.getAuthorizationClient(...) returns the
 * library's internal client, whose authorize(...) binds to the Play services process and speaks its
 * private binder protocol; the library offers no hook to answer it in-process (no provider key, no
 * service to register). The availability check (GooglePlayServiceUtil) needs no replacement: the
 * library reads the device's package manager, so the Robolectric device gets Play services and the
 * Play Store "installed" (src/test/java/diary/GooglePlayDevice.java, used by the tests and
 * StartApp) plus the manifest's com.google.android.gms.version entry. Sign-in through
 * androidx.credentials goes to androidx.credentials.playservices.CredentialProviderPlayServicesImpl,
 * found through the manifest. Nothing else in the served libraries calls Identity; only
 * getAuthorizationClient(Context), the app's call, is kept.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public final class Identity {
    private Identity() {
    }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new LocalAuthorizationClient(context.getApplicationContext());
    }

    private static final class LocalAuthorizationClient implements AuthorizationClient {
        private final Context context;

        LocalAuthorizationClient(Context context) {
            this.context = context;
        }

        @Override
        public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
            List<String> granted = new ArrayList<>();
            for (Scope scope : request.getRequestedScopes()) granted.add(scope.getScopeUri());
            if (granted.isEmpty()) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "no scopes requested")));
            }
            LocalGoogleAccount account = LocalGoogleAccount.of(context);
            if (request.getAccount() != null && !account.email().equals(request.getAccount().name)) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED,
                        "no account " + request.getAccount().name + " on this device")));
            }
            String accessToken = account.accessToken();
            return Tasks.forResult(new AuthorizationResult(null, accessToken, null, granted, null, null));
        }

        /** authorize never asks for consent here, so no activity result carries an authorization. */
        @Override
        public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
            throw new ApiException(new Status(CommonStatusCodes.CANCELED, "no consent screen on this device"));
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public ApiKey getApiKey() {
            throw new UnsupportedOperationException("the local authorization client has no Google API key");
        }
    }
}
