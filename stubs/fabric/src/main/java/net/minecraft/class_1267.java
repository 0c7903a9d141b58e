// Stand-in for Minecraft's Difficulty (class_1267).
package net.minecraft;

import java.util.Locale;

public enum class_1267 {
    PEACEFUL, EASY, NORMAL, HARD;

    /** getName: lower case */
    public String method_5460() { return name().toLowerCase(Locale.ROOT); }
}
