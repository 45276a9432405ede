/* Stand-in for Glide (its published build needs libraries not served here): loads drawable ids
 * and Firebase Storage references into ImageViews. */
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    public static RequestManager with(Context context) {
        // Ignores the context; Glide uses it to tie the returned manager's requests to a
        // lifecycle.
        return new RequestManager();
    }
}
