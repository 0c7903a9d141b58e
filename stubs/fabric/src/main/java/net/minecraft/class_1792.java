// Stand-in for Minecraft's Item (class_1792); its id lives in Registries.ITEM.
package net.minecraft;

public class class_1792 {
}
