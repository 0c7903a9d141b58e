/*
 * Handles the Discord unlink command: it defers an ephemeral reply, looks up the Minecraft UUID
 * linked to the caller's Discord ID, and if one exists removes the link, takes the configured role
 * off the member and tells the Discord user and, if online, the Minecraft player. Both repository
 * calls return futures joined with thenCompose, so a failure in either the lookup or the unlink
 * reaches the single error reply at the end.
 */
package com.nordelor.discord.command;

import com.nordelor.NordeLor;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.LangManager;
import com.nordelor.util.ColorUtil;

import java.util.concurrent.CompletableFuture;

import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class UnlinkSlashCommand {

    public static void handle(SlashCommandInteractionEvent event) {
        String discordId = event.getUser().getId();
        // Deferring first gives the repository lookup time to finish; every later reply must go
        // through the hook.
        event.deferReply(true).queue();

        NordeLor plugin = NordeLor.getInstance();
        plugin.getPlayerRepo().getMCUUID(discordId)
            .thenCompose(uuid -> {
                // No linked UUID means there is nothing to remove; returning a completed future
                // ends the chain without reaching the error handler.
                if (uuid == null) {
                    event.getHook().sendMessage(LangManager.get("unlink_not_linked")).queue();
                    return CompletableFuture.<Void>completedFuture(null);
                }

                // Returned so that a failed unlink reaches the error reply below.
                return plugin.getPlayerRepo().unlinkByDiscordId(discordId)
                    .thenRun(() -> {
                        // Remove assign role
                        String roleId = ConfigManager.get().linkAssignRoleId;
                        // Role removal is skipped when no role ID is configured or the bot is not
                        // connected; any exception from the member lookup or role removal is
                        // swallowed, so the success message is still sent.
                        if (!roleId.isEmpty() && plugin.getJda() != null) {
                            try {
                                var guild = event.getGuild();
                                if (guild != null) {
                                    // complete() blocks the thread running this continuation until
                                    // Discord returns the member.
                                    var member = guild.retrieveMemberById(discordId).complete();
                                    if (member != null) {
                                        var role = guild.getRoleById(roleId);
                                        if (role != null) guild.removeRoleFromMember(member, role).queue();
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                        event.getHook().sendMessage(LangManager.get("link_unlink_success")).queue();
                        // Notify the MC player
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // Runs on the main thread because it touches Bukkit players; an
                            // offline player simply gets no message.
                            Player player = Bukkit.getPlayer(uuid);
                            if (player != null)
                                player.sendMessage(ColorUtil.mc(LangManager.prefix()
                                    + LangManager.get("link_unlink_success")));
                        });
                    });
            })
            .exceptionally(ex -> {
                // Reached when the UUID lookup or the unlink future fails.
                event.getHook().sendMessage("An error occurred. Please try again.").queue();
                return null;
            });
    }
}
