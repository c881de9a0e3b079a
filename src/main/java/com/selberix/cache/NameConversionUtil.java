package com.selberix.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns Java names into server names, which allow neither '$' nor '_': each such character is
 * replaced by its replacement string, empty (the character is dropped) unless set.
 */
public class NameConversionUtil {

    /**
     * Maps a Character to its replacement String; only '$' and '_' are preset.
     */
    private final Map mReplacements = new HashMap();

    public NameConversionUtil() {
        mReplacements.put(Character.valueOf('$'), "");
        mReplacements.put(Character.valueOf('_'), "");
    }

    /** A null replacement restores the default, the empty string. */
    public void setDefaultReplacement(char c, String replacement) {
        mReplacements.put(Character.valueOf(c), replacement == null ? "" : replacement);
    }

    public String replaceDollars(String s) {
        return replace(s, '$', (String) mReplacements.get(Character.valueOf('$')));
    }

    public String replaceUnderscores(String s) {
        return replace(s, '_', (String) mReplacements.get(Character.valueOf('_')));
    }

    /** Replaces every c in text; a null replacement uses the one set for c. */
    public String replace(String text, char c, String replacement) {
        // Null text, or text without c, is returned as the same instance.
        if (text == null || text.indexOf(c) < 0)
            return text;
        // A character never set has no entry, so it is dropped: replace("a#b", '#', null) gives
        // "ab".
        if (replacement == null)
            replacement = (String) mReplacements.get(Character.valueOf(c));
        // Sized to the text, the upper bound when characters are only dropped.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == c) {
                if (replacement != null)
                    sb.append(replacement);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
