/*
 * Part of the small working replacement of the Google sign-in services (Play services' account and
 * authorization, which this machine does not have): the ONE Google account of this device. Its
 * e-mail comes from the setting (system property) signin.email; it signs in, gets an id token
 * (a JWT, unsigned: nobody here can check a Google signature) and an access token, and signs out.
 * The state is kept in the app's private preferences file "gms.local_account".
 * Used by androidx.credentials.playservices.CredentialProviderPlayServicesImpl and Identity.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

public final class LocalGoogleAccount {
    public static final String DEFAULT_EMAIL = "diary.user@example.com";
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final SharedPreferences state;

    private LocalGoogleAccount(Context context) {
        state = context.getApplicationContext().getSharedPreferences("gms.local_account", Context.MODE_PRIVATE);
    }

    public static LocalGoogleAccount of(Context context) {
        return new LocalGoogleAccount(context);
    }

    public String email() {
        return System.getProperty("signin.email", DEFAULT_EMAIL);
    }

    public String displayName() {
        String email = email();
        return email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
    }

    /** True once the account signed in to this app and until it signs out. */
    public boolean isSignedIn() {
        return email().equals(state.getString("signed_in", null));
    }

    /** Signs the account in to this app and returns an id token for the given audience (the server client id). */
    public String signIn(String audience, String nonce) {
        state.edit().putString("signed_in", email()).apply();
        return idToken(audience, nonce);
    }

    /** Clears the signed-in state and drops the access token. */
    public void signOut() {
        state.edit().remove("signed_in").remove("access_token").remove("access_expiry").apply();
    }

    /** The account's current access token; a new one when there is none or it expired. */
    public String accessToken() {
        long now = System.currentTimeMillis() / 1000;
        String token = state.getString("access_token", null);
        if (token == null || state.getLong("access_expiry", 0) <= now) {
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            token = "ya29.local-" + base64(random);
            state.edit().putString("access_token", token).putLong("access_expiry", now + TOKEN_LIFETIME_SECONDS).apply();
        }
        return token;
    }

    private String subject() {
        String subject = state.getString("subject:" + email(), null);
        if (subject == null) {
            subject = UUID.randomUUID().toString().replace("-", "");
            state.edit().putString("subject:" + email(), subject).apply();
        }
        return subject;
    }

    private String idToken(String audience, String nonce) {
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject claims = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", audience)
                    .put("azp", audience)
                    .put("sub", subject())
                    .put("email", email())
                    .put("email_verified", true)
                    .put("name", displayName())
                    .put("iat", now)
                    .put("exp", now + TOKEN_LIFETIME_SECONDS);
            if (nonce != null) claims.put("nonce", nonce);
            return base64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + base64(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
