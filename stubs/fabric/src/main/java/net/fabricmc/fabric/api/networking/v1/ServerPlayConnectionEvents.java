// Stand-in for Fabric API's ServerPlayConnectionEvents.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * Fabric API also has INIT, fired before JOIN; this stub lacks it.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(ls -> (h, p, s) -> ls.forEach(l -> l.onPlayReady(h, p, s)));
    public static final Event<Disconnect> DISCONNECT =
            new Event<>(ls -> (h, s) -> ls.forEach(l -> l.onPlayDisconnect(h, s)));

    public interface Join {
        /** (ServerPlayNetworkHandler, PacketSender, MinecraftServer) */
        void onPlayReady(class_3244 handler, PacketSender sender, MinecraftServer server);
    }

    public interface Disconnect {
        void onPlayDisconnect(class_3244 handler, MinecraftServer server);
    }
}
