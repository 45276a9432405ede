/* Stand-in for the vanniktech emoji library (not served here; its published jar is empty): what
   a provider gives, the emoji the popup offers. */
package com.vanniktech.emoji;

public interface EmojiProvider {
    String[] getEmojis();
}
