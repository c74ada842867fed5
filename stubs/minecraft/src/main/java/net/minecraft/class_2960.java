// Stand-in for Minecraft's Identifier (class_2960): namespace:path.
package net.minecraft;

public record class_2960(String namespace, String path) {
    /**
     * Unlike Minecraft, no character check is made here, while Minecraft rejects invalid
     * identifiers.
     */
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }

    public String method_12836() { return namespace; }
    public String method_12832() { return path; }

    @Override
    public String toString() { return namespace + ":" + path; }
}
