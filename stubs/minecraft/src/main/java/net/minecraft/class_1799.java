// Stand-in for Minecraft's ItemStack (class_1799): an item with its lore lines; the tooltip is name + lore.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1799 {
    private final class_1792 item;
    public final List<class_2561> lore = new ArrayList<>();

    public class_1799(class_1792 item) { this.item = item; }

    public boolean method_7960() {
        return item == class_7923.field_41178.method_63535(class_7923.field_41178.defaultId);
    }

    public class_2561 method_7964() { return item.name; }

    public List<class_2561> method_7950(class_1792.class_9635 context, class_1657 player, class_1836 type) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(method_7964());
        lines.addAll(lore);
        return lines;
    }
}
