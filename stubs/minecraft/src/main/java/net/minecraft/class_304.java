// Stand-in for Minecraft's KeyBinding (class_304) and KeyBinding.Category (class_11900): counts presses of its key.
package net.minecraft;

public class class_304 {
    public final String id;
    public final int code;
    public final class_11900 category;
    /** Presses not yet taken by wasPressed; the host adds one per key press. */
    public int timesPressed;

    public class_304(String id, class_3675.class_307 type, int code, class_11900 category) {
        this.id = id;
        this.code = code;
        this.category = category;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public class_2561 method_16007() {
        if (code == -1) return class_2561.method_43470("Not Bound");
        return class_2561.method_43470(code > 32 && code < 97 ? String.valueOf((char) code) : "Key " + code);
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) { return new class_11900(id); }
    }
}
