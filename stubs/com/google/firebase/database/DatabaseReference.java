/* Stand-in for Firebase Realtime Database (not served here): a path in the in-memory tree. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static long pushCount;

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    // A new key of 8 time characters and 12 counter characters, so keys sort in the order they
    // were made.
    public DatabaseReference push() {
        char[] key = new char[20];
        synchronized (DatabaseReference.class) {
            long time = Math.max(System.currentTimeMillis(), lastPushTime);
            lastPushTime = time;
            // The last 12 characters come from a process-wide counter, where Firebase uses random
            // characters that it increments within one millisecond.
            long count = ++pushCount;
            for (int i = 7; i >= 0; i--, time /= 64) {
                key[i] = PUSH_CHARS.charAt((int) (time % 64));
            }
            for (int i = 19; i >= 8; i--, count /= 64) {
                key[i] = PUSH_CHARS.charAt((int) (count % 64));
            }
        }
        return child(new String(key));
    }

    // Integers are stored as Longs, as the database reads them back; null removes the node.
    public Task<Void> setValue(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            value = ((Number) value).longValue();
        }
        // The value is stored as given, without the POJO or nested-Map conversion Firebase does,
        // so Integers inside a Map stay Integers.
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, true);
    }

    // The listener hears nothing more at this path, not even a change already posted.
    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    // The handler works on the current value; its result is written only if the value is still
    // the one it read, else it runs again on the new value. onComplete follows on the main looper.
    public void runTransaction(Transaction.Handler handler) {
        database.transact(path, handler);
    }
}
