// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): a player's connection.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 extends class_8609 {
    private final MinecraftServer server;
    /** player */
    public final class_3222 field_14140;

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
    }

    /** disconnect: the kick */
    @Override
    public void method_52396(class_2561 reason) {
        if (field_14140.disconnected) return;
        // Sends no packet; it only logs and removes the player.
        server.print("[kick " + field_14140.method_7334().getName() + "] " + reason.getString(), true);
        server.method_3760().remove(field_14140);
    }
}
