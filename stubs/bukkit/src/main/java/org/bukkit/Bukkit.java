// Stands in for Bukkit's org.bukkit.Bukkit: the static facade over the running Server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Unlike Bukkit, whose setServer throws once a server is set, setServer here replaces it at any
 * time.
 */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /** Replaces the server (a test may start a fresh host in the same JVM). */
    public static void setServer(Server s) { server = s; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getMotd() { return server.getMotd(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
}
