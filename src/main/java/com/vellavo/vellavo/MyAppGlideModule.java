package com.vellavo.vellavo;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. It changes no Glide default; storage references and drawables load as
 * they are.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
