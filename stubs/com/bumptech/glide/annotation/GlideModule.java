/* Stand-in for Glide (its published build needs libraries not served here): marks the app's
 * Glide module. */
package com.bumptech.glide.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface GlideModule {
}
