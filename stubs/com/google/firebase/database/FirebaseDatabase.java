/* Stand-in for Firebase Realtime Database (not served here): one in-memory tree per process.
 * A node is a TreeMap of child keys (in Firebase key order) to Strings, Longs or further nodes;
 * writes copy the nodes along their path, so a value handed out never changes afterwards.
 * Listener callbacks are posted to the main looper. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    // Keys that read as 32-bit integers come first, in numeric order; the others follow as strings.
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asIndex(a);
        Long y = asIndex(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    private static FirebaseDatabase instance;
    private Object root;
    private final List<Registration> listeners = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** Test hook: forgets the whole tree and every listener, so the next getInstance() starts empty. */
    public static synchronized void resetForTests() {
        if (instance != null) {
            synchronized (instance) {
                instance.listeners.clear();
            }
        }
        instance = null;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, new ArrayList<>()).child(path);
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    void write(List<String> path, Object value) {
        List<Registration> registered;
        synchronized (this) {
            root = put(root, path, 0, value);
            registered = new ArrayList<>(listeners);
        }
        for (Registration r : registered) {
            post(r);
        }
    }

    void listen(List<String> path, ValueEventListener listener, boolean once) {
        Registration r = new Registration(path, listener, once);
        if (!once) {
            synchronized (this) {
                listeners.add(r);
            }
        }
        post(r);
    }

    synchronized void unlisten(List<String> path, ValueEventListener listener) {
        listeners.removeIf(r -> r.listener == listener && r.path.equals(path));
    }

    void transact(List<String> path, Transaction.Handler handler) {
        // This retries without limit; Firebase gives up after 25 conflicting attempts and reports
        // an error to onComplete.
        while (true) {
            Object before = read(path);
            Transaction.Result result = handler.doTransaction(new MutableData(before));
            synchronized (this) {
                if (!Objects.equals(read(path), before)) {
                    continue;
                }
                if (result.success) {
                    write(path, result.value);
                }
            }
            String key = path.isEmpty() ? null : path.get(path.size() - 1);
            DataSnapshot snapshot = new DataSnapshot(key, read(path));
            new Handler(Looper.getMainLooper()).post(() -> handler.onComplete(null, result.success, snapshot));
            return;
        }
    }

    private void post(final Registration r) {
        new Handler(Looper.getMainLooper()).post(() -> deliver(r));
    }

    // A listener hears the value at its path the first time, then only when that value changed.
    private void deliver(Registration r) {
        Object value;
        synchronized (this) {
            if (!r.once && !listeners.contains(r)) {
                return;
            }
            value = read(r.path);
            if (r.fired && Objects.equals(value, r.last)) {
                return;
            }
            r.fired = true;
            r.last = value;
        }
        String key = r.path.isEmpty() ? null : r.path.get(r.path.size() - 1);
        r.listener.onDataChange(new DataSnapshot(key, value));
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        String key = path.get(i);
        Object child = put(copy.get(key), path, i + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Long asIndex(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? value : null;
    }

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean once;
        boolean fired;
        Object last;

        Registration(List<String> path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }
}
