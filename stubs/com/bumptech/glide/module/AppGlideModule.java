/* Stand-in for Glide (its published build needs libraries not served here): the base of an app's
 * Glide configuration. */
package com.bumptech.glide.module;

/**
 * Empty here; Glide's class offers applyOptions and registerComponents hooks to override.
 */
public abstract class AppGlideModule {
}
