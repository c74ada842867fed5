// Stand-in for Minecraft's SoundManager (class_1144): reports each sound played instead of playing it.
package net.minecraft;

public class class_1144 {
    public void method_4873(class_1113 sound) {
        class_310.sink.accept("[sound] " + sound);
    }
}
