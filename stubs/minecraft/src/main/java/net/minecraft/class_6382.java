// Stand-in for Minecraft's NarrationMessageBuilder (class_6382): only a type here.
package net.minecraft;

public interface class_6382 {
}
