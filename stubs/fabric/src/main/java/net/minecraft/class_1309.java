// Stand-in for Minecraft's LivingEntity (class_1309): health, hands, damage tracker.
package net.minecraft;

import java.util.UUID;

public class class_1309 extends class_1297 {
    public float health = 20f;
    /**
     * Max health is a plain field; Minecraft reads it from the entity's attributes.
     */
    public float maxHealth = 20f;
    public class_1799 mainHand = class_1799.EMPTY;
    public class_1799 offHand = class_1799.EMPTY;
    public final class_1283 damageTracker = new class_1283();

    public class_1309(class_3218 world, UUID uuid, String name) { super(world, uuid, name); }

    /** getHealth */
    public float method_6032() { return health; }

    /** getMaxHealth */
    public float method_6063() { return maxHealth; }

    /** getMainHandStack */
    public class_1799 method_6047() { return mainHand; }

    /** getOffHandStack */
    public class_1799 method_6079() { return offHand; }

    /** getDamageTracker */
    public class_1283 method_6066() { return damageTracker; }
}
