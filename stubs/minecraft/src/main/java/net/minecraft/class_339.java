// Stand-in for Minecraft's ClickableWidget (class_339): position, size, visible/active, hover and focus;
// a left click inside it goes to method_25348, and render records its box, then calls method_48579.
package net.minecraft;

/**
 * Rendering also records the widget's box in the draw context, which Minecraft's ClickableWidget
 * does not do.
 */
public abstract class class_339 implements class_364, class_4068, class_6379 {
    private int x;
    private int y;
    private final int width;
    private final int height;
    public boolean field_22764 = true;
    public boolean field_22763 = true;
    private boolean hovered;
    private boolean focused;
    private class_2561 message;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        context.widget(this, x, y, width, height);
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    protected abstract void method_47399(class_6382 builder);

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // No click sound is played, unlike Minecraft's ClickableWidget, which plays one before
        // calling method_25348.
        if (!field_22763 || !field_22764 || click.method_74245() != 0 || !method_25405(click.comp_4798(), click.comp_4799())) return false;
        method_25348(click, doubled);
        return true;
    }

    public void method_25348(class_11909 click, boolean doubled) {}

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean method_49606() { return hovered; }

    @Override
    public void method_25365(boolean focused) { this.focused = focused; }

    @Override
    public boolean method_25370() { return focused; }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }
    public void method_46421(int x) { this.x = x; }
    public void method_46419(int y) { this.y = y; }
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }
}
