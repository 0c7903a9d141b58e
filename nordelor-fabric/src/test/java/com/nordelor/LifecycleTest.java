/*
 * Takes one server through its life in method-name order, a_ to g_, each test building on the
 * state the one before left. The steps are a first start that writes the data folder and announces
 * itself, a force-link kick, unlinking when a member leaves the guild, and the status embed. Then
 * come a stop, a restart in the same folder and a start with no bot token. carol and embedId carry
 * values from one test to the next, so the later tests need the earlier ones to have run. Boot
 * adds force_link and discord_url to the link section and no route.
 */
package com.nordelor;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.nordelor.stubs.fabric.FabricHost;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Start, force link, leaving the guild, the status embed across stop and restart; in this order. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class LifecycleTest extends ModFixture {
    static UUID carol;
    static String embedId;

    @BeforeAll
    static void up() throws Exception {
        boot("", ", force_link: true, discord_url: \"discord.gg/nordelor\"");
    }

    @Test
    void a_startWritesDataAppendsConfigRegistersCommandsAndAnnounces() throws Exception {
        // Boot wrote config.yml without a status_embed section, so on start the mod must keep the
        // written lines first and append the missing section under its marker in block style.
        String config = Files.readString(data().resolve("config.yml"));
        assertTrue(config.startsWith("bot: {token: \"standin-bot-token\""));
        assertTrue(config.contains("# --- Added by NordeLor (config update) ---\n"));
        assertTrue(config.contains("\nstatus_embed:\n  refresh_seconds: 3\n"), config);
        assertTrue(Files.exists(data().resolve("lang/en_US.yml")));
        assertTrue(Files.exists(data().resolve("data.db")));
        List<String> names = new ArrayList<>();
        // Polled until exactly three guild commands exist, then checked for name and order.
        await("guild commands", () -> state("/commands/guild").size() == 3);
        state("/commands/guild").forEach(c -> names.add(c.path("name").asText()));
        assertEquals(List.of("link", "unlink", "status"), names);
        // The start notice holds the time as HH:MM and the weather.
        assertTrue(awaitMsg(GENERAL, ":white_check_mark: Server started (").path("content").asText()
                .matches(":white_check_mark: Server started \\(\\d\\d:\\d\\d, Clear\\)"));
    }

    @Test
    void b_forceLinkKicksUnlinkedPlayerWithCodeAndUrl() {
        // With force_link on, unlinked carol is kicked; the host prints the kick text behind a
        // "[kick carol] " prefix.
        host.console("join carol");
        String kick = awaitValue("kick", () -> host.server.printed.stream().filter(s -> s.startsWith("[kick carol] ")).findFirst().orElse(null));
        assertTrue(kick.contains("You must link your Discord account to play on this server.\n"), kick);
        assertTrue(kick.endsWith("in our Discord.\n\n§bdiscord.gg/nordelor"), kick);
        // The code may follow an optional § and one more word character; group 1 captures its six
        // digits.
        Matcher m = Pattern.compile("/link §?\\w?(\\d{6})").matcher(kick);
        assertTrue(m.find(), kick);
        // BOB's Discord account redeems the code from the kick screen, which links carol.
        assertEquals("Linked to Minecraft account carol!", slash(BOB, "link", m.group(1)));

        // Her kicked attempt already counted, so the rejoin is join #2 and the first-time notice
        // is not sent.
        host.console("join carol");
        awaitMsg(GENERAL, ":green_circle: **carol** joined the server (join #2");
        assertNull(msg(GENERAL, "**carol** joined for the first time"));
        assertNotNull(host.player("carol"));
        carol = host.player("carol").method_5667();
    }

    @Test
    void c_memberLeavingGuildIsUnlinked() {
        // The link from b_ maps carol's UUID to BOB.
        assertEquals(BOB, NordeLorFabric.getInstance().getPlayerRepo().getDiscordId(carol).join());
        discord.removeMember(BOB);
        // Removing BOB from the guild must drop the link, so the lookup turns null.
        await("unlinked", () -> NordeLorFabric.getInstance().getPlayerRepo().getDiscordId(carol).join() == null);
    }

    @Test
    void d_statusCommandPostsEmbed() throws Exception {
        // The embed is the first GENERAL message that has embeds; its id is kept for the later
        // tests.
        assertEquals("Status board posted!", slash(ALICE, "status", null));
        JsonNode m = awaitValue("embed", () -> {
            for (JsonNode x : state("/channels/" + GENERAL + "/messages")) if (!x.path("embeds").isEmpty()) return x;
            return null;
        });
        embedId = m.path("id").asText();
        JsonNode e = m.at("/embeds/0");
        assertEquals("Server Status", e.path("title").asText());
        List<String> fields = new ArrayList<>();
        e.path("fields").forEach(f -> fields.add(f.path("name").asText()));
        assertEquals(List.of("Status", "Players", "TPS", "MSPT", "Time", "Weather", "RAM"), fields);
        assertEquals(":green_circle: Online", e.at("/fields/0/value").asText());
        // carol is the only player who joined in this class, so the Players field lists just her.
        assertEquals("carol", e.at("/fields/1/value").asText());
        // The pin file holds messageId=<id> once saved; readPin gives "" until the file exists.
        await("pin saved", () -> readPin().contains("messageId=" + embedId));
        await("embed refreshed", () -> message(embedId).path("edited").asBoolean());
        // In the voice channel the command is refused with a reply rather than posting the board.
        String inVoice = discord.runSlashCommand(VOICE, ALICE, "status", Map.of());
        assertEquals("Use /status in a text channel.",
                awaitValue("reply in voice", () -> state("/interactions/" + inVoice + "/replies/0").textValue()));
    }

    @Test
    void e_stopAnnouncesSetsTopicAndEmbedOfflineAndCloses() {
        // The checks below are not polled, so the notice, the offline topic and embed, the dropped
        // JDA and the closed repository must all be in place by the time host.stop returns.
        host.stop();
        assertNotNull(msg(GENERAL, ":octagonal_sign: Server stopped"));
        assertEquals("🔴 Offline", state("/channels/" + STATUS + "/topic").asText());
        assertEquals(":x: Offline", embed().at("/fields/0/value").asText());
        assertNull(NordeLorFabric.getInstance().getJda());
        assertThrows(Exception.class, () -> NordeLorFabric.getInstance().getPlayerRepo().isLinked(carol).join());
    }

    @Test
    void f_restartRestoresStatusEmbed() throws Exception {
        // Restarts in the same folder; the saved pin lets the mod find and refresh the old embed,
        // and a second start notice is posted.
        host = FabricHost.start(dir, getClass().getClassLoader());
        await("embed online again", () -> embed().at("/fields/0/value").asText().equals(":green_circle: Online"));
        assertEquals(2, count(GENERAL, "Server started"));
    }

    @Test // /discord then answers bot_not_running
    void g_emptyTokenStartsWithoutBot() throws Exception {
        host.stop();
        // With the token blanked in config.yml the restart runs without a JDA, and /discord
        // reports that the bot isn't running.
        Files.writeString(data().resolve("config.yml"), Files.readString(data().resolve("config.yml")).replace("standin-bot-token", ""));
        host = FabricHost.start(dir, getClass().getClassLoader());
        assertNull(NordeLorFabric.getInstance().getJda());
        host.console("discord");
        awaitPrinted("§9[Discord] §r§cThe Discord bot is not running.");
    }

    /**
     * Scans GENERAL for the message with the given id; null if there is none.
     */
    static JsonNode message(String id) {
        for (JsonNode x : state("/channels/" + GENERAL + "/messages")) if (x.path("id").asText().equals(id)) return x;
        return null;
    }

    static JsonNode embed() { return message(embedId).at("/embeds/0"); }

    static String readPin() {
        try { return Files.readString(data().resolve("status_pin.dat")); } catch (Exception e) { return ""; }
    }
}
