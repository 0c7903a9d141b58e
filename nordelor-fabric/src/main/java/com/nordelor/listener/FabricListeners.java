/*
 * Hooks chat, join, disconnect and server-stop events and relays each one as a Discord message; it
 * also exposes a start notification for callers to invoke. Join handling is a chain of futures
 * from the player repository. It records the join, can require an account link, and then looks up
 * the first-join date and consecutive days before it composes the message. Chat and join messages
 * are sent from a task given to TickScheduler.scheduleOnce, which first rechecks the player's
 * method_14239(). Quit, start and stop messages are sent directly.
 */
package com.nordelor.listener;

import com.nordelor.NordeLorFabric;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.LangManager;
import com.nordelor.discord.DiscordEventListener;
import com.nordelor.discord.channel.MainChannelRelay;
import com.nordelor.placeholder.PlaceholderRegistry;
import com.nordelor.scheduler.TickScheduler;
import com.nordelor.util.ColorUtil;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class FabricListeners {

    /**
     * Registers all Minecraft -&gt; Discord player event listeners.
     * Chat uses the Fabric API message event.
     * Join/quit are hooked via {@link ServerPlayConnectionEvents}.
     */
    public static void register(MainChannelRelay relay) {
        registerChat      (relay);
        registerJoinQuit  (relay);
        registerLifecycle (relay);
    }

    private static void registerChat(MainChannelRelay relay) {
        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
            // The text is color-stripped and copied into extra when the event fires, so the
            // deferred task sends what was said even though it runs later.
            String content = ColorUtil.strip(message.method_46291().getString());
            String name    = sender.method_7334().getName();

            Map<String, String> extra = new HashMap<>();
            extra.put("CHAT_MESSAGE", content);
            extra.put("MCID",         name);

            // The send is deferred through TickScheduler with zero delay and is skipped if
            // sender.method_14239() is true by then. sendPlayerChat receives the raw template, the
            // sender and extra, not a resolved string.
            TickScheduler.scheduleOnce(0L, () -> {
                if (sender.method_14239()) return;
                relay.sendPlayerChat(LangManager.get("msg_chat_mc_to_discord"), sender, extra);
            });
        });
    }

    private static void registerJoinQuit(MainChannelRelay relay) {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 p = handler.field_14140;
            NordeLorFabric plugin = NordeLorFabric.getInstance();

            // upsertJoin completes with the join count that the notification later reports;
            // everything after it runs in callbacks on that future, so the join event itself does
            // not wait.
            plugin.getPlayerRepo().upsertJoin(p.method_5667(), p.method_7334().getName())
                    .thenAccept(joinCount -> {
                        // With linkForce on, an unlinked player gets a generated code and no join
                        // notification; a linked player falls through to the normal notification.
                        if (ConfigManager.get().linkForce) {
                            plugin.getPlayerRepo().isLinked(p.method_5667()).thenAccept(linked -> {
                                if (!linked) {
                                    // The code's future completes outside the scheduler, so the
                                    // call on field_13987 goes through TickScheduler and is
                                    // skipped if p.method_14239() is already true.
                                    plugin.getLinkManager().generateCode(p.method_5667())
                                            .thenAccept(code -> TickScheduler.scheduleOnce(0L, () -> {
                                                if (!p.method_14239()) {
                                                    p.field_13987.method_52396(
                                                            class_2561.method_43470(
                                                                    ColorUtil.mc(DiscordEventListener
                                                                            .buildForceLinkKickMessage(code))));
                                                }
                                            }));
                                    // Returning here keeps an unlinked player from also being
                                    // announced.
                                    return;
                                }
                                sendJoinNotification(p, joinCount, plugin, relay);
                            });
                            // Ends the linkForce branch so the notification below doesn't also
                            // run; without it a linked player would be announced twice.
                            return;
                        }
                        sendJoinNotification(p, joinCount, plugin, relay);
                    });
        });

        // Quit messages are resolved and sent as soon as the event fires, with no scheduling and
        // no link check; Map.of makes this extra map read-only.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            class_3222 p = handler.field_14140;
            Map<String, String> extra = Map.of("MCID", p.method_7334().getName());
            String msg = PlaceholderRegistry.resolve(LangManager.get("msg_player_quit"), p, extra);
            relay.sendAsServer(msg);
        });
    }

    /**
     * Fetches the first-join date and then the consecutive days, one after the other, before it
     * builds the extra map.
     */
    private static void sendJoinNotification(class_3222 p, int joinCount,
                                              NordeLorFabric plugin, MainChannelRelay relay) {
        plugin.getPlayerRepo().getFirstJoinDate(p.method_5667())
                .thenAccept(firstDate -> plugin.getPlayerRepo().getConsecutiveDays(p.method_5667())
                        .thenAccept(consecutive -> {
                            Map<String, String> extra = new HashMap<>();
                            extra.put("JOIN_COUNT",       String.valueOf(joinCount));
                            extra.put("MCID",             p.method_7334().getName());
                            extra.put("FIRST_JOIN_DATE",  firstDate);
                            extra.put("CONSECUTIVE_DAYS", String.valueOf(consecutive));

                            // Only a count of exactly 1 selects the first-join template; for
                            // example, 1 gives msg_player_join_first and 5 gives msg_player_join.
                            String template = (joinCount == 1)
                                    ? LangManager.get("msg_player_join_first")
                                    : LangManager.get("msg_player_join");

                            // Resolution happens inside the scheduled task, so values such as
                            // position or online count are read when the task runs, and nothing is
                            // sent if p.method_14239() is true at that point.
                            TickScheduler.scheduleOnce(0L, () -> {
                                if (p.method_14239()) return;
                                String msg = PlaceholderRegistry.resolve(template, p, extra);
                                relay.sendAsServer(msg);
                            });
                        }));
    }

    /**
     * Resolves with no player, so only the Discord, server and time values (time from the first
     * loaded world) fill the template; the status embed restore starts after the message is handed
     * to the relay.
     */
    public static void sendServerStartNotification(MainChannelRelay relay) {
        String msg = PlaceholderRegistry.resolve(LangManager.get("msg_server_start"), null);
        relay.sendAsServer(msg);
        NordeLorFabric.getInstance().getStatusEmbedBuilder().loadAndTryRestore();
    }

    private static void registerLifecycle(MainChannelRelay relay) {
        // The stop notice does not go through MainChannelRelay; it goes straight to each routed
        // channel through JDA.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            String msg = PlaceholderRegistry.resolve(LangManager.get("msg_server_stop"), null);
            // Show offline on status embed and send the stop message synchronously
            // to each channel routed for server events.
            if (NordeLorFabric.getInstance().getStatusEmbedBuilder() != null)
                NordeLorFabric.getInstance().getStatusEmbedBuilder().showOffline();
            var jda = NordeLorFabric.getInstance().getJda();
            // Without a JDA instance the stop message is never sent, although the embed has
            // already been asked to show offline.
            if (jda == null) return;
            for (var route : ConfigManager.get().routes) {
                // Routes that don't handle "server" or that have an empty channel id are skipped,
                // and a channel id that resolves to null is skipped silently.
                if (!route.handles("server") || route.id.isEmpty()) continue;
                var ch = jda.getTextChannelById(route.id);
                if (ch != null) {
                    // complete() blocks until Discord answers, so the message goes out before
                    // stopping continues; a failure on one channel is swallowed so the remaining
                    // routes are still tried.
                    try { ch.sendMessage(msg).complete(); } catch (Exception ignored) {}
                }
            }
        });
    }
}
