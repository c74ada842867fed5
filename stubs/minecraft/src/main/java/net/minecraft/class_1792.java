// Stand-in for Minecraft's Item (class_1792): a display name and the data components it carries.
package net.minecraft;

public class class_1792 {
    final class_2561 name;
    private final class_9323 components;

    public class_1792(String name, class_9331<?>... components) {
        this.name = class_2561.method_43470(name);
        this.components = new class_9323(components);
    }

    public class_9323 method_57347() { return components; }

    /** Stand-in for Item.TooltipContext (class_9635). */
    public interface class_9635 {
        static class_9635 method_59528(class_1937 world) { return new class_9635() {}; }
    }
}
