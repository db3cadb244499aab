/*
 * Small working replacement of Firebase Authentication, which is not served here: the result of a
 * sign-in.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
