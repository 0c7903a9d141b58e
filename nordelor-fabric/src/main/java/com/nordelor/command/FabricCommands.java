/*
 * Registers the /link, /unlink and /discord commands (with a status subcommand) on the server's
 * command dispatcher. /link and /unlink accept only player sources. They start asynchronous
 * repository lookups and return 1 at once, and the player's reply is sent later from the future's
 * callback. /discord has the running bot create an invite in a chosen channel and delivers the URL
 * in JDA's success callback. /discord status replies straight away with a language message picked
 * from the config.
 */
package com.nordelor.command;

import com.nordelor.NordeLorFabric;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.LangManager;
import com.nordelor.placeholder.PlaceholderRegistry;
import com.nordelor.util.ColorUtil;

import java.util.Map;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Registers the /link, /unlink and /discord commands.
 */
public class FabricCommands {

    public static void register() {
        // The callback receives the dispatcher each time commands are built, and each call
        // registers all three literals on it.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {

            // /link
            dispatcher.register(class_2170.method_9247("link")
                    .executes(ctx -> {
                        class_2168 src = ctx.getSource();
                        class_3222 player = src.method_44023();
                        // A source with no player gets a plain reply and result 0, which marks the
                        // command as failed.
                        if (player == null) { src.method_45068(class_2561.method_43470("Players only.")); return 0; }

                        NordeLorFabric plugin = NordeLorFabric.getInstance();
                        // isLinked completes asynchronously, and the reply is sent from its
                        // thenAccept. Player messages may therefore be sent from outside the
                        // server thread.
                        plugin.getLinkManager().getRepo()
                                .isLinked(player.method_5667())
                                .thenAccept(linked -> {
                                    if (linked) {
                                        player.method_64398(class_2561.method_43470(
                                                ColorUtil.mc(LangManager.prefix() + LangManager.get("link_already_linked_mc"))));
                                    } else {
                                        // A code is generated only for unlinked players, and it is
                                        // put into the link_code message through the LINK_CODE
                                        // placeholder.
                                        plugin.getLinkManager().generateCode(player.method_5667())
                                                .thenAccept(code -> {
                                                    player.method_64398(class_2561.method_43470(
                                                            ColorUtil.mc(LangManager.prefix()
                                                                    + LangManager.get("link_code",
                                                                    Map.of("LINK_CODE", code)))));
                                                });
                                    }
                                });
                        // Returns success as soon as the lookup has started, before the player
                        // sees any reply.
                        return 1;
                    })
            );

            // /unlink
            dispatcher.register(class_2170.method_9247("unlink")
                    .executes(ctx -> {
                        class_2168 src = ctx.getSource();
                        class_3222 player = src.method_44023();
                        if (player == null) { src.method_45068(class_2561.method_43470("Players only.")); return 0; }

                        NordeLorFabric plugin = NordeLorFabric.getInstance();
                        // The stored Discord id is read before unlinking, because it is needed
                        // afterwards to find the member in each guild.
                        plugin.getPlayerRepo().getDiscordId(player.method_5667()).thenAccept(discordId -> {
                            // A null id and an empty id both count as not linked, so nothing is
                            // unlinked in either case.
                            if (discordId == null || discordId.isEmpty()) {
                                player.method_64398(class_2561.method_43470(
                                        ColorUtil.mc(LangManager.prefix() + LangManager.get("unlink_not_linked"))));
                                return;
                            }
                            // The role cleanup and the success message run only after the unlink
                            // future completes.
                            plugin.getPlayerRepo().unlinkByUUID(player.method_5667()).thenRun(() -> {
                                String roleId = ConfigManager.get().linkAssignRoleId;
                                // Role removal is skipped when no link role is configured or the
                                // bot is not running, but the unlink has already happened.
                                if (!roleId.isEmpty() && plugin.getJda() != null) {
                                    for (Guild guild : plugin.getJda().getGuilds()) {
                                        try {
                                            // complete() blocks the callback thread for each
                                            // guild. A failure, such as a user not in that guild,
                                            // is caught and the loop goes on to the next guild.
                                            Member member = guild.retrieveMemberById(discordId).complete();
                                            if (member != null) {
                                                // The role is looked up by id in each guild. A guild
                                                // without that role is skipped, and the removal is
                                                // queued without waiting for its result.
                                                Role role = guild.getRoleById(roleId);
                                                if (role != null) guild.removeRoleFromMember(member, role).queue();
                                            }
                                        } catch (Exception ignored) {}
                                    }
                                }
                                // The success message is sent after the guild loop, whether or not
                                // any role was actually removed.
                                player.method_64398(class_2561.method_43470(
                                        ColorUtil.mc(LangManager.prefix() + LangManager.get("link_unlink_success"))));
                            });
                        });
                        return 1;
                    })
            );

            // /discord [status]
            dispatcher.register(class_2170.method_9247("discord")
                    .executes(ctx -> { handleInvite(ctx.getSource()); return 1; })
                    .then(class_2170.method_9247("status")
                            .executes(ctx -> { handleStatus(ctx.getSource()); return 1; })
                    )
            );
        });
    }

    /**
     * Replies with an error when the bot is not running. Otherwise it picks a channel and asks
     * Discord for an invite; the reply arrives later from the queued request's success or error
     * callback.
     */
    private static void handleInvite(class_2168 source) {
        JDA jda = NordeLorFabric.getInstance().getJda();
        if (jda == null) {
            source.method_45068(class_2561.method_43470(
                    ColorUtil.mc(LangManager.prefix() + LangManager.get("bot_not_running"))));
            return;
        }

        String channelId = ConfigManager.get().inviteChannelId;
        // Falls back to the first route's id when no invite channel is set. For example, an empty
        // inviteChannelId with routes [A, B] uses A, while an empty inviteChannelId with no routes
        // reaches the error below.
        if (channelId.isEmpty() && !ConfigManager.get().routes.isEmpty()) {
            channelId = ConfigManager.get().routes.get(0).id;
        }
        if (channelId.isEmpty()) {
            source.method_45068(class_2561.method_43470(
                    ColorUtil.mc(LangManager.prefix() + "§cNo channel configured for invites.")));
            return;
        }

        // Returns null when the bot cannot find a text channel with that id, which gives the "not
        // found" reply.
        TextChannel ch = jda.getTextChannelById(channelId);
        if (ch == null) {
            source.method_45068(class_2561.method_43470(
                    ColorUtil.mc(LangManager.prefix() + "§cInvite channel not found.")));
            return;
        }

        // A max age of 0 gives a non-expiring invite, otherwise it lasts 86400 seconds (24 hours).
        // A max uses of 0 allows unlimited uses in both cases.
        boolean permanent = ConfigManager.get().invitePermanent;
        ch.createInvite()
                .setMaxAge(permanent ? 0 : 86400)
                .setMaxUses(0)
                .queue(
                        invite -> source.method_45068(class_2561.method_43470(
                                ColorUtil.mc(LangManager.prefix()
                                        + LangManager.get("discord_invite",
                                        Map.of("DISCORD_INVITE_URL", invite.getUrl()))))),
                        err -> source.method_45068(class_2561.method_43470(
                                ColorUtil.mc(LangManager.prefix() + "§cFailed to generate invite.")))
                );
    }

    /**
     * Uses status_online whenever at least one route is configured and status_offline when there
     * are none, then resolves placeholders in the chosen text before replying.
     */
    private static void handleStatus(class_2168 source) {
        String msg = PlaceholderRegistry.resolve(
                ConfigManager.get().routes.isEmpty()
                        ? LangManager.get("status_offline")
                        : LangManager.get("status_online"),
                null);
        source.method_45068(class_2561.method_43470(
                ColorUtil.mc(LangManager.prefix() + msg)));
    }
}
