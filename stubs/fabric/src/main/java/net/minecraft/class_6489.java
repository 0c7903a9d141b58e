// Stand-in for Minecraft's GameVersion (class_6489).
package net.minecraft;

public interface class_6489 {
    /** getName */
    String method_48019();
}
