// Stand-in for Minecraft's TextRenderer (class_327): measures text with a fixed 6 px advance per character
// (CJK too); § formatting codes take no width, as in Minecraft.
package net.minecraft;

public class class_327 {
    private static final int ADVANCE = 6;

    public int method_1727(String text) {
        if (text == null) return 0;
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') i++;
            else if (!Character.isLowSurrogate(c)) n++;
        }
        return n * ADVANCE;
    }
}
