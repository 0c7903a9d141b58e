// Stand-in for Minecraft's ServerCommonNetworkHandler (class_8609).
package net.minecraft;

public abstract class class_8609 {
    /** disconnect */
    public abstract void method_52396(class_2561 reason);
}
