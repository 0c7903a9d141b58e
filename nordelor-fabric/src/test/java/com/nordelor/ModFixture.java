/*
 * Sets up the mod tests. boot starts a DiscordStandIn and points the mod at it through two system
 * properties. It then writes a config.yml naming the fixture's channels, roles and database and
 * starts a FabricHost in a JUnit temp folder; shutdown stops both after the class. Fields are
 * static, so one server and one Discord state serve every test of a class. The helpers read the
 * Discord state as JSON or the lines the server and players received, and the await family polls
 * them every 50 ms for up to 10 seconds.
 */
package com.nordelor;

import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.nordelor.stubs.discord.DiscordStandIn;
import com.nordelor.stubs.fabric.FabricHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

/** The Discord stand-in and the Fabric server with the mod (from the test classpath), once per test class. */
abstract class ModFixture {
    /**
     * These ids are repeated literally in the config that boot writes, so a change to one must be
     * made in both places; the command role in that config has no constant.
     */
    static final String GENERAL = "1200000000000000201", LOG = "1200000000000000202", STATUS = "1200000000000000203",
            VOICE = "1200000000000000211", BOT = "1200000000000000100", LINKED = "1200000000000000301",
            ALICE = "1200000000000000401", BOB = "1200000000000000402";
    @TempDir static Path dir;
    static DiscordStandIn discord;
    static FabricHost host;

    /** extraRoutes is appended to channels.routes, extraLink to the link section. */
    static void boot(String extraRoutes, String extraLink) throws Exception {
        // The guild file path is relative to the working directory of the test run.
        discord = DiscordStandIn.start(Path.of("../stubs/discord/guild.json"), 0, 0);
        // Set before the host starts, so the mod reads them when it connects.
        System.setProperty("nordelor.discord.api", discord.apiUrl());
        System.setProperty("nordelor.discord.gateway", discord.gatewayUrl());
        // Written before the host starts, so the mod finds an existing config instead of copying
        // its default; extraRoutes goes inside the routes list, extraLink inside the link map and
        // the third slot takes the database path.
        Files.writeString(Files.createDirectories(data()).resolve("config.yml"), """
                bot: {token: "standin-bot-token", guild_id: "1200000000000000001", activity_type: WATCHING, activity_update_seconds: 1}
                channels:
                  routes: [{id: "1200000000000000201", use_webhook: false, types: [all]}%s]
                  log: {id: "1200000000000000202", command_roles: ["1200000000000000302"]}
                  status: [{id: "1200000000000000211", template: "Players: {ONLINE_PLAYERS}/{MAX_PLAYERS}"}]
                  status_update_seconds: 1
                  topic: [{id: "1200000000000000203", template: "🟢 Online │ 👥 {ONLINE_PLAYERS}/{MAX_PLAYERS}"}]
                link: {assign_role_id: "1200000000000000301"%s}
                database: {file: "%s"}
                """.formatted(extraRoutes, extraLink, data().resolve("data.db")));
        host = FabricHost.start(dir, ModFixture.class.getClassLoader());
    }

    @AfterAll
    static void shutdown() {
        // A test may already have stopped the server, so stop is only called on a running one.
        if (host != null && host.server.isRunning()) host.stop();
        if (discord != null) discord.stop();
    }

    static Path data() { return dir.resolve("config/nordelor"); }

    static JsonNode state(String pointer) { return discord.state().at(pointer); }

    static void await(String what, BooleanSupplier ok) {
        // A false result maps to null, so the condition is polled until it holds.
        awaitValue(what, () -> ok.getAsBoolean() ? true : null);
    }

    static <T> T awaitValue(String what, Supplier<T> get) {
        // The deadline is 10 s from now; each failed check parks 50 ms before the next.
        long end = System.nanoTime() + 10_000_000_000L;
        for (T v; (v = get.get()) == null; LockSupport.parkNanos(50_000_000)) {
            if (System.nanoTime() > end) fail("timed out waiting for: " + what);
        }
        return get.get();
    }

    /** The first message of the channel whose content contains text, or null. */
    static JsonNode msg(String channel, String text) {
        // Matches by substring of the content and returns the first hit in the state's list.
        for (JsonNode m : state("/channels/" + channel + "/messages")) if (m.path("content").asText().contains(text)) return m;
        return null;
    }

    static JsonNode awaitMsg(String channel, String text) { return awaitValue(text, () -> msg(channel, text)); }

    static int count(String channel, String text) {
        int n = 0;
        for (JsonNode m : state("/channels/" + channel + "/messages")) if (m.path("content").asText().contains(text)) n++;
        return n;
    }

    /**
     * The whole printed line must match exactly, not a substring.
     */
    static void awaitPrinted(String line) { await(line, () -> host.server.printed.contains(line)); }

    /**
     * Counts messages holding the text, so callers can wait for the count to rise.
     */
    static int told(class_3222 p, String text) { return (int) p.messages.stream().filter(m -> m.contains(text)).count(); }

    static void awaitTold(class_3222 p, String text) { await(text, () -> told(p, text) > 0); }

    static boolean hasRole(String user, String role) {
        for (JsonNode r : state("/members/" + user + "/roles")) if (r.asText().equals(role)) return true;
        return false;
    }

    /** Runs a Discord slash command as user in #general; returns its first reply. */
    static String slash(String user, String name, String code) {
        // runSlashCommand returns the interaction id, and the reply is polled under that id.
        String id = discord.runSlashCommand(GENERAL, user, name, code == null ? Map.of() : Map.of("code", code));
        return awaitValue(name + " reply", () -> {
            JsonNode r = state("/interactions/" + id + "/replies");
            return r.isEmpty() ? null : r.get(0).asText();
        });
    }

    /** In-game /link: the code the player is told. */
    static String code(String player) {
        class_3222 p = host.player(player);
        // Counted before the command, so only a new code message ends the wait.
        int before = told(p, "link code is");
        host.console("as " + player + " link");
        await(player + "'s link code", () -> told(p, "link code is") > before);
        Matcher m = Pattern.compile("link code is §e(\\d{6})").matcher(String.join("\n", p.messages));
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }
}
