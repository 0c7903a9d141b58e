// Stand-in for Minecraft's MessageType (class_2556); class_7602 = MessageType.Parameters.
package net.minecraft;

public class class_2556 {
    public record class_7602(class_2561 name) {
    }
}
