// Stand-in for Minecraft's ComponentMap (class_9323): which data components an item has.
package net.minecraft;

import java.util.Set;

public final class class_9323 {
    private final Set<class_9331<?>> types;

    class_9323(class_9331<?>... types) { this.types = Set.of(types); }

    public boolean method_57832(class_9331<?> type) { return types.contains(type); }
}
