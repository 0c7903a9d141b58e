/*
 * Checks each running job end to end against the one server and one Discord started in up(). No
 * test order is set, and players stay online across tests. Each test therefore uses its own player
 * name and text to find its messages among those the other tests leave behind.
 */
package com.nordelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.nordelor.config.ConfigManager;
import com.nordelor.shaded.snakeyaml.Yaml;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs that run while the server is up, against one running server and Discord. */
class JobsTest extends Harness {

    @BeforeAll
    static void up() throws Exception {
        // GENERAL takes every type and STATUS only chat. Neither uses a webhook, so relayed
        // messages carry BOT as author.
        start(TOKEN, route(GENERAL, false, "all") + ", " + route(STATUS, false, "chat"), "");
    }

    @Test
    void startWritesFilesRegistersCommandsAndAnnounces() throws Exception {
        assertTrue(Files.exists(data().resolve("lang/en_US.yml")));
        String cfg = Files.readString(data().resolve("config.yml"));
        // The test config leaves out language and other sections, so the plug-in appends them
        // under this marker, and language then reads en_US.
        assertTrue(cfg.contains("# --- Added by NordeLor"));
        Map<String, Object> parsed = new Yaml().load(cfg);
        assertEquals("en_US", parsed.get("language"));
        assertEquals(BOT, message(GENERAL, ":white_check_mark: Server started").at("/author/id").asText());
        // await returns once the guild command list is non-empty, and the three names must come in
        // this order.
        assertEquals(List.of("link", "unlink", "status"), await("commands", () -> {
            List<String> names = new ArrayList<>();
            at("/commands/guild").forEach(c -> names.add(c.get("name").asText()));
            return names.isEmpty() ? null : names;
        }));
    }

    @Test
    void chatGoesToDiscordAsTheBotWithoutColourCodes() {
        join("Chatty");
        host.console("chat Chatty hello &abridge");
        // The &a colour code is stripped before relay, turning "hello &abridge" into "hello
        // bridge".
        assertEquals(BOT, message(GENERAL, "**Chatty**: hello bridge").at("/author/id").asText());
    }

    @Test
    void discordChatReachesPlayersWithRoleAndColour() {
        Player p = join("Reader");
        discord.postMessage(GENERAL, ALICE, "hi from discord");
        // The exact line expected is the prefix, then ALICE's role and name, then the text.
        assertEquals("§9[Discord] §cAdmin §falice§7: §fhi from discord", told(p, "hi from discord"));
    }

