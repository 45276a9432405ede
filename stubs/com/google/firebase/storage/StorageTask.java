/* Stand-in for Firebase Storage (not served here): a transfer that can be watched and cancelled.
 * It runs on the main looper after the caller has chained its listeners: the progress listeners
 * hear the whole size, then the transfer is done unless it was cancelled meanwhile, in which case
 * the task fails. */
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class StorageTask<ResultT> extends Task<ResultT> {
    private final List<OnProgressListener<? super ResultT>> progressListeners = new ArrayList<>();
    private boolean canceled;

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        super.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        super.addOnFailureListener(listener);
        return this;
    }

    public synchronized StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        return this;
    }

    public synchronized boolean cancel() {
        if (isComplete()) {
            return false;
        }
        canceled = true;
        return true;
    }

    void start(final ResultT snapshot, final Callable<Void> transfer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<OnProgressListener<? super ResultT>> listeners;
            synchronized (this) {
                listeners = new ArrayList<>(progressListeners);
            }
            for (OnProgressListener<? super ResultT> listener : listeners) {
                listener.onProgress(snapshot);
            }
            synchronized (this) {
                if (canceled) {
                    // This is a plain FirebaseException; Firebase fails a cancelled task with a
                    // StorageException whose code is ERROR_CANCELED.
                    setException(new FirebaseException("The operation was cancelled."));
                    return;
                }
            }
            try {
                // The transfer runs on the main thread; Firebase transfers on its own background
                // executors.
                transfer.call();
                setResult(snapshot);
            } catch (Exception e) {
                setException(e);
            }
        });
    }
}
