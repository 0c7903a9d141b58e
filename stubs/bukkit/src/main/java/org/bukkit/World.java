// Stands in for Bukkit's org.bukkit.World: one world whose clock advances with the server ticks.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class World {
    private final Server server;
    private final String name;
    private volatile long fullTime;
    private volatile boolean storm, thundering;
    private volatile Difficulty difficulty = Difficulty.EASY;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    void tick() { fullTime++; }

    public String getName() { return name; }
    public long getTime() { return fullTime % 24000; }
    public void setTime(long time) { fullTime = fullTime - getTime() + time; }
    public long getFullTime() { return fullTime; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    /**
     * Always 0, 64, 0 here; a real world returns its stored spawn point.
     */
    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }

    /** The entities in this world: its players (the stand-in has no mobs). */
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }
}
