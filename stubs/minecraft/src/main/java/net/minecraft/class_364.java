// Stand-in for Minecraft's Element (class_364): something that takes mouse/keyboard input and focus; all default to "not handled".
package net.minecraft;

public interface class_364 {
    default boolean method_25402(class_11909 click, boolean doubled) { return false; }
    default boolean method_25406(class_11909 click) { return false; }
    default boolean method_25403(class_11909 click, double offsetX, double offsetY) { return false; }
    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }
    default boolean method_25404(class_11908 input) { return false; }
    /** charTyped (1.21.9 passes a CharInput; here the character and modifiers). */
    default boolean method_25400(char chr, int modifiers) { return false; }
    default boolean method_25405(double mouseX, double mouseY) { return false; }
    default void method_25365(boolean focused) {}
    default boolean method_25370() { return false; }
}
