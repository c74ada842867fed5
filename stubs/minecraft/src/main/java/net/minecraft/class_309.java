// Stand-in for Minecraft's Keyboard (class_309): holds the clipboard and reports what is copied to it.
package net.minecraft;

public class class_309 {
    public String clipboard = "";

    public void method_1455(String text) {
        clipboard = text;
        class_310.sink.accept("[clipboard] " + text);
    }
}
