// Stand-in for Minecraft's MouseInput (class_11910): a mouse button (0 = left) and modifiers.
package net.minecraft;

public record class_11910(int button, int modifiers) {
}
