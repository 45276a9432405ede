/* Stand-in for Firebase Authentication (not served here): a signed-in user. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    FirebaseUser() {
    }

    // The profile lives in this process only, so there is nothing newer to fetch.
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }
}
