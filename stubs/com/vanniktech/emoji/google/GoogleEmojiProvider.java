/* Stand-in for the vanniktech emoji library (not served here; its published jar is empty): the
   Unicode emoticons block, U+1F600 to U+1F64F, drawn by the system font. */
package com.vanniktech.emoji.google;

import com.vanniktech.emoji.EmojiProvider;

public class GoogleEmojiProvider implements EmojiProvider {

    @Override
    public String[] getEmojis() {
        // Only these 80 are offered; the library's provider offers every category as bundled
        // images.
        String[] emojis = new String[0x50];
        for (int i = 0; i < emojis.length; i++) {
            emojis[i] = new String(Character.toChars(0x1F600 + i));
        }
        return emojis;
    }
}
