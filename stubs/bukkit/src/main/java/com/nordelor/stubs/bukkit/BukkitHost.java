// Stands in for the Paper server's launcher: loads plug-ins from plugins/, ticks 20 times a second, reads console lines.
package com.nordelor.stubs.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Where a real server gets its players from network clients, this launcher fakes them through
 * console words: join, quit, chat, as, die and advance call the same Server methods and fire the
 * same events a connected client would, and any other line becomes a console command. Plug-ins
 * come from jars in plugins/ or from the class path. They are loaded in file-listing order, with
 * no sorting by dependencies, and are enabled only once the tick thread is running.
 */
public final class BukkitHost {
    private final Server server = new Server();
    private final Path workDir;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final AbstractAppender capture = new AbstractAppender("BukkitHostCapture", null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) { lines.add(event.getMessage().getFormattedMessage()); }
    };
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;

    private BukkitHost(Path workDir) {
        this.workDir = workDir.toAbsolutePath();
        Bukkit.setServer(server);
        capture.start();
        root().addAppender(capture);
    }

    /** Loads every jar in workDir/plugins, enables the plug-ins and starts ticking. */
    public static BukkitHost start(Path workDir) throws Exception {
        BukkitHost host = new BukkitHost(workDir);
        File[] jars = host.workDir.resolve("plugins").toFile().listFiles((d, n) -> n.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader cl = new URLClassLoader(new URL[] {jar.toURI().toURL()}, BukkitHost.class.getClassLoader());
            try (InputStream in = cl.findResource("plugin.yml").openStream()) {
                host.load(new Yaml().load(in), cl);
            }
        }
        return host.begin();
    }

    /** Loads one plug-in from the class path (its main class and its plugin.yml resource), enables it and starts ticking. */
    public static BukkitHost start(Path workDir, Class<? extends JavaPlugin> main, String pluginYmlResource) throws Exception {
        BukkitHost host = new BukkitHost(workDir);
        try (InputStream in = main.getClassLoader().getResourceAsStream(pluginYmlResource)) {
            Map<String, Object> yml = new Yaml().load(in);
            yml.put("main", main.getName());
            host.load(yml, main.getClassLoader());
        }
        return host.begin();
    }

    @SuppressWarnings("unchecked")
    private void load(Map<String, Object> yml, ClassLoader cl) throws Exception {
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) cl.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, name, workDir.resolve("plugins").resolve(name).toFile());
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) yml.get("commands");
        if (commands != null) commands.forEach((cmd, spec) -> {
            Map<String, Object> s = spec == null ? Map.of() : spec;
            Object aliases = s.getOrDefault("aliases", List.of());
            server.registerCommand(new PluginCommand(cmd, String.valueOf(s.getOrDefault("description", "")),
                    String.valueOf(s.getOrDefault("usage", "/" + cmd)),
                    aliases instanceof List<?> l ? (List<String>) l : List.of(aliases.toString()), plugin));
        });
        server.getPluginManager().addPlugin(plugin);
    }

    private BukkitHost begin() {
        mainThread.start();
        onMain(() -> {
            for (Plugin p : server.getPluginManager().getPlugins()) server.getPluginManager().enablePlugin(p);
            server.print("Done! For help, type \"help\"");
        });
        return this;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            server.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); } catch (InterruptedException e) { return; }
            }
        }
    }

    /** Runs the task on the main thread and waits for it; its exception is rethrown. */
    private void onMain(Runnable task) {
        if (server.isPrimaryThread()) { task.run(); return; }
        if (!running) throw new IllegalStateException("server stopped");
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.getScheduler().runTask(null, () -> {
            try { task.run(); done.complete(null); } catch (Throwable t) { done.completeExceptionally(t); }
        });
        done.join();
    }

    /**
     * Runs one console line on the main thread and waits for it: join, quit, chat (fired off the main thread, as Paper
     * does), as, die, advance, stop, or else a console command.
     */
    public void console(String line) {
        String[] w = line.strip().split(" ", 3);
        try {
            switch (w[0]) {
                case "chat" -> player(w[1]).chat(w[2]);
                case "stop" -> stop();
                default -> onMain(() -> run(w, line));
            }
        } catch (RuntimeException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            server.print("Bad console line '" + line + "': " + cause);
        }
    }

    private void run(String[] w, String line) {
        switch (w[0]) {
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(player(w[1]));
            case "as" -> player(w[1]).performCommand(w[2].startsWith("/") ? w[2].substring(1) : w[2]);
            case "die" -> {
                Player p = player(w[1]);
                // Unlike a real death, nothing touches health, drops or respawn here; only the
                // event fires and its message is broadcast.
                PlayerDeathEvent e = new PlayerDeathEvent(p, w.length > 2 ? w[2] : p.getName() + " died");
                server.getPluginManager().callEvent(e);
                if (e.getDeathMessage() != null) server.broadcastMessage(e.getDeathMessage());
            }
            case "advance" -> {
                Player p = player(w[1]);
                String[] a = w[2].split(" ", 2);
                String[] key = a[0].contains(":") ? a[0].split(":", 2) : new String[] {"minecraft", a[0]};
                String[] text = a.length > 1 ? a[1].split("\\|", 2) : null;
                AdvancementDisplay display = text == null ? null : new AdvancementDisplay(text[0], text.length > 1 ? text[1] : "");
                server.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(p,
                        new Advancement(new NamespacedKey(key[0], key[1]), display)));
                // The message goes out whenever a display is given, while the game also checks the
                // advancement's announce-to-chat flag and the announceAdvancements rule.
                if (display != null) server.broadcastMessage(p.getName() + " has made the advancement [" + display.getTitle() + "]");
            }
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    /** The online player with that name; throws when there is none. */
    public Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player online named " + name);
        return p;
    }

    public Server server() { return server; }

    /** Every line logged through log4j since this host started (message text only). */
    public List<String> lines() { return lines; }

    /** Disables the plug-ins (onDisable, on the main thread), then stops ticking. */
    public void stop() {
        if (!running) return;
        onMain(() -> {
            server.print("Stopping server");
            List<Plugin> plugins = new ArrayList<>(server.getPluginManager().getPlugins());
            Collections.reverse(plugins);
            for (Plugin p : plugins) server.getPluginManager().disablePlugin(p);
        });
        running = false;
        try { mainThread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        server.getScheduler().shutdown();
        root().removeAppender(capture);
    }

    private static org.apache.logging.log4j.core.Logger root() {
        return (org.apache.logging.log4j.core.Logger) LogManager.getRootLogger();
    }

    /** Runs a server in the working folder: plug-ins from plugins/, console lines from stdin. */
    public static void main(String[] args) throws Exception {
        BukkitHost host = start(Path.of(""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; host.running && (line = in.readLine()) != null; ) {
            if (!line.isBlank()) host.console(line);
        }
        host.stop();
        System.exit(0);
    }
}
