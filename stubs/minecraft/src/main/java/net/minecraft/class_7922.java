// Stand-in for Minecraft's DefaultedRegistry (class_7922): ids to entries, answering unknown ones with the default.
package net.minecraft;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_7922<T> {
    public final class_2960 defaultId;
    private final Map<class_2960, T> entries = new ConcurrentHashMap<>();

    public class_7922(class_2960 defaultId, T defaultEntry) {
        this.defaultId = defaultId;
        entries.put(defaultId, defaultEntry);
    }

    /** Registers an entry (what Registry.register does in the game). */
    public T add(class_2960 id, T entry) { entries.put(id, entry); return entry; }

    public class_2960 method_10221(T entry) {
        for (Map.Entry<class_2960, T> e : entries.entrySet()) if (e.getValue() == entry) return e.getKey();
        return defaultId;
    }

    public Set<class_2960> method_10235() { return Collections.unmodifiableSet(entries.keySet()); }

    public T method_63535(class_2960 id) { return entries.getOrDefault(id, entries.get(defaultId)); }
}
