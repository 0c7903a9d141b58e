/*
 * Routes Discord gateway events into the server: a guild message is either run as a console
 * command from the log channel or relayed as chat from a chat route, slash commands go by name to
 * their handlers, and a member leaving can drop that member's link. Each handler reads the live
 * config on every call, so config changes apply without recreating the listener. The static
 * kick-message builder needs no listener instance.
 */
package com.nordelor.discord;

import com.nordelor.NordeLorFabric;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.LangManager;
import com.nordelor.config.PluginConfig;
import com.nordelor.discord.channel.LogChannelRelay;
import com.nordelor.discord.channel.MainChannelRelay;
import com.nordelor.discord.command.LinkSlashCommand;
import com.nordelor.discord.command.StatusSlashCommand;
import com.nordelor.discord.command.UnlinkSlashCommand;
import com.nordelor.link.LinkManager;

import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRemoveEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

/**
 * Discord → Minecraft: chat in route channels, console commands in the log channel, slash
 * commands and members leaving the guild.
 */
public class DiscordEventListener extends ListenerAdapter {

    private final MainChannelRelay mainRelay;
    private final LogChannelRelay logRelay;
    private final LinkManager linkManager;

    public DiscordEventListener(MainChannelRelay mainRelay, LogChannelRelay logRelay, LinkManager linkManager) {
        this.mainRelay = mainRelay;
        this.logRelay = logRelay;
        this.linkManager = linkManager;
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // The bot's own messages (relayed chat, log batches) and webhook posts are never taken back
        // in, or they would echo forever.
        if (!event.isFromGuild() || event.getAuthor().isBot() || event.isWebhookMessage()) return;
        String channelId = event.getChannel().getId();
        PluginConfig cfg = ConfigManager.get();

        // The log channel is checked before any route, so a channel set as both only ever runs
        // commands.
        if (channelId.equals(cfg.logChannelId)) {
            if (hasCommandRole(event.getMember(), cfg.logCommandRoles)) {
                logRelay.executeCommand(event.getMessage().getContentRaw(), event.getAuthor().getId());
            }
            // Returns even when the author lacks a command role, so a log-channel message is never
            // relayed as chat.
            return;
        }
        for (PluginConfig.RouteConfig route : cfg.routes) {
            if (route.id.equals(channelId) && route.handles("chat")) {
                mainRelay.handleDiscordMessage(event.getMessage());
                // Stopping at the first matching route broadcasts the message once, even when
                // several routes share this channel id.
                return;
            }
        }
    }

    /** An empty role list means no restriction. */
    private static boolean hasCommandRole(Member member, List<String> roleIds) {
        if (roleIds.isEmpty()) return true;
        // Otherwise the author needs at least one role whose id is in the list; a null member
        // fails the check.
        return member != null && member.getRoles().stream().anyMatch(r -> roleIds.contains(r.getId()));
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Command names not listed here are ignored.
        switch (event.getName()) {
            case "link"   -> LinkSlashCommand.handle(event, linkManager);
            case "unlink" -> UnlinkSlashCommand.handle(event);
            case "status" -> StatusSlashCommand.handle(event);
            default -> {}
        }
    }

    @Override
    public void onGuildMemberRemove(GuildMemberRemoveEvent event) {
        if (!ConfigManager.get().linkUnlinkOnDiscordLeave) return;
        NordeLorFabric.getInstance().getPlayerRepo().unlinkByDiscordId(event.getUser().getId());
    }

    /**
     * Kick text for an unlinked player under link.force_link; callers apply ColorUtil.mc.
     */
    public static String buildForceLinkKickMessage(String code) {
        PluginConfig cfg = ConfigManager.get();
        String msg = LangManager.get("link_force_kick", Map.of("LINK_CODE", code));
        // The URL goes on its own line after a blank line, with the &b colour prefix, only when
        // showing it is enabled and a URL is set; otherwise the text is just the language entry
        // with LINK_CODE filled in.
        if (cfg.linkShowDiscordUrlInKick && !cfg.linkDiscordUrl.isEmpty()) {
            msg += "\n\n&b" + cfg.linkDiscordUrl;
        }
        return msg;
    }
}
