/*
 * Handles the /discord command, which has two behaviours. With a first argument of status, it
 * fills in the online or offline status template and sends it. With any other argument or none, it
 * asks the bot to create an invite for the configured channel. If no invite channel is set, it
 * uses the first route's channel instead. It then sends the link from the main thread.
 */
package com.nordelor.command;

import com.nordelor.NordeLor;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.LangManager;
import com.nordelor.placeholder.PlaceholderRegistry;
import com.nordelor.util.ColorUtil;

import java.util.Map;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /discord [status]
 */
public class DiscordCommand implements CommandExecutor {

    /**
     * The first permanent invite created is reused for the lifetime of this executor, even if the
     * config changes later. A one-day invite is not kept, as it stops working after a day.
     */
    private String cachedInviteUrl = null;

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        // Only a first argument equal to status, ignoring case, reaches handleStatus; any other
        // argument falls through to the invite.
        if (args.length > 0 && args[0].equalsIgnoreCase("status")) {
            handleStatus(sender);
            return true;
        }
        handleInvite(sender);
        return true;
    }

    private void handleInvite(CommandSender sender) {
        JDA jda = NordeLor.getInstance().getJda();
        if (jda == null) {
            sender.sendMessage(ColorUtil.mc(LangManager.prefix()
                    + LangManager.get("bot_not_running")));
            return;
        }

        // This is non-null only after a permanent invite was created, so one-day invites are
        // requested again on every call.
        if (cachedInviteUrl != null) {
            sender.sendMessage(ColorUtil.mc(LangManager.prefix()
                    + LangManager.get("discord_invite",
                    Map.of("DISCORD_INVITE_URL", cachedInviteUrl))));
            return;
        }

        // An empty inviteChannelId falls back to the id of the first configured route; if there
        // are no routes either, the check below reports an error.
        String channelId = ConfigManager.get().inviteChannelId;
        if (channelId.isEmpty() && !ConfigManager.get().routes.isEmpty()) {
            channelId = ConfigManager.get().routes.get(0).id;
        }
        if (channelId.isEmpty()) {
            sender.sendMessage(ColorUtil.mc(LangManager.prefix()
                    + "§cNo channel configured for invites."));
            return;
        }

        // Null covers both an unknown id and an id that is not a text channel visible to the bot.
        TextChannel ch = jda.getTextChannelById(channelId);
        if (ch == null) {
            sender.sendMessage(ColorUtil.mc(LangManager.prefix()
                    + "§cInvite channel not found."));
            return;
        }

        boolean permanent = ConfigManager.get().invitePermanent;

        // Max age 0 makes the invite never expire, and 86400 seconds limits it to one day; max
        // uses 0 means unlimited uses.
        ch.createInvite()
                .setMaxAge(permanent ? 0 : 86400)
                .setMaxUses(0)
                .queue(invite -> {
                    // This callback runs on a JDA thread, so the cache is written there and the
                    // chat message is handed to the main thread with runTask.
                    if (permanent) cachedInviteUrl = invite.getUrl();
                    Bukkit.getScheduler().runTask(NordeLor.getInstance(), () ->
                            sender.sendMessage(ColorUtil.mc(LangManager.prefix()
                                    + LangManager.get("discord_invite",
                                    Map.of("DISCORD_INVITE_URL", invite.getUrl())))));
                }, err -> sender.sendMessage(ColorUtil.mc(LangManager.prefix()
                        + "§cFailed to generate invite.")));
    }

    private void handleStatus(CommandSender sender) {
        // An empty online player list picks the status_offline template, otherwise status_online;
        // resolve is called with a null second argument.
        String msg = PlaceholderRegistry.resolve(
                Bukkit.getOnlinePlayers().isEmpty()
                        ? LangManager.get("status_offline")
                        : LangManager.get("status_online"),
                null);
        sender.sendMessage(ColorUtil.mc(LangManager.prefix() + msg));
    }
}
