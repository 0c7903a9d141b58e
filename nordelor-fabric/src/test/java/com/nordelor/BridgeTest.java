/*
 * Runs the mod against a DiscordStandIn with alice and bob online and checks each bridge feature
 * by cause and effect. A step goes in through host.console, discord.postMessage or slash. The test
 * then polls the Discord state JSON, the server's printed lines or a player's messages until the
 * expected text shows up or ten seconds pass. All tests of the class share one server, one data
 * folder and one Discord state, so they find messages by content rather than by position, each
 * with its own phrases. The STATUS route added at boot carries only chat and sends it through a
 * webhook, unlike GENERAL.
 */
package com.nordelor;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.nordelor.config.ConfigManager;
import com.nordelor.placeholder.PlaceholderRegistry;
import net.minecraft.class_1267;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod running with alice and bob online: every job but start/stop, force link and unlink on leave. */
class BridgeTest extends ModFixture {
    /**
     * Filled by up() from host.player after the console joins; tests read their messages lists to
     * see what the mod told each player.
     */
    static class_3222 alice, bob;

    @BeforeAll
    static void up() throws Exception {
        // Appends a second route, so channels.routes lists GENERAL first and STATUS second, which
        // the webhook test relies on through routes.get(1); the link section gets nothing extra.
        boot(", {id: \"" + STATUS + "\", use_webhook: true, types: [chat]}", "");
        // The console joins come first because host.player can only look up a player who is on the
        // server.
        host.console("join alice");
        host.console("join bob");
        alice = host.player("alice");
        bob = host.player("bob");
    }

    @Test
    void chatGoesToDiscordAsTheBotWithoutColorCodes() {
        // The §c colour code must be gone from the Discord copy; GENERAL has use_webhook false, so
        // the bot posts the message itself and it carries no webhook id.
        host.console("chat alice §chello bridge");
        JsonNode m = awaitMsg(GENERAL, "**alice**: hello bridge");
        assertEquals(BOT, m.at("/author/id").asText());
        assertTrue(m.path("webhook_id").isNull());
    }

    @Test
    void discordChatIsBroadcastWithRoleAndColorButNotTheBotsOwn() {
        // A game message is relayed first so the bot has its own message in GENERAL, which must
        // never come back into the game as a Discord broadcast.
        host.console("chat alice echo check");
        awaitMsg(GENERAL, "**alice**: echo check");
        discord.postMessage(GENERAL, ALICE, "hi from discord");
        // ALICE's member entry carries a role shown as §cAdmin before her name, while BOB has none
        // and his expected line has no role name before his.
        awaitPrinted("[broadcast] §9[Discord] §cAdmin §falice§7: §fhi from discord");
        discord.postMessage(GENERAL, BOB, "no roles here");
        awaitPrinted("[broadcast] §9[Discord] §f§fbob§7: §fno roles here");
        // The broadcast must reach online players too, not only the console.
        assertTrue(told(alice, "no roles here") > 0);
        assertFalse(relayedBack("echo check"));
    }

    @Test
    void joinFirstJoinAndQuitNotices() {
        // dave is new in this class's data folder, so his first join gets the welcome notice;
        // after a quit, the second join reports join #2 and the streak.
        host.console("join dave");
        awaitMsg(GENERAL, ":tada: **dave** joined for the first time! Welcome!");
        host.console("quit dave");
        awaitMsg(GENERAL, ":red_circle: **dave** left the server");
        host.console("join dave");
        awaitMsg(GENERAL, ":green_circle: **dave** joined the server (join #2, 1 day streak)");
    }

    @Test
    void deathNotice() {
        host.console("die alice alice fell from a high place");
        awaitMsg(GENERAL, ":skull: alice fell from a high place");
    }

    @Test // through the mixin on PlayerAdvancementTracker
    void advancementNoticeSkipsRecipesAndHiddenOnes() {
        // The recipe advancement and story/silent, which is given no title text, must both be
        // skipped, so after the Stone Age notice exactly one trophy message may be in GENERAL.
        host.console("advance alice recipes/misc/torch Torch|Craft a torch");
        host.console("advance alice story/silent");
        host.console("advance alice story/mine_stone Stone Age|Mine Stone");
        awaitMsg(GENERAL, ":trophy: **alice** has made the advancement **Stone Age** (Mine Stone)");
        assertEquals(1, count(GENERAL, ":trophy:"));
    }

    @Test
    void discordCommandGivesInviteAndStatus() {
        host.console("as alice discord");
        // The invite is read from the Discord state once the mod has created one; max_age 0 is
        // Discord's value for an invite that never expires.
        JsonNode invite = awaitValue("invite", () -> state("/invites").isEmpty() ? null : state("/invites/0"));
        assertEquals(GENERAL, invite.path("channel_id").asText());
        assertEquals(0, invite.path("max_age").asInt());
        awaitTold(alice, "§fJoin our Discord: §bhttps://discord.gg/" + invite.path("code").asText());
        host.console("as alice discord status");
        // The player count and TPS vary, so the status line is matched by pattern: any count out
        // of 20 and a TPS with two decimals.
        await("status line", () -> alice.messages.stream().anyMatch(
                s -> s.matches("§9\\[Discord] §r§aBot online §7- \\d+/20 players, TPS \\d+\\.\\d\\d")));
    }

