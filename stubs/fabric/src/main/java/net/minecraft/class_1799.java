// Stand-in for Minecraft's ItemStack (class_1799).
package net.minecraft;

public record class_1799(class_1792 item, int count) {
    public static final class_1799 EMPTY = new class_1799(null, 0);

    /** isEmpty */
    public boolean method_7960() { return item == null || count <= 0; }

    /** getItem */
    public class_1792 method_7909() { return item; }
}
