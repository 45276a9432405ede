/* Stand-in for Firebase Storage (not served here): a path in the in-memory object store. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder childPath = new StringBuilder(path);
        for (String name : pathString.split("/")) {
            if (!name.isEmpty()) {
                childPath.append(childPath.length() == 0 ? "" : "/").append(name);
            }
        }
        return new StorageReference(childPath.toString());
    }

    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        return new UploadTask(path, bytes.clone());
    }

    public UploadTask putFile(Uri uri) {
        // The file is read whole on the calling thread before the task starts; Firebase reads and
        // uploads it in the background in chunks.
        try (InputStream in = FirebaseApp.getInstance().getApplicationContext().getContentResolver().openInputStream(uri)) {
            return new UploadTask(path, in.readAllBytes());
        } catch (Exception e) {
            return new UploadTask(e);
        }
    }

    // The stream is read to its end and closed.
    public UploadTask putStream(InputStream stream) {
        try (InputStream in = stream) {
            return new UploadTask(path, in.readAllBytes());
        } catch (Exception e) {
            return new UploadTask(e);
        }
    }

    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(FirebaseStorage.getInstance().fetch(path), destination);
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes = FirebaseStorage.getInstance().fetch(path);
        if (bytes == null) {
            return Tasks.forException(new FirebaseException("Object does not exist at location."));
        }
        if (bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new IndexOutOfBoundsException("The maximum allowed buffer size was exceeded."));
        }
        return Tasks.forResult(bytes.clone());
    }

    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        for (String itemPath : FirebaseStorage.getInstance().list(path)) {
            items.add(new StorageReference(itemPath));
        }
        return Tasks.forResult(new ListResult(items));
    }

    public Task<Void> delete() {
        if (FirebaseStorage.getInstance().remove(path) == null) {
            // This is a plain FirebaseException; Firebase fails with a StorageException whose code
            // is ERROR_OBJECT_NOT_FOUND.
            return Tasks.forException(new FirebaseException("Object does not exist at location."));
        }
        return Tasks.forResult(null);
    }
}
