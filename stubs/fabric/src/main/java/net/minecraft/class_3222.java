// Stand-in for Minecraft's ServerPlayerEntity (class_3222): a connected player.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    /** networkHandler */
    public final class_3244 field_13987;
    /** interactionManager */
    public final class_3225 field_13974 = new class_3225();
    /** Set by the host: the player's advancement tracker (possibly mixin-patched). */
    public class_2985 advancementTracker;
    /** Everything this player was told, in order. */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    volatile boolean disconnected;

    public class_3222(MinecraftServer server, class_3218 world, String name) {
        super(world, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name)
                .getBytes(StandardCharsets.UTF_8)), name));
        this.server = server;
        this.field_13987 = new class_3244(server, this);
    }

    /** sendMessage */
    public void method_64398(class_2561 text) {
        messages.add(text.getString());
        server.print("[to " + name + "] " + text.getString(), false);
    }

    /** isDisconnected */
    public boolean method_14239() { return disconnected; }

    public MinecraftServer server() { return server; }

    /** getServerWorld */
    public class_3218 method_51469() { return world; }
}
