/* Stand-in for the vanniktech emoji library (not served here; its published jar is empty): keeps
   the installed provider for EmojiPopup. */
package com.vanniktech.emoji;

public final class EmojiManager {
    private static EmojiProvider provider;

    private EmojiManager() {
    }

    public static void install(EmojiProvider emojiProvider) {
        provider = emojiProvider;
    }

    static EmojiProvider provider() {
        if (provider == null) {
            throw new IllegalStateException("Please install EmojiManager through EmojiManager.install() first");
        }
        return provider;
    }
}
