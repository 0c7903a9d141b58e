// Stands in for Bukkit's org.bukkit.plugin.java.JavaPlugin: a plug-in's name, data folder, jar resources, logger and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin, CommandExecutor {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private volatile boolean enabled;

    /** Called by the host before onEnable (the real server does this through its plug-in class loader). */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        // Records go to a log4j logger named after the plug-in, without the "[name] " prefix that
        // Bukkit's plug-in logger adds.
        this.logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        if (logger.getHandlers().length == 0) logger.addHandler(new Log4jHandler());
    }

    public final String getName() { return name; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }
    public final Server getServer() { return server; }
    public final boolean isEnabled() { return enabled; }

    /** Calls onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    /** A file from the plug-in's own jar (or class path), or null. */
    public InputStream getResource(String filename) {
        ClassLoader cl = getClass().getClassLoader();
        URL url = cl instanceof URLClassLoader u ? u.findResource(filename) : cl.getResource(filename);
        if (url == null) return null;
        try {
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** This plug-in's command from plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    public void onEnable() {}
    public void onDisable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    /** Sends the plug-in logger's records to log4j under the plug-in's name, so they reach the console. */
    private static final class Log4jHandler extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord r) {
            int v = r.getLevel().intValue();
            org.apache.logging.log4j.Level level = v >= Level.SEVERE.intValue() ? org.apache.logging.log4j.Level.ERROR
                    : v >= Level.WARNING.intValue() ? org.apache.logging.log4j.Level.WARN
                    : v >= Level.INFO.intValue() ? org.apache.logging.log4j.Level.INFO : org.apache.logging.log4j.Level.DEBUG;
            LogManager.getLogger(r.getLoggerName()).log(level, formatter.formatMessage(r), r.getThrown());
        }

        @Override public void flush() {}
        @Override public void close() {}
    }
}
