// Stand-in for Minecraft's ComponentType (class_9331): a kind of item data component.
package net.minecraft;

public final class class_9331<T> {
}
