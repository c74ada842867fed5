// Stand-in for Minecraft's ClientPlayerEntity (class_746): the local player and its network handler.
package net.minecraft;

public class class_746 extends class_1657 {
    public final class_634 field_3944;

    public class_746(class_634 networkHandler) { this.field_3944 = networkHandler; }

    /** sendMessage: as in the game, a message shown to the own player takes the game-message path (ALLOW_GAME, GAME). */
    @Override
    public void method_7353(class_2561 message, boolean overlay) { field_3944.receiveGameMessage(message, overlay); }
}
