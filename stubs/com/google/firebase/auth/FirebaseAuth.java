/*
 * Small working replacement of Firebase Authentication, which is not served here: anonymous
 * sign-in on this machine (a fresh random user id per sign-in, kept until the process ends).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private String currentUid;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public Task<AuthResult> signInAnonymously() {
        if (currentUid == null) currentUid = UUID.randomUUID().toString().replace("-", "");
        final String uid = currentUid;
        return Tasks.forResult(new AuthResult() {
            @Override
            public String toString() {
                return "anonymous:" + uid;
            }
        });
    }
}
