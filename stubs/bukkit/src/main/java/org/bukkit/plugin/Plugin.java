// Stands in for Bukkit's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/**
 * Bukkit's Plugin declares many more methods.
 */
public interface Plugin {
    String getName();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
