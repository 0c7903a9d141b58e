// Stands in for Bukkit's org.bukkit.entity.Player: an online player with its state and the messages it was told.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.PlayerInventory;

public class Player implements Entity, CommandSender {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private volatile String displayName;
    private volatile double health = 20, maxHealth = 20;
    private volatile int foodLevel = 20, level, ping;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile Location location;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.displayName = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = server.getWorlds().get(0).getSpawnLocation();
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    /**
     * This is always 0 here; Paper reports the player's measured latency.
     */
    public int getPing() { return ping; }
    public double getHealth() { return health; }
    /**
     * There is no range check here; Bukkit throws for health below 0 or above the maximum.
     */
    public void setHealth(double health) { this.health = health; }
    public double getMaxHealth() { return maxHealth; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public Location getLocation() { return location; }
    public boolean teleport(Location location) { this.location = location; return true; }
    public World getWorld() { return location.getWorld(); }
    public PlayerInventory getInventory() { return inventory; }
    public boolean isOnline() { return server.getPlayerExact(name) == this; }

    /** Everything this player was told (sendMessage, broadcasts, chat), oldest first. */
    public List<String> messages() { return messages; }

    public void sendMessage(String message) {
        messages.add(message);
        // Printed, but not a server log line (as on Paper): the "Player" logger does not reach the root logger's appenders.
        LogManager.getLogger("Player").info("[to " + name + "] " + message);
    }

    public void kickPlayer(String reason) {
        server.print("[kick " + name + "] " + reason);
        server.quit(this);
    }

    /** Runs a command line (without '/') as this player. */
    public boolean performCommand(String line) { return server.dispatchCommand(this, line); }

    /** Says a chat line: AsyncPlayerChatEvent (asynchronous off the main thread), then, unless cancelled, the line goes to everyone. */
    public void chat(String message) {
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(!server.isPrimaryThread(), this, message);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        String line = "<" + displayName + "> " + e.getMessage();
        for (Player p : server.getOnlinePlayers()) p.messages().add(line);
        server.print(line);
    }
}
