// Stand-in for Minecraft's DamageTracker (class_1283): holds the last death message.
package net.minecraft;

public class class_1283 {
    public class_2561 deathMessage = class_2561.method_43470("died");

    /** getDeathMessage */
    public class_2561 method_5548() { return deathMessage; }
}
