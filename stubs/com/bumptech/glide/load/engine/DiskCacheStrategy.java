/* Stand-in for Glide (its published build needs libraries not served here): how results would be
 * cached on disk. */
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {
    public static final DiskCacheStrategy ALL = new DiskCacheStrategy();

    private DiskCacheStrategy() {
    }
}
