// Stand-in for Minecraft's PlayerManager (class_3324): the online players.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public class_3324(MinecraftServer server) { this.server = server; }

    /** getPlayerList */
    public List<class_3222> method_14571() { return List.copyOf(players); }

    /** broadcast: a system message to every player, logged */
    public void method_43514(class_2561 text, boolean overlay) {
        server.print("[broadcast] " + text.getString(), true);
        for (class_3222 p : players) p.messages.add(text.getString());
    }

    /** getPlayer */
    public class_3222 method_14602(UUID uuid) {
        for (class_3222 p : players) if (p.method_5667().equals(uuid)) return p;
        return null;
    }

    /** The player joins: listed, in the world, announced, JOIN fired. */
    public void connect(class_3222 p) {
        players.add(p);
        p.world.entities.add(p);
        method_43514(class_2561.method_43470(p.method_7334().getName() + " joined the game"), false);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.field_13987, new PacketSender() {}, server);
    }

    /** The player leaves: DISCONNECT fired, then removed and announced. */
    public void remove(class_3222 p) {
        if (p.disconnected) return;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.field_13987, server);
        p.disconnected = true;
        players.remove(p);
        p.world.entities.remove(p);
        method_43514(class_2561.method_43470(p.method_7334().getName() + " left the game"), false);
    }
}
