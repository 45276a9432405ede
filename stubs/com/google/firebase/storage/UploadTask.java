/* Stand-in for Firebase Storage (not served here): puts bytes into the in-memory store. */
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(final String path, final byte[] bytes) {
        start(new TaskSnapshot(bytes.length), () -> {
            FirebaseStorage.getInstance().store(path, bytes);
            return null;
        });
    }

    // The data could not be read, so nothing is sent.
    UploadTask(Exception e) {
        setException(e);
    }

    public static class TaskSnapshot {
        private final long totalByteCount;

        TaskSnapshot(long totalByteCount) {
            this.totalByteCount = totalByteCount;
        }

        // Everything is sent in one step, so every report has the whole size transferred.
        public long getBytesTransferred() {
            return totalByteCount;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
