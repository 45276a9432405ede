/* Stand-in for Firebase (not served here): the base of the errors the Firebase services report. */
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
