/*
 * Looks up the caller's Minecraft UUID from their Discord id, removes the stored link, takes off
 * the configured linked role, and tells the Discord user and, if online, the Minecraft player. The
 * reply is deferred as ephemeral first, so every later message goes through the interaction hook.
 * Failures in any step of the chain end in one generic error reply.
 */
package com.nordelor.discord.command;

import com.nordelor.NordeLorFabric;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.LangManager;
import com.nordelor.util.ColorUtil;

import java.util.concurrent.CompletableFuture;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Handles the Discord /unlink slash command.
 */
public class UnlinkSlashCommand {

    public static void handle(SlashCommandInteractionEvent event) {
        String discordId = event.getUser().getId();

        event.deferReply(true).queue();

        NordeLorFabric plugin = NordeLorFabric.getInstance();

        plugin.getPlayerRepo().getMCUUID(discordId).thenCompose(uuid -> {
            // A null UUID means no link exists for this Discord id, so the chain ends early and
            // skips the unlink and role removal.
            if (uuid == null) {
                event.getHook().sendMessage(LangManager.get("unlink_not_linked")).queue();
                return CompletableFuture.<Void>completedFuture(null);
            }

            // The role removal and messages run only after the unlink future completes.
            return plugin.getPlayerRepo().unlinkByDiscordId(discordId).thenRun(() -> {

                // Remove linked role
                String roleId = ConfigManager.get().linkAssignRoleId;
                // An empty configured role id turns role removal off. Any failure while fetching
                // the member or role is swallowed, so the success reply below is still sent.
                if (!roleId.isEmpty() && plugin.getJda() != null) {
                    try {
                        Guild guild = event.getGuild();
                        if (guild != null) {
                            // complete() blocks until Discord returns the member, so the role can
                            // be removed from it right away.
                            Member member = guild.retrieveMemberById(discordId).complete();
                            if (member != null) {
                                Role role = guild.getRoleById(roleId);
                                if (role != null) guild.removeRoleFromMember(member, role).queue();
                            }
                        }
                    } catch (Exception ignored) {}
                }

                event.getHook().sendMessage(LangManager.get("link_unlink_success")).queue();

                // Notify Minecraft side
                class_3222 player =
                    plugin.getServer().method_3760().method_14602(uuid);
                // A null player means the account is not online, so only the Discord side is told.
                if (player != null) {
                    player.method_64398(class_2561.method_43470(
                        ColorUtil.mc(
                            LangManager.prefix() +
                            LangManager.get("link_unlink_success"))));
                }
            });
        }).exceptionally(ex -> {
            // Handles failures in the UUID lookup, the unlink and the thenRun chain.
            event.getHook().sendMessage("An error occurred. Please try again.").queue();
            return null;
        });
    }
}
