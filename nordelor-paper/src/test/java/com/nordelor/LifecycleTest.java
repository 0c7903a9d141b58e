/*
 * Runs one server through its life in the test-name order set by MethodOrderer, because each test
 * leans on what the previous ones left. That includes the webhook made at start, Newbie and BOB's
 * link, and the embed posted by /status. GENERAL is a webhook route and force_link is on, so an
 * unlinked player is kicked until linked.
 */
package com.nordelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.nordelor.config.ConfigManager;
import com.nordelor.database.PlayerDataRepository;
import com.nordelor.stubs.bukkit.BukkitHost;

import java.util.Map;
import java.util.UUID;

import net.dv8tion.jda.api.JDA;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One server's life in order: webhook route and force_link, a member leaving, the status embed, stop and restart. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class LifecycleTest extends Harness {

    @BeforeAll
    static void up() throws Exception {
        // The link keys begin with ", " so they follow assign_role_id inside CONFIG's braces.
        start(TOKEN, route(GENERAL, true, "all"), ", force_link: true, discord_url: \"discord.gg/nordelor\"");
    }

    static JsonNode embed() {
        return messages(STATUS).stream().filter(m -> m.path("embeds").size() > 0).findFirst().orElse(null);
    }

    static String field(JsonNode embed, String name) {
        for (JsonNode f : embed.at("/embeds/0/fields")) if (f.path("name").asText().equals(name)) return f.path("value").asText();
        return null;
    }

    @Test
    void a_webhookCreatedForRouteAndStored() {
        JsonNode wh = await("webhook", () -> at("/webhooks").elements().hasNext() ? at("/webhooks").elements().next() : null);
        assertEquals(GENERAL, wh.path("channel_id").asText());
        String url = "https://discord.com/api/v10/webhooks/" + wh.path("id").asText() + "/" + wh.path("token").asText();
        // Once webhooks.dat holds the URL in the form the plug-in builds, it is replaced with the
        // state's url field, so later relays through the webhook use that URL.
        await("webhooks.dat", () -> url.equals(ConfigManager.loadWebhookUrl(GENERAL)));
        ConfigManager.setWebhookUrl(GENERAL, wh.path("url").asText());
    }

    @Test
    void b_forceLinkKicksUnlinkedPlayerWithCodeAndUrl() {
        host.console("join Newbie");
        String kick = logged("[kick Newbie]");
        // The kick text carries the /link code and ends with the Discord URL after a blank line.
        // The await confirms the kick took effect before linking.
        assertTrue(kick.contains("§b/link ") && kick.endsWith("\n\n§bdiscord.gg/nordelor"), kick);
        await("kicked", () -> host.server().getPlayerExact("Newbie") == null);
        // The kicked join was counted, so the rejoin after linking reports join #2.
        assertEquals("Linked to Minecraft account Newbie!", slash(BOB, GENERAL, "link", Map.of("code", code(kick))));
        Player p = join("Newbie");
        message(GENERAL, "**Newbie** joined the server (join #2");
        assertTrue(p.isOnline());
    }

    @Test
    void c_chatThroughWebhookWithPlayerNameAndSkin() {
        Player p = host.player("Newbie");
        host.console("chat Newbie via hook");
        JsonNode m = message(GENERAL, "**Newbie**: via hook");
        assertEquals("Newbie", m.at("/author/username").asText());
        assertFalse(m.path("webhook_id").isNull());
        // The avatar URL is built from the player's UUID at size 128.
        assertEquals("https://mc-heads.net/avatar/" + p.getUniqueId() + "/128", m.at("/author/avatar_url").asText());
    }

    @Test
    void d_memberLeavingGuildIsUnlinked() {
        PlayerDataRepository repo = NordeLor.getInstance().getPlayerRepo();
        UUID id = host.player("Newbie").getUniqueId();
        assertTrue(repo.isLinked(id).join());
        // Removing BOB fires onGuildMemberRemove. The test config leaves unlink-on-leave at its
        // default.
        discord.removeMember(BOB);
        await("unlinked", () -> !repo.isLinked(id).join());
    }

    @Test
    void e_statusEmbedPostedAndRefreshed() {
        assertEquals("Status board posted!", slash(ALICE, STATUS, "status", Map.of()));
        JsonNode e = await("embed", LifecycleTest::embed);
        assertEquals("Server Status", e.at("/embeds/0/title").asText());
        assertEquals(":green_circle: Online", field(e, "Status"));
        assertTrue(field(e, "Players").contains("Newbie"));
        assertTrue(field(e, "TPS").matches("\\d+\\.\\d\\d"));
        // refresh_seconds 1 makes the board show as edited soon after posting. /status in the
        // voice channel is refused.
        await("refresh", () -> embed().path("edited").asBoolean());
        assertEquals("Use /status in a text channel.", slash(ALICE, "1200000000000000211", "status", Map.of()));
    }

    @Test
    void f_stopAnnouncesAndGoesOfflineThenRestartRestoresEmbed() throws Exception {
        // The JDA is taken before stop because shutdown nulls the manager's reference, leaving
        // this one to show SHUTDOWN.
        JDA jda = NordeLor.getInstance().getJda();
        String id = embed().path("id").asText();
        host.stop();
        assertEquals(BOT, message(GENERAL, ":octagonal_sign: Server stopped").at("/author/id").asText());
        assertEquals("🔴 Offline", at("/channels/" + STATUS + "/topic").asText());
        assertEquals(":x: Offline", field(embed(), "Status"));
        assertEquals(JDA.Status.SHUTDOWN, jda.getStatus());
        host = BukkitHost.start(dir, NordeLor.class, "plugin.yml");
        await("restored", () -> ":green_circle: Online".equals(field(embed(), "Status")));
        // After restart, the same embed is edited back to online rather than reposted, and the
        // stored webhook is reused, so each count stays at one.
        assertEquals(id, embed().path("id").asText());
        assertEquals(1, messages(STATUS).stream().filter(m -> m.path("embeds").size() > 0).count());
        assertEquals(1, at("/webhooks").size());
    }
}
