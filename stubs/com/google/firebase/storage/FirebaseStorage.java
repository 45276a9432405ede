/* Stand-in for Firebase Storage (not served here): one in-memory store of objects by path per
 * process. */
package com.google.firebase.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    private final Map<String, byte[]> objects = new TreeMap<>();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    synchronized void store(String path, byte[] bytes) {
        objects.put(path, bytes);
    }

    synchronized byte[] fetch(String path) {
        return objects.get(path);
    }

    synchronized byte[] remove(String path) {
        return objects.remove(path);
    }

    // The paths of the objects directly under folder, in name order.
    synchronized List<String> list(String folder) {
        String prefix = folder.isEmpty() ? "" : folder + "/";
        List<String> paths = new ArrayList<>();
        for (String path : objects.keySet()) {
            // Objects in subfolders are skipped and no prefixes are reported, unlike Firebase's
            // listAll, which returns subfolders as prefixes.
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                paths.add(path);
            }
        }
        return paths;
    }
}
