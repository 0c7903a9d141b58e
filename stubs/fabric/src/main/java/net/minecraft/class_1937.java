// Stand-in for Minecraft's World (class_1937): time of day, weather, difficulty, key.
package net.minecraft;

public class class_1937 {
    private final class_5321<class_1937> key;
    public volatile long timeOfDay;
    public volatile boolean raining, thundering;
    public volatile class_1267 difficulty = class_1267.NORMAL;

    public class_1937(class_2960 id) { this.key = new class_5321<>(id); }

    /** getTimeOfDay */
    public long method_8532() { return timeOfDay; }

    /** isThundering */
    public boolean method_8546() { return thundering; }

    /** isRaining */
    public boolean method_8419() { return raining; }

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() { return key; }

    /** getDifficulty */
    public class_1267 method_8407() { return difficulty; }
}