    @Test
    void ownAndWebhookMessagesNotEchoedIntoGame() throws Exception {
        // Three posts reach GENERAL: relayed chat from the bot, a webhook post and a member post.
        // The member's sentinel showing up in game means the earlier two were already handled, so
        // their absence means they were filtered rather than just late.
        Player p = join("Echo");
        host.console("chat Echo echo-check");
        message(GENERAL, "**Echo**: echo-check");
        // A webhook is made through the plug-in's own JDA, its URL is read from the state, and the
        // test then posts to it directly over HTTP.
        String url = NordeLor.getInstance().getJda().getTextChannelById(GENERAL).createWebhook("hook").complete().getId();
        url = at("/webhooks/" + url + "/url").asText();
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"Hook\",\"content\":\"hook-line\"}")).build(),
                HttpResponse.BodyHandlers.discarding());
        message(GENERAL, "hook-line");
        discord.postMessage(GENERAL, BOB, "echo-sentinel");
        told(p, "echo-sentinel");
        assertFalse(anyContains(p.messages(), "**Echo**"));
        assertFalse(anyContains(p.messages(), "hook-line"));
    }

    @Test
    void routeWithChatTypeGetsChatButNotServerNotices() {
        join("Router");
        message(GENERAL, "**Router** joined for the first time");
        host.console("chat Router route-check");
        message(STATUS, "**Router**: route-check");
        // Waiting for the join notice in GENERAL first gives STATUS time to receive it had it been
        // routed there. Neither that notice nor the start notice may appear in STATUS.
        assertEquals(0, count(STATUS, "Router** joined") + count(STATUS, "Server started"));
    }

    @Test
    void joinFirstJoinAndQuitNotices() {
        join("Newcomer");
        message(GENERAL, ":tada: **Newcomer** joined for the first time! Welcome!");
        host.console("quit Newcomer");
        message(GENERAL, ":red_circle: **Newcomer** left the server");
        join("Newcomer");
        // join #2 and the streak come from the database row kept since the first join.
        message(GENERAL, ":green_circle: **Newcomer** joined the server (join #2, 1 day streak)");
    }

    @Test
    void deathNotice() {
        join("Doomed");
        host.console("die Doomed Doomed fell from a high place");
        message(GENERAL, ":skull: Doomed fell from a high place");
    }

    @Test
    void advancementNoticeSkipsRecipesAndHidden() {
        join("Miner");
        // An advance line gives the key and an optional title|description. The recipe and the
        // title-less root are skipped, so exactly one announcement appears once Stone Age has.
        host.console("advance Miner recipes/misc/stick Stick|Craft a stick");
        host.console("advance Miner story/root");
        host.console("advance Miner story/mine_stone Stone Age|Mine stone");
        message(GENERAL, ":trophy: **Miner** has made the advancement **Stone Age** (Mine stone)");
        assertEquals(1, count(GENERAL, "**Miner** has made"));
    }

    @Test
    void discordCommandShowsInviteAndStatus() {
        Player p = join("Asker");
        // invitePermanent is flipped on the live config. false makes /discord create invite 0, and
        // true later creates invite 1.
        ConfigManager.get().invitePermanent = false;
        host.console("as Asker discord");
        told(p, "discord.gg/" + await("one-day invite", () -> at("/invites/0/code").textValue()));
        ConfigManager.get().invitePermanent = true;
        p.messages().clear();
        host.console("as Asker discord"); // the one-day invite is not shown again: it may have expired
        String line = told(p, "Join our Discord");
        assertEquals("§9[Discord] §r§fJoin our Discord: §bhttps://discord.gg/" + at("/invites/1/code").asText(), line);
        host.console("as Asker discord status");
        // Any online count matches, because other tests' players are still online.
        assertTrue(told(p, "Bot online").matches("§9\\[Discord] §r§aBot online §7- \\d+/20 players, TPS \\d+\\.\\d\\d"));
    }

    @Test
    void linkFromGameThenDiscord() {
        Player p = join("Linker");
        assertEquals("Linked to Minecraft account Linker!", link(p, BOB));
        await("role", () -> at("/members/" + BOB + "/roles").toString().contains(LINKED));
        told(p, "§aYour account is now linked to Discord user §bbob§a!");
        // BOB is already linked to Linker, so linking him again from Other is refused, and a
        // non-numeric code is refused too.
        assertEquals("Your Discord account is already linked to Linker.", link(join("Other"), BOB));
        assertEquals("Invalid or expired code. Run /link in Minecraft to get a new one.",
                slash(ALICE, GENERAL, "link", Map.of("code", "12345x")));
        host.console("as Linker link");
        told(p, "Your account is already linked to Discord. Use /unlink first.");
        // The final unlink frees BOB for the other tests that link him.
        NordeLor.getInstance().getPlayerRepo().unlinkByDiscordId(BOB).join();
    }

    @Test
    void unlinkFromGameAndFromDiscord() {
        Player p = join("Unlinker");
        link(p, BOB);
        host.console("as Unlinker unlink");
        assertEquals("§9[Discord] §rYour Discord account has been unlinked.", told(p, "unlinked"));
        // The negated check keeps polling while the role is still present.
        await("role removed", () -> !at("/members/" + BOB + "/roles").toString().contains(LINKED));
        link(p, BOB);
        p.messages().clear();
        assertEquals("Your Discord account has been unlinked.", slash(BOB, GENERAL, "unlink", Map.of()));
        told(p, "Your Discord account has been unlinked.");
        assertEquals("Your account is not linked.", slash(BOB, GENERAL, "unlink", Map.of()));
        host.console("as Unlinker unlink");
        told(p, "Your account is not linked.");
    }

    @Test
    void consoleLinesReachLogChannelAndAdminCommandsRun() {
        host.console("say log-line-check");
        // Console lines arrive wrapped in a diff code block.
        assertTrue(message(LOG, "log-line-check").path("content").asText().startsWith("```diff\n"));
        // ALICE's command runs because she holds a role from command_roles, unlike BOB in the next
        // test.
        discord.postMessage(LOG, ALICE, "say from-admin");
        logged("[broadcast] [Server] from-admin");
    }

    @Test
    void logChannelCommandRefusedWithoutListedRole() {
        discord.postMessage(LOG, BOB, "say from-bob");
        discord.postMessage(LOG, ALICE, "say after-bob");
        // ALICE's later command showing in the log means BOB's was handled first, so its absence
        // means it was refused.
        logged("[Server] after-bob");
        assertFalse(anyContains(host.lines(), "[Server] from-bob"));
    }

    @Test
    void voiceChannelRenamedFromTemplate() {
        // The voice channel is renamed from the status template, with 20 as max players.
        await("name", () -> at("/channels/1200000000000000211/name").asText().matches("Players: \\d+/20"));
    }

    @Test
    void topicSetFromTemplate() {
        await("topic", () -> at("/channels/" + STATUS + "/topic").asText().matches("🟢 Online │ 👥 \\d+/20"));
    }

    @Test
    void activityFromConfig() {
        JsonNode a = await("activity", () -> at("/bot/presence/activities/0").isMissingNode() ? null : at("/bot/presence/activities/0"));
        assertEquals("20 slots", a.path("name").asText());
        // The type number is what the bot sent for activity_type WATCHING, and {MAX_PLAYERS}
        // resolved to 20.
        assertEquals(3, a.path("type").asInt());
    }
}
