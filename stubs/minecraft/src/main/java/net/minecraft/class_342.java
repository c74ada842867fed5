// Stand-in for Minecraft's TextFieldWidget (class_342): text, max length (32 by default), placeholder, changed
// listener, typing, Backspace/Delete, cursor keys; it takes keys only while visible and focused.
// Render records the text (or the placeholder when empty).
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private class_2561 placeholder;
    private Consumer<String> changedListener;
    private boolean editable = true;
    private boolean drawsBackground = true;
    private int editableColor = 0xFFE0E0E0;
    private boolean textShadow = true;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = this.text.length();
        changed();
    }

    public String method_1882() { return text; }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            changed();
        }
    }

    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }
    public void method_1863(Consumer<String> listener) { this.changedListener = listener; }
    public void method_1888(boolean editable) { this.editable = editable; }
    public void method_1858(boolean drawsBackground) { this.drawsBackground = drawsBackground; }
    public void method_1868(int color) { this.editableColor = color; }
    public void method_71503(boolean shadow) { this.textShadow = shadow; }
    public void method_1862(boolean visible) { this.field_22764 = visible; }
    public boolean method_1885() { return field_22764; }

    private void changed() {
        if (changedListener != null) changedListener.accept(text);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!field_22764 || !method_25370() || !editable || chr < 32 || chr == 127 || chr == '§') return false;
        if (text.length() < maxLength) {
            text = text.substring(0, cursor) + chr + text.substring(cursor);
            cursor++;
            changed();
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!field_22764 || !method_25370()) return false;
        // Only Backspace, Delete, Left, Right, Home and End are handled here, and modifiers are
        // ignored; the game's field also selects with Shift, deletes whole words with Ctrl and
        // supports select-all, copy, cut and paste.
        switch (input.comp_4795()) {
            case 259 -> { if (editable && cursor > 0) { text = text.substring(0, cursor - 1) + text.substring(cursor); cursor--; changed(); } }
            case 261 -> { if (editable && cursor < text.length()) { text = text.substring(0, cursor) + text.substring(cursor + 1); changed(); } }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(text.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws only the text, or the placeholder when the text is empty, with no border,
        // background, cursor, selection or scrolling, unlike the game's text field.
        int x = drawsBackground ? method_46426() + 4 : method_46426();
        int y = drawsBackground ? method_46427() + (method_25364() - 8) / 2 : method_46427();
        if (!text.isEmpty()) context.method_51433(textRenderer, text, x, y, editable ? editableColor : 0xFF707070, textShadow);
        else if (placeholder != null) context.method_51433(textRenderer, placeholder.getString(), x, y, 0xFF707070, textShadow);
    }

    @Override
    protected void method_47399(class_6382 builder) {}
}
