/* Stand-in for Google Play services Tasks (not served here): called when a task succeeds or fails. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
