// Stand-in for Minecraft's ClientWorld (class_638): only a type here.
package net.minecraft;

public class class_638 extends class_1937 {
}
