// Stand-in for Minecraft's SoundInstance (class_1113): only a type here.
package net.minecraft;

public interface class_1113 {
}
