// Stand-in for Minecraft's World (class_1937): only a type here.
package net.minecraft;

public abstract class class_1937 {
}
