// Stand-in for Minecraft's Registries (class_7923): the item registry, holding air until items are added.
package net.minecraft;

public final class class_7923 {
    private class_7923() {}

    public static final class_7922<class_1792> field_41178 =
            new class_7922<>(class_2960.method_60655("minecraft", "air"), new class_1792("Air"));
}
