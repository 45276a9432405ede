/* Stand-in for Google Play services Tasks (not served here): called with the exception of a task that failed. */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
