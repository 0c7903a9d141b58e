// Stand-in for Minecraft's Text (class_2561): a chat component; here plain text only.
package net.minecraft;

public interface class_2561 {
    String getString();

    /** literal */
    static class_5250 method_43470(String text) { return new class_5250(text); }
}
