// Stand-in for Minecraft's CommandRegistryAccess (class_7157); nothing here reads it.
package net.minecraft;

public interface class_7157 {
}
