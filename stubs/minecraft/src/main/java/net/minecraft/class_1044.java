// Stand-in for Minecraft's AbstractTexture (class_1044): only a type here.
package net.minecraft;

public abstract class class_1044 {
}
