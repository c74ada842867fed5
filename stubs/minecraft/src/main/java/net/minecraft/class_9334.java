// Stand-in for Minecraft's DataComponentTypes (class_9334): the food and tool components.
package net.minecraft;

public final class class_9334 {
    private class_9334() {}

    public static final class_9331<?> field_50075 = new class_9331<>();
    public static final class_9331<?> field_50077 = new class_9331<>();
}