    @Test
    void linkingWithCodeGivesRoleAndTellsPlayer() {
        // "x" is no code the mod issued, so the command is refused before any account is touched.
        assertEquals("Invalid or expired code. Run /link in Minecraft to get a new one.", slash(ALICE, "link", "x"));
        // code() runs the in-game /link and reads back the six-digit code alice was told.
        String code = code("alice");
        assertEquals("Linked to Minecraft account alice!", slash(ALICE, "link", code));
        // The role is given after the reply, so it is polled.
        await("Linked role", () -> hasRole(ALICE, LINKED));
        awaitTold(alice, "§aYour account is now linked to Discord user §balice§a!");

        // Both directions refuse a second link: the linked player asking for a code, and the
        // linked Discord account redeeming erin's code.
        host.console("as alice link");
        awaitTold(alice, "§cYour account is already linked to Discord. Use /unlink first.");
        host.console("join erin");
        assertEquals("Your Discord account is already linked to alice.", slash(ALICE, "link", code("erin")));
    }

    @Test
    void unlinkingInGameAndFromDiscord() {
        assertEquals("Linked to Minecraft account bob!", slash(BOB, "link", code("bob")));
        await("Linked role", () -> hasRole(BOB, LINKED));
        host.console("as bob unlink");
        awaitTold(bob, "Your Discord account has been unlinked.");
        await("role removed", () -> !hasRole(BOB, LINKED));

        // The reply to this relink is not checked; the unlink from Discord must also tell bob in
        // game, making this his second unlink message after the in-game one above.
        slash(BOB, "link", code("bob"));
        assertEquals("Your Discord account has been unlinked.", slash(BOB, "unlink", null));
        await("bob told twice", () -> told(bob, "Your Discord account has been unlinked.") == 2);
        await("role removed", () -> !hasRole(BOB, LINKED));

        // With no link left, both sides answer that the account is not linked; the in-game text
        // starts with §r.
        assertEquals("Your account is not linked.", slash(BOB, "unlink", null));
        host.console("as bob unlink");
        awaitTold(bob, "§rYour account is not linked.");
    }

    @Test
    void consoleRelayBatchesLogLinesAndRunsCommandsFromAllowedRoles() {
        // The log line reaches LOG inside a diff code block, indented two spaces and tagged with
        // level and source.
        host.console("say relay line");
        assertTrue(awaitMsg(LOG, "  [INFO] [Minecraft] [broadcast] [Server] relay line").path("content").asText().startsWith("```diff\n"));
        // Only ALICE holds the role listed in command_roles at boot; bob's command is posted
        // before alice's, and its absence is checked once alice's output has been printed.
        discord.postMessage(LOG, BOB, "say from bob");
        discord.postMessage(LOG, ALICE, "say from alice");
        awaitPrinted("[broadcast] [Server] from alice");
        assertFalse(host.server.printed.contains("[broadcast] [Server] from bob"));
    }

    @Test
    void voiceChannelRenamedFromTemplate() {
        // status_update_seconds is 1 in the boot config, so the rename from the template lands
        // well within the wait.
        await("voice name", () -> state("/channels/" + VOICE + "/name").asText().matches("Players: \\d+/20"));
    }

    @Test
    void topicSetFromTemplate() {
        await("topic", () -> state("/channels/" + STATUS + "/topic").asText().matches("🟢 Online │ 👥 \\d+/20"));
    }

    @Test
    void activityFromTypeAndTextRefreshed() { // set at login with 0 players, so the current count means refreshed
        // The expected text is the current online count followed by /20 players online;
        // activity_update_seconds 1 in the boot config keeps the refresh within the wait.
        String now = host.server.method_3760().method_14571().size() + "/20 players online";
        await("activity " + now, () -> state("/bot/presence/activities/0/name").asText().equals(now));
        assertEquals(3, state("/bot/presence/activities/0/type").asInt()); // WATCHING
    }

