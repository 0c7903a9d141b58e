// Stand-in for Minecraft's ServerPlayerInteractionManager (class_3225): the game mode.
package net.minecraft;

public class class_3225 {
    public volatile class_1934 gameMode = class_1934.field_9215;

    /** getGameMode */
    public class_1934 method_14257() { return gameMode; }
}
