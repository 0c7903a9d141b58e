/*
 * Carries chat and server events from Minecraft to the Discord channels listed as routes in
 * config, and relays Discord chat back to players. Outgoing text is sent per matching route,
 * through that route's webhook when one is enabled and has a URL, otherwise as a plain bot
 * message. Incoming Discord messages are turned into placeholder values on JDA's thread and
 * broadcast from the tick thread. At bot start, routes that want a webhook but have no URL get one
 * created, and the new URL is written back to config so later sends use it.
 */
package com.nordelor.discord.channel;

import com.nordelor.NordeLorFabric;
import com.nordelor.ServerContext;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.LangManager;
import com.nordelor.config.PluginConfig;
import com.nordelor.discord.webhook.SkinAvatarFetcher;
import com.nordelor.discord.webhook.WebhookManager;
import com.nordelor.placeholder.PlaceholderRegistry;
import com.nordelor.scheduler.TickScheduler;
import com.nordelor.util.ColorUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Icon;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.Webhook;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.minecraft.class_3222;

/**
 * Maneja el envío de mensajes entre Minecraft y Discord.
 *
 * Rutas definidas completamente por el usuario vía config.yml.
 * Sin IDs hardcodeados. Sin lógica por nombre de canal.
 *
 * Método central: routesFor(type) → filtra por tipo y devuelve lista ordenada.
 * Todos los demás métodos públicos delegan en él.
 */
public class MainChannelRelay {

    private static final String SERVER_NAME = "Server";

    private final WebhookManager webhook;

    public MainChannelRelay(WebhookManager webhook) {
        this.webhook = webhook;
    }

    // ─── Envío de chat de jugador (con webhook si el canal lo tiene activo) ───

    public void sendPlayerChat(String template, class_3222 player, Map<String, String> extra) {
        // The template is resolved once for this player and reused for every chat route.
        String content = PlaceholderRegistry.resolve(template, player, extra);
        for (PluginConfig.RouteConfig route : routesFor("chat")) {
            // A webhook post needs the player, since its username is method_7334().getName() and
            // its avatar comes from SkinAvatarFetcher; with a null player the route falls back to
            // a bot message.
            if (route.useWebhook && !route.webhookUrl.isEmpty() && player != null) {
                String avatarUrl = SkinAvatarFetcher.getAvatarUrl(player.method_5667(), player.method_7334().getName());
                webhook.sendToUrl(route.webhookUrl, player.method_7334().getName(), avatarUrl, content);
            } else {
                sendBot(route.id, content);
            }
        }
    }

    // ─── Eventos de servidor ───

    /** Alias de sendByType("server", ...). */
    public void sendAsServer(String resolvedMessage) {
        sendByType("server", resolvedMessage);
    }

    /** Envía un mensaje a todos los canales configurados para este tipo de evento (webhook si está activo, si no bot). */
    public void sendByType(String type, String resolvedMessage) {
        for (PluginConfig.RouteConfig route : routesFor(type)) {
            if (route.useWebhook && !route.webhookUrl.isEmpty()) {
                // Webhook posts for these events always show the name Server and no avatar.
                webhook.sendToUrl(route.webhookUrl, SERVER_NAME, null, resolvedMessage);
            } else {
                sendBot(route.id, resolvedMessage);
            }
        }
    }

    // ─── Entrada desde Discord → Minecraft ───

    public void handleDiscordMessage(Message msg) {
        // Identidad completa para que {DISCORD_USER}, {DISCORD_NICK}, {DISCORD_ROLE} funcionen
        String discordUser = msg.getAuthor().getName();
        // Without a member the nickname falls back to the account name.
        String discordNick = msg.getMember() != null
            ? msg.getMember().getEffectiveName() : discordUser;
        String roleName;
        String roleColor;
        if (msg.getMember() != null && !msg.getMember().getRoles().isEmpty()) {
            // Takes the first role of the list JDA returns; with no member or no roles the role
            // name is empty and the colour is §f.
            Role role = msg.getMember().getRoles().get(0);
            roleName  = role.getName();
            roleColor = ColorUtil.discordColorToMc(role.getColorRaw());
        } else {
            roleName  = "";
            roleColor = "§f";
        }
        // Message fields are read here, on JDA's thread, and only the captured strings are handed
        // to the tick task.
        String chatContent = msg.getContentDisplay();

        TickScheduler.scheduleOnce(0L, () -> {
            Map<String, String> extra = new HashMap<>();
            extra.put("DISCORD_USER",       discordUser);
            extra.put("DISCORD_NICK",       discordNick);
            // The trailing space lets a template put the role directly before the name: role Admin
            // gives "Admin ", and with no role nothing is left behind.
            extra.put("DISCORD_ROLE",       roleName.isEmpty() ? "" : roleName + " ");
            extra.put("DISCORD_ROLE_COLOR", roleColor);
            extra.put("CHAT_MESSAGE",       chatContent);
            String mcMessage = PlaceholderRegistry.resolve(
                LangManager.get("msg_chat_discord_to_mc"), null, extra);
            // ColorUtil.mc runs over the whole resolved line, language text and inserted values
            // alike.
            ServerContext.broadcastMessage(ColorUtil.mc(mcMessage));
        });
    }

