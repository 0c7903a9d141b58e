/*
 * Checks each rule the jobs rely on directly: the repository on its own database file,
 * LinkManager, config defaults and merging, language fallback, placeholders, world time and
 * weather, and WebhookManager's HTTP handling. The plug-in runs with an empty token, so no bot
 * starts and discord stays null. A local HttpServer counts hits per path and answers by path,
 * which lets the webhook tests see retries and 404 handling.
 */
package com.nordelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordelor.config.ConfigManager;
import com.nordelor.config.LangManager;
import com.nordelor.config.PluginConfig;
import com.nordelor.database.DatabaseManager;
import com.nordelor.database.PlayerDataRepository;
import com.nordelor.discord.webhook.WebhookManager;
import com.nordelor.link.LinkManager;
import com.nordelor.placeholder.PlaceholderRegistry;
import com.nordelor.placeholder.TimePlaceholders;
import com.nordelor.shaded.okhttp3.Request;
import com.nordelor.shaded.okhttp3.Response;
import com.nordelor.shaded.snakeyaml.Yaml;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.World;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, with the plug-in running without a bot (empty token). */
class RulesTest extends Harness {
    /**
     * A separate rules.db keeps these rows out of the plug-in's own database.
     */
    static DatabaseManager db;
    static PlayerDataRepository repo;
    static HttpServer web;
    /**
     * Concurrent because the handler runs on the HTTP server's threads while the tests read the
     * counts.
     */
    static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    @BeforeAll
    static void up() throws Exception {
        start("", route(GENERAL, true, "all"), "");
        db = new DatabaseManager();
        db.init(dir.resolve("rules.db").toString());
        repo = new PlayerDataRepository(db);
        // /gone answers 404; /busy 429 always; anything else 429 the first time, then 204.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            int n = hits.computeIfAbsent(p, k -> new AtomicInteger()).incrementAndGet();
            // A Retry-After of 0.01 s keeps any retry wait short.
            ex.getResponseHeaders().set("Retry-After", "0.01");
            // Length -1 sends no body. For example, /once gets 429 on hit 1 and 204 after that,
            // while /busy gets 429 every time.
            ex.sendResponseHeaders(p.equals("/gone") ? 404 : p.equals("/busy") || n == 1 ? 429 : 204, -1);
            ex.close();
        });
        web.start();
    }

    static String web(String path) { return "http://127.0.0.1:" + web.getAddress().getPort() + path; }

    static void lastJoinDaysAgo(UUID u, int days) throws Exception {
        // Moves last_join back by the given number of days, as if the last visit were that long
        // ago.
        db.getConnection().createStatement().executeUpdate("UPDATE player_data SET last_join='"
                + LocalDateTime.now().minusDays(days) + "' WHERE uuid='" + u + "'");
    }

    @Test
    void joinCountsAndStreaks() throws Exception {
        UUID u = UUID.randomUUID();
        // upsertJoin returns the join count. Two joins on the same day give 1 then 2, with streak
        // 1. A last join one day back gives 3 with streak 2, and again gives 4 with streak 3. Two
        // days back gives 5 and restarts the streak at 1, while the first join date stays today.
        assertEquals(1, repo.upsertJoin(u, "Streaky").join());
        assertEquals(2, repo.upsertJoin(u, "Streaky").join());
        assertEquals(1, repo.getConsecutiveDays(u).join());
        lastJoinDaysAgo(u, 1);
        assertEquals(3, repo.upsertJoin(u, "Streaky").join());
        assertEquals(2, repo.getConsecutiveDays(u).join());
        lastJoinDaysAgo(u, 1);
        repo.upsertJoin(u, "Streaky").join();
        assertEquals(3, repo.getConsecutiveDays(u).join());
        lastJoinDaysAgo(u, 2);
        assertEquals(5, repo.upsertJoin(u, "Streaky").join());
        assertEquals(1, repo.getConsecutiveDays(u).join());
        assertEquals(LocalDate.now().toString(), repo.getFirstJoinDate(u).join());
    }

    @Test
    void linkCodesExpireAndAreSingleUse() {
        UUID u = UUID.randomUUID();
        repo.storeCode("111111", u, 300).join();
        // Storing a second code for the same player replaces the first. A code redeems once, and a
        // negative expiry is already expired.
        repo.storeCode("222222", u, 300).join();
        assertNull(repo.consumeCode("111111").join());
        assertEquals(u, repo.consumeCode("222222").join());
        assertNull(repo.consumeCode("222222").join());
        repo.storeCode("333333", u, -1).join();
        assertNull(repo.consumeCode("333333").join());
    }

    @Test
    void linksStayOneToOneAndUnlinkFromEitherSide() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        repo.upsertJoin(a, "Ann").join();
        repo.upsertJoin(b, "Ben").join();
        repo.linkDiscord("d1", a).join();
        // Linking d2 to Ann drops d1, and linking d2 to Ben moves it off Ann. Either unlink call
        // clears both directions.
        repo.linkDiscord("d2", a).join();
        assertNull(repo.getMCUUID("d1").join());
        assertEquals("d2", repo.getDiscordId(a).join());
        repo.linkDiscord("d2", b).join();
        assertEquals(b, repo.getMCUUID("d2").join());
        assertEquals("Ben", repo.getMCID("d2").join());
        repo.unlinkByUUID(b).join();
        assertNull(repo.getMCUUID("d2").join());
        assertFalse(repo.isLinked(b).join());
        repo.linkDiscord("d3", b).join();
        assertTrue(repo.isLinked(b).join());
        repo.unlinkByDiscordId("d3").join();
        assertFalse(repo.isLinked(b).join());
        assertNull(repo.getMCUUID("d3").join());
    }

    @Test
    void linkManagerRefusesBadCodeAndLinkedAccount() {
        LinkManager lm = NordeLor.getInstance().getLinkManager();
        PlayerDataRepository r = lm.getRepo();
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        r.upsertJoin(a, "Alpha").join();
        r.upsertJoin(b, "Beta").join();
        String code = lm.generateCode(a).join();
        assertTrue(code.matches("\\d{6}"));
        assertNull(lm.verifyAndLink("bad", "d9", null, "x").join());
        assertEquals("Alpha", lm.verifyAndLink(code, "d9", null, "x").join());
        String second = lm.generateCode(b).join();
        // d9 is already linked, so the second code is refused yet still used up, and Beta stays
        // unlinked.
        assertNull(lm.verifyAndLink(second, "d9", null, "x").join());
        assertNull(r.consumeCode(second).join());
        assertFalse(r.isLinked(b).join());
        assertEquals(a, r.getMCUUID("d9").join());
    }

    @Test
    void configDefaultsWrittenAndMissingSectionsAppended() throws Exception {
        Path file = data().resolve("config.yml");
        String mine = Files.readString(file);
        try {
            Files.delete(file);
            ConfigManager.init();
            try (InputStream in = NordeLor.class.getClassLoader().getResourceAsStream("config.yml")) {
                // With no file present, the bundled config.yml is copied byte for byte.
                assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), Files.readString(file));
            }
            assertTrue(ConfigManager.get().routes.isEmpty());
            assertEquals(0x00FF88, ConfigManager.get().statusEmbedColor);

            // Trace: the route without an id is dropped, id 7 reads as "7", empty types becomes
            // [all], types are lower-cased, and the colour string is parsed as hex. Missing
            // sections are appended after the user's text, so the link code expiry reads its
            // default 300.
            String partial = "bot: {token: \"\"}\nchannels:\n  routes: [{types: [chat]}, {id: \"5\", types: []}, {id: 7, types: [CHAT, Server]}]\n"
                    + "status_embed: {color: \"0xFF8800\"}\n";
            Files.writeString(file, partial);
            ConfigManager.init();
            String merged = Files.readString(file);
            assertTrue(merged.startsWith(partial) && merged.contains("# --- Added by NordeLor"));
            Map<String, Object> parsed = new Yaml().load(merged);
            assertTrue(parsed.keySet().containsAll(List.of("language", "link", "database", "webhook")));
            PluginConfig c = ConfigManager.get();
            assertEquals(List.of("5", "7"), c.routes.stream().map(x -> x.id).toList());
            assertEquals(List.of("all"), c.routes.get(0).types);
            assertEquals(List.of("chat", "server"), c.routes.get(1).types);
            assertTrue(c.routes.get(1).handles("chat") && !c.routes.get(1).handles("death"));
            assertEquals(0xFF8800, c.statusEmbedColor);
            assertEquals(300, c.linkCodeExpiry);
        } finally {
            // The original file is restored and reloaded even on failure, because the other tests
            // share the running config.
            Files.writeString(file, mine);
            ConfigManager.init();
        }
    }

    @Test
    void langFallsBackToEnglishThenToKey() throws Exception {
        Files.writeString(data().resolve("lang/xx_XX.yml"), "prefix: \"P> \"\n");
        try {
            LangManager.load("xx_XX");
            // xx_XX supplies only the prefix, so other keys come from English and an unknown key
            // returns itself. A language with no file uses English throughout.
            assertEquals("P> ", LangManager.prefix());
            assertEquals("Your account is not linked.", LangManager.get("unlink_not_linked"));
            assertEquals("no_such_key", LangManager.get("no_such_key"));
            LangManager.load("yy_YY");
            assertEquals("&9[Discord] &r", LangManager.prefix());
        } finally {
            LangManager.load("en_US");
        }
    }

    @Test
    void placeholdersKeepUnknownTokensQuoteValuesAndExtraWins() {
        // Unknown tokens stay as written, and {MCID} stays too with a null player. Extra values
        // override built-in ones such as ONLINE_PLAYERS, and $ and backslash in a value are
        // inserted literally.
        assertEquals("{NOPE} {MCID} {name} 99 of 20: costs $1 \\o/",
                PlaceholderRegistry.resolve("{NOPE} {MCID} {name} {ONLINE_PLAYERS} of {MAX_PLAYERS}: {CHAT_MESSAGE}", null,
                        Map.of("CHAT_MESSAGE", "costs $1 \\o/", "ONLINE_PLAYERS", "99")));
    }

    @Test
    void timeAndWeatherFromTheWorld() {
        World w = host.server().getWorlds().get(0);
        Map<String, String> m = new HashMap<>();
        // Tick 18000 gives 00:00 and 13000 gives 19:00, consistent with hour = (ticks / 1000 + 6)
        // mod 24. The 12-hour form puts AM/PM first.
        w.setTime(18000);
        TimePlaceholders.fill(m, null);
        assertEquals(List.of("00:00", "AM 12:00", "Clear"), List.of(m.get("MC_TIME_24"), m.get("MC_TIME_12"), m.get("WEATHER")));
        w.setTime(13000);
        // Storm alone reads Rain, and with thundering it reads Storm. The weather is reset
        // afterwards because the world is shared with other tests.
        w.setStorm(true);
        TimePlaceholders.fill(m, null);
        assertEquals(List.of("19:00", "PM 07:00", "Rain"), List.of(m.get("MC_TIME_24"), m.get("MC_TIME_12"), m.get("WEATHER")));
        w.setThundering(true);
        TimePlaceholders.fill(m, null);
        assertEquals("Storm", m.get("WEATHER"));
        w.setStorm(false);
        w.setThundering(false);
    }

    @Test
    void webhookAnswering404IsClearedFromRouteAndFile() {
        String url = web("/gone");
        ConfigManager.setWebhookUrl(GENERAL, url);
        assertEquals(url, ConfigManager.loadWebhookUrl(GENERAL));
        new WebhookManager().sendToUrl(url, "Server", null, "hello");
        // A 404 must clear the URL in both the live route and the file, and the await allows for
        // the send finishing later.
        await("cleared", () -> ConfigManager.get().routes.get(0).webhookUrl.isEmpty() && ConfigManager.loadWebhookUrl(GENERAL).isEmpty());
    }

    @Test
    void webhook429RetriedOnceOnly() throws Exception {
        var http = new WebhookManager().getHttpClient();
        try (Response r = http.newCall(new Request.Builder().url(web("/once")).build()).execute()) {
            assertEquals(204, r.code());
        }
        // /once needs two hits to reach 204, and /busy still answers 429 after its second hit, so
        // a 429 is retried exactly once.
        assertEquals(2, hits.get("/once").get());
        try (Response r = http.newCall(new Request.Builder().url(web("/busy")).build()).execute()) {
            assertEquals(429, r.code());
        }
        assertEquals(2, hits.get("/busy").get());
    }

    @Test
    void discordCommandWithoutBotSaysNotRunning() {
        host.console("join Lonely");
        host.console("as Lonely discord");
        // The in-game /discord command still answers when BotManager never started JDA.
        assertEquals("§9[Discord] §r§cThe Discord bot is not running.", told(host.player("Lonely"), "not running"));
    }
}
