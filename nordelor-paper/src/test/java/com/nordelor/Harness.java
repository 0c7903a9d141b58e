/*
 * Shared fixture for the integration tests. start() writes config.yml from the CONFIG template
 * into the plug-in's data folder and boots the plug-in in BukkitHost. When the token is non-empty,
 * it first starts DiscordStandIn and points BotManager at it through the two system properties.
 * Each subclass calls start once from its @BeforeAll, and stopAll tears both sides down after the
 * class. The other helpers read Discord state by JSON pointer or drive the server with console
 * lines, and the reading ones poll through await because both sides deliver asynchronously.
 */
package com.nordelor;

import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.nordelor.stubs.bukkit.BukkitHost;
import com.nordelor.stubs.discord.DiscordStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in started in the Bukkit stand-in (and the Discord stand-in unless the token is empty), once per test class. */
abstract class Harness {
    /**
     * LOG matches the log id in CONFIG, STATUS matches the topic channel and LINKED matches
     * assign_role_id. BOT is compared with the author of the bot's own messages.
     */
    static final String TOKEN = "standin-bot-token", GENERAL = "1200000000000000201", LOG = "1200000000000000202",
            STATUS = "1200000000000000203", LINKED = "1200000000000000301", BOT = "1200000000000000100",
            ALICE = "1200000000000000401", BOB = "1200000000000000402";
    /**
     * The five %s slots are filled in order by start(): token, route list, extra link keys
     * (non-empty ones must begin with ", "), database file and icon path. The one-second intervals
     * let the periodic jobs show up within await's 10 s.
     */
    static final String CONFIG = """
            bot: {token: "%s", guild_id: "1200000000000000001", activity_type: WATCHING, activity_text: "{MAX_PLAYERS} slots", activity_update_seconds: 1}
            channels:
              routes: [%s]
              log: {id: "1200000000000000202", command_roles: ["1200000000000000302"]}
              status: [{id: "1200000000000000211", template: "Players: {ONLINE_PLAYERS}/{MAX_PLAYERS}"}]
              status_update_seconds: 1
              topic: [{id: "1200000000000000203", template: "🟢 Online │ 👥 {ONLINE_PLAYERS}/{MAX_PLAYERS}"}]
            link: {assign_role_id: "1200000000000000301"%s}
            status_embed: {refresh_seconds: 1}
            database: {file: "%s"}
            webhook: {server_icon_path: "%s"}
            """;

    @TempDir static Path dir;
    static DiscordStandIn discord;
    static BukkitHost host;

    static void start(String token, String routes, String link) throws Exception {
        // The properties must be set before BukkitHost starts the plug-in, because BotManager
        // reads them while building JDA. With an empty token, BotManager returns before reading
        // them.
        if (!token.isEmpty() && discord == null) {
            discord = DiscordStandIn.start(Path.of("../stubs/discord/guild.json"), 0, 0);
            System.setProperty("nordelor.discord.api", discord.apiUrl());
            System.setProperty("nordelor.discord.gateway", discord.gatewayUrl());
        }
        Files.createDirectories(data());
        Files.writeString(data().resolve("config.yml"),
                String.format(CONFIG, token, routes, link, dir.resolve("data.db"), dir.resolve("icon.png")));
        host = BukkitHost.start(dir, NordeLor.class, "plugin.yml");
    }

    /**
     * Example: route(GENERAL, false, "all") gives {id: "1200000000000000201", use_webhook: false,
     * types: [all]}, with types inserted unquoted as given.
     */
    static String route(String id, boolean webhook, String types) {
        return "{id: \"" + id + "\", use_webhook: " + webhook + ", types: [" + types + "]}";
    }

    @AfterAll
    static void stopAll() {
        // The server stops before Discord so the plug-in's shutdown messages can still be
        // delivered. Nulling both fields makes the next class start fresh ones.
        if (host != null) host.stop();
        if (discord != null) discord.stop();
        host = null;
        discord = null;
    }

    static Path data() { return dir.resolve("plugins/NordeLor"); }

    /** Polls until f gives a value other than null or false (10 s at most). */
    static <T> T await(String what, Supplier<T> f) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            T v;
            // A throwing supplier counts as not ready yet, for example while the JSON path is
            // still missing.
            try { v = f.get(); } catch (RuntimeException e) { v = null; }
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            // fail throws, so its generic return value only satisfies the type.
            if (System.currentTimeMillis() > end) return fail("timed out waiting for " + what);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * A missing path gives a MissingNode, whose forEach visits nothing, so messages of an unknown
     * channel is an empty list.
     */
    static JsonNode at(String pointer) { return discord.state().at(pointer); }

    static List<JsonNode> messages(String channel) {
        List<JsonNode> out = new ArrayList<>();
        at("/channels/" + channel + "/messages").forEach(out::add);
        return out;
    }

    /**
     * Counts without waiting, so callers first await a later message before relying on the count.
     */
    static long count(String channel, String text) {
        return messages(channel).stream().filter(m -> m.path("content").asText().contains(text)).count();
    }

    /** The first message in the channel containing text, once there. */
    static JsonNode message(String channel, String text) {
        return await(text, () -> messages(channel).stream()
                .filter(m -> m.path("content").asText().contains(text)).findFirst().orElse(null));
    }

    static Player join(String name) {
        host.console("join " + name);
        return host.player(name);
    }

    /** The latest line containing text among those the player was told, once there. */
    static String told(Player p, String text) { return last(p.messages(), text); }

    /** The latest server log line containing text, once there. */
    static String logged(String text) { return last(host.lines(), text); }

    private static String last(List<String> lines, String text) {
        // The list is copied so the stream reads a fixed snapshot while other threads may still
        // append. reduce keeps the last match.
        return await(text, () -> new ArrayList<>(lines).stream().filter(s -> s.contains(text)).reduce((a, b) -> b).orElse(null));
    }

    static boolean anyContains(List<String> lines, String text) {
        return new ArrayList<>(lines).stream().anyMatch(s -> s.contains(text));
    }

    /** Runs a slash command as a member and returns the first reply. */
    static String slash(String user, String channel, String name, Map<String, String> options) {
        String id = discord.runSlashCommand(channel, user, name, options);
        // textValue of a missing reply node is null, which keeps await polling until the bot
        // answers.
        return await("reply to /" + name, () -> at("/interactions/" + id + "/replies/0").textValue());
    }

    static String code(String text) {
        // Example: "Your link code is 123456" gives "123456". Only the first run of six digits is
        // taken.
        Matcher m = Pattern.compile("\\d{6}").matcher(text);
        return m.find() ? m.group() : fail("no code in " + text);
    }

    /** /link in game, then /link <code> in Discord as user; returns the Discord reply. */
    static String link(Player p, String user) {
        // Clearing first makes told find the code line from this /link rather than an older one.
        p.messages().clear();
        host.console("as " + p.getName() + " link");
        return slash(user, GENERAL, "link", Map.of("code", code(told(p, "Your link code is"))));
    }
}
