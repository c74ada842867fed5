// Stand-in for Minecraft's NativeImageBackedTexture (class_1043): a texture holding a decoded image.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    private final Supplier<String> name;
    private final class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) { this.name = name; this.image = image; }
}
