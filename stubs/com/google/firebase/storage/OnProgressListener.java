/* Stand-in for Firebase Storage (not served here): hears how far a transfer got. */
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