    // ─── Inicialización del servidor ───

    public void ensureWebhooksForGuild(Guild guild) {
        // The icon is looked up once and shared by every webhook created for this guild.
        File iconFile = findServerIcon();

        for (PluginConfig.RouteConfig route : ConfigManager.get().routes) {
            if (!route.useWebhook) continue;

            // A stored URL is only logged here, not contacted.
            if (!route.webhookUrl.isEmpty()) {
                ServerContext.getLogger()
                    .info("[NordeLor] Webhook OK for channel " + route.id);
                continue;
            }

            // The channel is looked up within the given guild only.
            TextChannel ch = guild.getTextChannelById(route.id);
            if (ch == null) {
                ServerContext.getLogger()
                    .warning("[NordeLor] Channel " + route.id + " not found for webhook creation.");
                continue;
            }

            createWebhook(ch, route, iconFile);
        }
    }

    private void createWebhook(TextChannel channel, PluginConfig.RouteConfig route, File iconFile) {
        var self = channel.getGuild().getSelfMember();
        // Without MANAGE_WEBHOOKS the creation request would fail, so the permission is checked
        // first and its absence logged at severe level.
        if (!self.hasPermission(channel, Permission.MANAGE_WEBHOOKS)) {
            ServerContext.getLogger()
                .severe("[NordeLor] Missing MANAGE_WEBHOOKS in #" + channel.getName() + "!");
            return;
        }

        ServerContext.getLogger()
            .info("[NordeLor] Creating webhook in #" + channel.getName() + "...");
        // Creation is asynchronous; on failure only an error is logged and the route keeps its
        // empty URL, so the next call for this guild tries again.
        channel.createWebhook("DisPort")
            .queue(wh -> {
                setWebhookAvatar(wh, iconFile);
                // The avatar update is queued first, and the URL is saved on the tick thread
                // rather than in JDA's callback thread.
                TickScheduler.scheduleOnce(0L, () -> {
                    ConfigManager.setWebhookUrl(route.id, wh.getUrl());
                    ServerContext.getLogger()
                        .info("[NordeLor] Webhook created for #" + channel.getName() + ": " + wh.getUrl());
                });
            }, err -> ServerContext.getLogger()
                .severe("[NordeLor] Webhook creation FAILED for #" + channel.getName() + ": " + err.getMessage()));
    }

    // ─── Helpers internos ───

    /** Rutas activas filtrando por tipo de evento. */
    private static List<PluginConfig.RouteConfig> routesFor(String type) {
        // Keeps config order and drops routes with an empty id, so callers never send to an empty
        // channel id.
        return ConfigManager.get().routes.stream()
                .filter(r -> !r.id.isEmpty() && r.handles(type))
                .toList();
    }

    private void sendBot(String channelId, String content) {
        NordeLorFabric plugin = NordeLorFabric.getInstance();
        // Does nothing when the bot is not running or the id is empty, and drops the message when
        // no text channel has this id.
        if (plugin.getJda() == null || channelId.isEmpty()) return;
        TextChannel ch = plugin.getJda().getTextChannelById(channelId);
        if (ch != null) ch.sendMessage(content).queue();
    }

    private static void setWebhookAvatar(Webhook wh, File iconFile) {
        // Without an icon file the webhook's avatar is left unchanged.
        if (iconFile == null || !iconFile.exists()) return;
        try {
            // Icon.from reads the file and can throw; that is logged as a warning instead of
            // aborting webhook setup.
            wh.getManager().setAvatar(Icon.from(iconFile)).queue();
        } catch (Exception e) {
            ServerContext.getLogger()
                .warning("[NordeLor] Could not set webhook avatar: " + e.getMessage());
        }
    }

    private static File findServerIcon() {
        File f = new File(ServerContext.getDataDir().toFile(), "server_icon.png");
        if (f.exists()) return f;
        // Fallback: server-icon.png en la raíz del servidor
        File root = ServerContext.getDataDir().toFile()
            .getParentFile().getParentFile(); // …/config/nordelor/ → servidor root
        // The fallback climbs two levels from the data directory, for example from
        // /srv/config/nordelor to /srv, and looks for server-icon.png there; null comes back when
        // neither file exists.
        f = new File(root, "server-icon.png");
        return f.exists() ? f : null;
    }
}
