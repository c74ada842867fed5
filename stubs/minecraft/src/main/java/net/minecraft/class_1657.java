// Stand-in for Minecraft's PlayerEntity (class_1657): sendMessage shows a message to the player.
package net.minecraft;

public abstract class class_1657 {
    public void method_7353(class_2561 message, boolean overlay) {
        class_310.sink.accept((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }
}
