// Stand-in for Minecraft's Entity (class_1297): id, name, position and world.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    protected final UUID uuid;
    protected final String name;
    public class_3218 world;
    public class_2338 pos = new class_2338(0, 64, 0);

    public class_1297(class_3218 world, UUID uuid, String name) {
        this.world = world;
        this.uuid = uuid;
        this.name = name;
    }

    /** getUuid */
    public UUID method_5667() { return uuid; }

    /** getDisplayName */
    public class_2561 method_5476() { return class_2561.method_43470(name); }

    /** getBlockPos */
    public class_2338 method_24515() { return pos; }
}
