// Stand-in for Minecraft's Util (class_156) and Util.OperatingSystem (class_158): opening a URL is reported, not done.
package net.minecraft;

public final class class_156 {
    private class_156() {}

    private static final class_158 OS = new class_158();

    public static class_158 method_668() { return OS; }

    public static final class class_158 {
        public void method_670(String uri) { class_310.sink.accept("[open] " + uri); }
    }
}
