/* Stand-in for Firebase Storage (not served here): writes an object of the in-memory store into a
 * local file, creating its missing parent folders; fails when there is no such object. */
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.FileOutputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(final byte[] bytes, final File destination) {
        if (bytes == null) {
            // This is a plain FirebaseException, where Firebase gives a StorageException with code
            // ERROR_OBJECT_NOT_FOUND.
            setException(new FirebaseException("Object does not exist at location."));
            return;
        }
        start(new TaskSnapshot(), () -> {
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(destination)) {
                out.write(bytes);
            }
            return null;
        });
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
