package com.nordelor;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static access to the running server, logger and data directory.
 */
public class ServerContext {

    /**
     * Null until SERVER_STARTED. Every helper below dereferences it without a check, so none may
     * be called earlier.
     */
    private static MinecraftServer server;

    // thin logger with JUL-style method names
    public static final class FabricLogger {
        private static final Logger LOG = LogManager.getLogger("NordeLor");
        public void info(String msg)    { LOG.info(msg); }
        public void warning(String msg) { LOG.warn(msg); }
        public void severe(String msg)  { LOG.error(msg); }
    }

    private static final FabricLogger LOGGER = new FabricLogger();

    public static void setServer(MinecraftServer s) { server = s; }
    public static MinecraftServer get()             { return server; }
    public static FabricLogger getLogger()          { return LOGGER; }

    /**
     * Only valid after setServer. Otherwise this throws NullPointerException.
     */
    public static List<class_3222> getOnlinePlayers() {
        return server.method_3760().method_14571();
    }

    public static int getMaxPlayers() { return server.method_3802(); }

    /** Broadcast a system message to all players */
    public static void broadcastMessage(String text) {
        server.method_3760().method_43514(class_2561.method_43470(text), false);
    }

    /** Dispatch a server command as the server's own command source */
    public static void dispatchCommand(String command) {
        // Runs the command with the server's own command source.
        server.method_3734().method_44252(server.method_3739(), command);
    }

    /** Returns the mod's data directory */
    public static Path getDataDir() {
        // Resolved under the game directory rather than the working directory, giving
        // <gameDir>/config/nordelor.
        return FabricLoader.getInstance().getGameDir()
                .resolve("config/nordelor");
    }

    /**
     * Loaded through this class's class loader, so the path is relative to the jar root with no
     * leading slash. Returns null when absent.
     */
    public static InputStream getResource(String path) {
        return ServerContext.class.getClassLoader().getResourceAsStream(path);
    }
}
