// Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;

    /** player is null for the console */
    public class_2168(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
    }

    /** getPlayer: null for the console */
    public class_3222 method_44023() { return player; }

    /** sendMessage: to the player, or to the console log */
    public void method_45068(class_2561 text) {
        if (player != null) player.method_64398(text);
        else server.print(text.getString(), true);
    }

    public MinecraftServer server() { return server; }

    public String name() { return player != null ? player.method_7334().getName() : "Server"; }
}
