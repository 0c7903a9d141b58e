// Stand-in for Minecraft's PlayerEntity (class_1657): profile, hunger, experience level.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1309 {
    private final GameProfile profile;
    public final class_1702 hungerManager = new class_1702();
    /** experienceLevel */
    public int field_7520;

    /**
     * Takes no spawn position or yaw, unlike Minecraft's PlayerEntity constructor.
     */
    public class_1657(class_3218 world, GameProfile profile) {
        super(world, profile.getId(), profile.getName());
        this.profile = profile;
    }

    /** getGameProfile */
    public GameProfile method_7334() { return profile; }

    /** getHungerManager */
    public class_1702 method_7344() { return hungerManager; }
}