    @Test // also chat through the webhook
    void webhookCreatedStoredUsedAndClearedWhenGone() {
        // The STATUS route starts with no stored URL and use_webhook true, so the mod creates a
        // webhook there; the loop finds it among all webhooks by its channel.
        JsonNode wh = awaitValue("webhook", () -> {
            for (JsonNode w : state("/webhooks")) if (w.path("channel_id").asText().equals(STATUS)) return w;
            return null;
        });
        String id = wh.path("id").asText();
        await("stored URL", () -> ConfigManager.loadWebhookUrl(STATUS)
                .equals("https://discord.com/api/v10/webhooks/" + id + "/" + wh.path("token").asText()));

        // The stored URL is swapped on the server thread for the url field that the webhook has in
        // the Discord state, so the next chat is sent to the discord fixture.
        host.server.runAndWait(() -> ConfigManager.setWebhookUrl(STATUS, wh.path("url").asText()));
        host.console("chat alice via webhook");
        JsonNode m = awaitMsg(STATUS, "**alice**: via webhook");
        assertEquals(id, m.path("webhook_id").asText());
        // Webhook posts carry the player's name and an avatar URL that includes the player's UUID.
        assertEquals("alice", m.at("/author/username").asText());
        assertTrue(m.at("/author/avatar_url").asText().contains(alice.method_5667().toString()));
        discord.postMessage(STATUS, BOB, "after webhook");
        awaitPrinted("[broadcast] §9[Discord] §f§fbob§7: §fafter webhook");
        // The webhook's own message must not be relayed back into the game.
        assertFalse(relayedBack("via webhook"));

        // This URL names a webhook the Discord state does not hold; after the failed post the mod
        // must clear the URL both in webhooks.dat and on the live STATUS route, routes.get(1).
        host.server.runAndWait(() -> ConfigManager.setWebhookUrl(STATUS, discord.apiUrl() + "webhooks/1/gone"));
        host.console("chat alice into the void");
        await("dead webhook cleared", () -> ConfigManager.loadWebhookUrl(STATUS).isEmpty()
                && ConfigManager.get().routes.get(1).webhookUrl.isEmpty());
    }

    @Test
    void worldPlaceholdersReadTimePastOneDayWeatherAndDifficulty() {
        class_3218 w = host.server.overworld();
        String[] out = new String[2];
        String t = "{MC_TIME_RAW} {MC_TIME_24} {MC_TIME_12} {WEATHER} {DIFFICULTY}";
        // World and player fields are changed on the server thread and restored at the end, so
        // later tests on the shared server see normal weather and difficulty.
        host.server.runAndWait(() -> {
            // 3 * 24000 + 18000 = 90000 ticks; MC_TIME_RAW wraps this to 18000, dropping the three
            // full days, and with tick 0 at 06:00 that tick is midnight, so the 24-hour time is
            // 00:00.
            w.timeOfDay = 3 * 24000 + 18000;
            w.raining = w.thundering = true;
            w.difficulty = class_1267.HARD;
            // A null player still resolves world placeholders.
            out[0] = PlaceholderRegistry.resolve(t, null);
            // 24000 + 6500 gives raw 6500, which is 6.5 hours after 06:00, so 12:30; thunder off
            // with rain still on turns Storm into Rain, while the difficulty stays HARD.
            w.timeOfDay = 24000 + 6500;
            w.thundering = false;
            out[1] = PlaceholderRegistry.resolve(t, alice);
            w.raining = false;
            w.difficulty = class_1267.NORMAL;
        });
        assertEquals("18000 00:00 AM 12:00 Storm HARD", out[0]);
        assertEquals("6500 12:30 PM 12:30 Rain HARD", out[1]);
    }

    @Test
    void playerPlaceholdersReadGameModeItemsAndHealth() {
        // An item is registered under minecraft:diamond_sword so its display name can resolve to
        // Diamond Sword.
        class_1792 sword = class_7923.field_41178.register(new class_2960("minecraft", "diamond_sword"), new class_1792());
        String[] out = new String[1];
        host.server.runAndWait(() -> {
            bob.field_13974.gameMode = class_1934.field_9220;
            bob.mainHand = new class_1799(sword, 1);
            // 7.9 shows as 7 in the expected text, so HP is cut, not rounded; {NOPE} is no known
            // placeholder and stays as written, and an empty offhand shows as Empty.
            bob.health = 7.9f;
            out[0] = PlaceholderRegistry.resolve("{GAME_MODE} {ITEM_IN_HAND} {ITEM_IN_OFFHAND} {HP}/{MAX_HP} {DIMENSION} {NOPE}", bob);
            bob.field_13974.gameMode = class_1934.field_9215;
            bob.mainHand = class_1799.EMPTY;
            bob.health = 20;
        });
        assertEquals("CREATIVE Diamond Sword Empty 7/20 Overworld {NOPE}", out[0]);
    }

    @Test
    void playerCommandsRefuseTheConsole() {
        // Only lines printed after this point are counted, so output from earlier tests doesn't
        // matter.
        int n = host.server.printed.size();
        host.console("link");
        host.console("unlink");
        assertEquals(2, host.server.printed.subList(n, host.server.printed.size()).stream().filter("Players only."::equals).count());
    }

    /**
     * True when any Discord-to-game broadcast printed on the server holds the text.
     */
    static boolean relayedBack(String text) {
        return host.server.printed.stream().anyMatch(s -> s.startsWith("[broadcast] §9[Discord]") && s.contains(text));
    }
}
