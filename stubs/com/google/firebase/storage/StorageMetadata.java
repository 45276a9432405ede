/* Stand-in for Firebase Storage (not served here): the metadata given with an upload. */
package com.google.firebase.storage;

public class StorageMetadata {
    private StorageMetadata() {
    }

    public static class Builder {
        // The in-memory store keeps the bytes alone, so the content type is not kept.
        public Builder setContentType(String contentType) {
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata();
        }
    }
}
