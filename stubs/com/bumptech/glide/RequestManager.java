/* Stand-in for Glide (its published build needs libraries not served here): starts requests. */
package com.bumptech.glide;

public class RequestManager {
    RequestManager() {
    }

    // The model is a drawable resource id or a Firebase StorageReference.
    public RequestBuilder load(Object model) {
        return new RequestBuilder(model);
    }
}
