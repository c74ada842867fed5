// Stand-in for Minecraft's Screen (class_437): init at a size, children that get the input, focus,
// Escape closing through method_25419, tick, and render drawing each drawable child. Draws nothing itself.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) {
        field_22787 = class_310.method_1551();
        field_22793 = field_22787 == null ? null : field_22787.field_1772;
    }

    protected void method_25426() {}

    public void method_25423(int width, int height) {
        field_22787 = class_310.method_1551();
        field_22793 = field_22787.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    protected void method_41843() {
        method_37067();
        method_25426();
    }

    protected void method_37067() {
        children.clear();
        drawables.clear();
        method_25395(null);
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        children.add(child);
        drawables.add(child);
        return child;
    }

    public List<? extends class_364> method_25396() { return children; }

    public class_364 method_25399() { return focused; }

    public void method_25395(class_364 element) {
        if (element == focused) return;
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    protected void method_48265(class_364 element) { method_25395(element); }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 d : List.copyOf(drawables)) d.method_25394(context, mouseX, mouseY, delta);
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    /** The element under the point gets the click and the focus; a click on nothing clears the focus. */
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 c : List.copyOf(children)) {
            if (!c.method_25405(click.comp_4798(), click.comp_4799())) continue;
            if (!c.method_25402(click, doubled)) return false;
            if (children.contains(c)) method_25395(c);
            return true;
        }
        method_25395(null);
        return false;
    }

    public boolean method_25406(class_11909 click) { return focused != null && focused.method_25406(click); }

    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        return focused != null && focused.method_25403(click, offsetX, offsetY);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_364 c : List.copyOf(children))
            if (c.method_25405(mouseX, mouseY)) return c.method_25401(mouseX, mouseY, horizontal, vertical);
        return false;
    }

    public boolean method_25404(class_11908 input) {
        // Escape always closes the screen here; the game's screen first asks whether it should
        // close on Escape, and it also moves focus between children with Tab and the arrow keys,
        // which this stub does not.
        if (input.comp_4795() == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(input);
    }

    public boolean method_25400(char chr, int modifiers) { return focused != null && focused.method_25400(chr, modifiers); }

    public void method_25419() { field_22787.method_1507(null); }

    /** removed(): called when another screen replaces this one. */
    public void method_25432() {}

    public boolean method_25421() { return true; }

    public void method_25393() {}
}
