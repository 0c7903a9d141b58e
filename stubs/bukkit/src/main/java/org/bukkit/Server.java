// Stands in for Bukkit's org.bukkit.Server (the Paper server): players, the world, commands, plug-ins, scheduler.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A concrete class here, while Bukkit's Server is an interface; it adds registerCommand, which
 * plug-in loading uses to fill a command map keyed by lower-case name and alias.
 */
public class Server {
    private static final Logger LOG = LogManager.getLogger("Server");

    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final World world = new World(this, "world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) { print(message); }
        public String getName() { return "CONSOLE"; }
    };

    /** Prints one console line through log4j. */
    public void print(String line) { LOG.info(line); }

    /** One server tick (main thread): the world's clock advances, then due tasks run. */
    public void tick() {
        world.tick();
        scheduler.tick();
    }

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public boolean isPrimaryThread() { return scheduler.isMainThread(); }
    /**
     * Fixed here; a real server reads its player limit and MOTD from its configuration.
     */
    public int getMaxPlayers() { return 20; }
    public String getVersion() { return "1.20.4-standin (MC: 1.20.4)"; }
    public String getMotd() { return "A Minecraft Server"; }
    public List<World> getWorlds() { return List.of(world); }

    public Collection<Player> getOnlinePlayers() {
        // Returns a modifiable snapshot copy, while Bukkit returns a view.
        synchronized (players) { return new ArrayList<>(players.values()); }
    }

    public Player getPlayerExact(String name) {
        synchronized (players) { return players.get(name.toLowerCase()); }
    }

    public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public int broadcastMessage(String message) {
        Collection<Player> online = getOnlinePlayers();
        for (Player p : online) p.messages().add(message);
        print("[broadcast] " + message);
        return online.size();
    }

    /** A player logs in: PlayerJoinEvent, then its join message is broadcast. */
    public Player join(String name) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        Player p = new Player(this, name);
        synchronized (players) { players.put(name.toLowerCase(), p); }
        PlayerJoinEvent e = new PlayerJoinEvent(p, "§e" + name + " joined the game");
        pluginManager.callEvent(e);
        if (e.getJoinMessage() != null) broadcastMessage(e.getJoinMessage());
        return p;
    }

    /** A player leaves (quit or kick): PlayerQuitEvent, removal, then its quit message is broadcast. */
    public void quit(Player p) {
        PlayerQuitEvent e = new PlayerQuitEvent(p, "§e" + p.getName() + " left the game");
        pluginManager.callEvent(e);
        synchronized (players) { players.remove(p.getName().toLowerCase()); }
        if (e.getQuitMessage() != null) broadcastMessage(e.getQuitMessage());
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(), command);
        for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(), command);
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    /** Runs a command line (without '/') for the sender: plug-in commands and {@code say}. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        // Only say and plug-in commands exist here; vanilla commands such as time or gamemode get
        // the unknown-command reply.
        String[] parts = line.strip().split(" ");
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (label.equals("say")) {
            String who = sender instanceof ConsoleCommandSender ? "Server" : sender.getName();
            broadcastMessage("[" + who + "] " + String.join(" ", args));
            return true;
        }
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, args);
        } catch (Throwable t) {
            LOG.error("Unhandled exception executing '" + line + "' in " + command.getPlugin().getName(), t);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }
}
