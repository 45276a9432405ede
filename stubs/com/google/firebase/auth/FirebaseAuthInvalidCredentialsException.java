/* Stand-in for Firebase Authentication (not served here): a credential that does not sign in. */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Extends FirebaseException directly and has no error code, unlike Firebase's class, which extends
 * FirebaseAuthException and offers getErrorCode.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
