// Stand-in for the Fabric loader and the dedicated server's launcher: loads the mods (fabric.mod.json:
// server entrypoints and mixins configs), builds and starts the server, and turns console lines into
// player actions and commands.
package com.nordelor.stubs.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1282;
import net.minecraft.class_161;
import net.minecraft.class_185;
import net.minecraft.class_2168;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_2985;
import net.minecraft.class_3222;
import net.minecraft.class_7471;
import net.minecraft.class_8779;
import net.minecraft.server.MinecraftServer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FabricHost {
    private static final Logger LOG = LogManager.getLogger("FabricHost");
    private static final Set<String> PLAYER_LINES = Set.of("quit", "chat", "as", "die", "advance");
    public final MinecraftServer server;
    private final MixinApplier mixins;

    private FabricHost(MinecraftServer server, MixinApplier mixins) {
        this.server = server;
        this.mixins = mixins;
    }

    /** Runs in the working folder (the game dir), reading console lines from stdin. */
    public static void main(String[] args) throws Exception {
        FabricHost host = start(Path.of(""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (host.server.isRunning() && (line = in.readLine()) != null) {
            if (!line.isBlank()) host.console(line);
        }
        host.stop();
        System.exit(0);
    }

    /** Loads every jar in gameDir/mods and starts the server. */
    public static FabricHost start(Path gameDir) throws Exception {
        List<URL> jars = new ArrayList<>();
        Path mods = gameDir.resolve("mods");
        if (Files.isDirectory(mods)) {
            try (Stream<Path> s = Files.list(mods)) {
                // Only jars directly in the mods folder are read, while Fabric also loads jars
                // nested inside a mod.
                for (Path p : s.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) jars.add(p.toUri().toURL());
            }
        }
        return start(gameDir, new URLClassLoader(jars.toArray(URL[]::new), FabricHost.class.getClassLoader()));
    }

    /** Loads the mods whose fabric.mod.json modLoader finds, then builds and starts the server. */
    public static FabricHost start(Path gameDir, ClassLoader modLoader) throws Exception {
        Event.resetAll();
        FabricLoader.getInstance().setGameDir(gameDir);
        MixinApplier mixins = new MixinApplier();
        List<String> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(modLoader.getResources("fabric.mod.json"))) {
            JsonObject mod = read(url);
            // No dependency, version or duplicate-id checks are made, unlike Fabric.
            LOG.info("Loading mod {}", mod.has("id") ? mod.get("id").getAsString() : url);
            JsonObject ep = mod.getAsJsonObject("entrypoints");
            // Only server entrypoints run, while Fabric runs each mod's main entrypoints first;
            // Fabric also accepts method or field references, but loadClass here takes plain class
            // names only.
            if (ep != null && ep.has("server")) {
                for (JsonElement e : ep.getAsJsonArray("server")) entrypoints.add(value(e, "value"));
            }
            if (mod.has("mixins")) {
                // A mixin entry's environment is ignored, so client-only configs are applied too,
                // where Fabric skips them on a dedicated server.
                for (JsonElement e : mod.getAsJsonArray("mixins")) mixins.apply(modLoader, value(e, "config"));
            }
        }
        for (String cls : entrypoints) {
            ((DedicatedServerModInitializer) modLoader.loadClass(cls).getConstructor().newInstance()).onInitializeServer();
        }
        MinecraftServer server = new MinecraftServer(); // builds the command dispatcher
        CompletableFuture<Void> started = new CompletableFuture<>();
        server.start(() -> {
            try {
                ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            } catch (RuntimeException e) {
                LOG.error("SERVER_STARTED listener failed", e);
            }
            started.complete(null);
        });
        started.join();
        LOG.info("Done! The server is running");
        return new FabricHost(server, mixins);
    }

    static JsonObject read(URL url) throws IOException {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private static String value(JsonElement e, String key) {
        return e.isJsonObject() ? e.getAsJsonObject().get(key).getAsString() : e.getAsString();
    }

    /** The online player of that name, or null. */
    public class_3222 player(String name) {
        for (class_3222 p : server.method_3760().method_14571()) if (p.method_7334().getName().equals(name)) return p;
        return null;
    }

    /** Runs one console line on the server thread and waits for it. */
    public void console(String line) { server.runAndWait(() -> handle(line.trim())); }

    /** Fires SERVER_STOPPING and ends the server thread. */
    public void stop() { console("stop"); }

    private void handle(String line) {
        String[] a = line.split(" ", 3);
        String name = a.length > 1 ? a[1] : "";
        String rest = a.length > 2 ? a[2] : "";
        class_3222 p = player(name);
        if (p == null && PLAYER_LINES.contains(a[0])) {
            LOG.warn("No player named '{}' is online", name);
            return;
        }
        try {
            switch (a[0]) {
                case "join" -> join(name, p);
                case "quit" -> server.method_3760().remove(p);
                case "chat" -> {
                    ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(
                            new class_7471(text(rest)), p, new class_2556.class_7602(p.method_5476()));
                    server.method_3760().method_43514(text("<" + name + "> " + rest), false);
                }
                case "as" -> server.method_3734().method_44252(new class_2168(server, p), rest);
                case "die" -> die(p, rest);
                case "advance" -> advance(p, rest);
                case "stop" -> {
                    ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
                    // Only SERVER_STOPPING fires here; a Fabric server also fires SERVER_STOPPED
                    // once it has shut down.
                    server.halt();
                }
                default -> server.method_3734().method_44252(server.method_3739(), line);
            }
        } catch (Exception e) {
            LOG.error("Console line failed: " + line, e);
        }
    }

    private void join(String name, class_3222 online) throws Exception {
        if (name.isEmpty() || online != null) {
            LOG.warn("Cannot join '{}'", name);
            return;
        }
        class_3222 p = new class_3222(server, server.overworld(), name);
        p.advancementTracker = mixins.create(class_2985.class, p);
        server.method_3760().connect(p);
    }

    private void die(class_3222 p, String message) {
        p.damageTracker.deathMessage = text(message.isEmpty() ? p.method_7334().getName() + " died" : message);
        p.health = 0;
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(p, new class_1282("generic"));
        server.method_3760().method_43514(p.damageTracker.deathMessage, false);
        // Minecraft keeps a dead player dead until the client asks to respawn, but here health
        // comes back at once.
        p.health = p.maxHealth; // respawned
    }

    /** "key title|description": grants the advancement's only criterion; without a title it has no display. */
    private void advance(class_3222 p, String rest) {
        String[] kv = rest.split(" ", 2);
        String[] td = kv.length > 1 ? kv[1].split("\\|", 2) : new String[0];
        Optional<class_185> display = td.length == 0 ? Optional.empty()
                : Optional.of(new class_185(text(td[0]), text(td.length > 1 ? td[1] : "")));
        class_8779 entry = new class_8779(new class_2960("minecraft", kv[0]), new class_161(display, Set.of("done")));
        p.advancementTracker.method_12878(entry, "done");
    }

    private static class_2561 text(String s) { return class_2561.method_43470(s); }
}
