/*
 * Relays player joins and quits to Discord as server messages. A join first records the visit in
 * the repository, whose future yields the join count. When link forcing is on, unlinked players
 * are kicked with a freshly generated link code, and linked players get the normal notification.
 * The join notification chains two more lookups, first-join date and consecutive days, then picks
 * the first-join or regular template and resolves it on the main thread. Quit messages are
 * resolved and sent at once on the event thread.
 */
package com.nordelor.listener;

import com.nordelor.NordeLor;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.LangManager;
import com.nordelor.discord.DiscordEventListener;
import com.nordelor.discord.channel.MainChannelRelay;
import com.nordelor.placeholder.PlaceholderRegistry;
import com.nordelor.util.ColorUtil;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Listens for player join (including first-ever join) and quit events to relay them to the
 * Discord main channel, and optionally enforces account linking.
 */
public class PlayerJoinQuitListener implements Listener {

    private final MainChannelRelay relay;

    public PlayerJoinQuitListener(MainChannelRelay relay) {
        this.relay = relay;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        NordeLor plugin = NordeLor.getInstance();

        // Update DB; get resulting join_count
        plugin.getPlayerRepo().upsertJoin(p.getUniqueId(), p.getName())
                .thenAccept(joinCount -> {

                    // Link enforcement: kick if unlinked and force-link enabled
                    if (ConfigManager.get().linkForce) {
                        // The link check runs inside the upsert's continuation, so it happens
                        // after the join is recorded.
                        plugin.getPlayerRepo().isLinked(p.getUniqueId()).thenAccept(linked -> {
                            if (!linked) {
                                // Each unlinked join generates and stores a new code.
                                plugin.getLinkManager().generateCode(p.getUniqueId())
                                        .thenAccept(code -> Bukkit.getScheduler().runTask(plugin, () -> {
                                            // The player may have left while the futures ran. The
                                            // kick is scheduled with runTask so it happens on the
                                            // main thread.
                                            if (!p.isOnline()) return;
                                            String kickMsg = DiscordEventListener
                                                    .buildForceLinkKickMessage(code);
                                            p.kickPlayer(ColorUtil.mc(kickMsg));
                                        }));
                                // Unlinked players get no join notification.
                                return;
                            }
                            // Linked
                            sendJoinNotification(p, joinCount, plugin);
                        });
                    } else {
                        // With forcing off, every join is announced.
                        sendJoinNotification(p, joinCount, plugin);
                    }
                });
    }

    /** Sends the join notification with join statistics. */
    private void sendJoinNotification(Player p, int joinCount, NordeLor plugin) {
        // The lookups are nested so both values are available together. This code runs on whatever
        // thread completes the futures.
        plugin.getPlayerRepo().getFirstJoinDate(p.getUniqueId()).thenAccept(firstDate ->
                plugin.getPlayerRepo().getConsecutiveDays(p.getUniqueId()).thenAccept(consecutive -> {
                    Map<String, String> extra = new HashMap<>();
                    extra.put("JOIN_COUNT", String.valueOf(joinCount));
                    extra.put("MCID", p.getName());
                    extra.put("FIRST_JOIN_DATE", firstDate);
                    extra.put("CONSECUTIVE_DAYS", String.valueOf(consecutive));

                    // A joinCount of 1 selects the first-join template. For example, count 1 uses
                    // msg_player_join_first, and count 5 uses msg_player_join.
                    String template = joinCount == 1
                            ? LangManager.get("msg_player_join_first")
                            : LangManager.get("msg_player_join");

                    // Must run on main thread for Bukkit API calls
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Skips the message if the player left before this task ran.
                        if (!p.isOnline()) return;
                        String msg = PlaceholderRegistry.resolve(template, p, extra);
                        relay.sendAsServer(msg);
                    });
                }));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        // The quit message is built synchronously, while the player object is still available to
        // the resolver.
        Map<String, String> extra = Map.of("MCID", p.getName());
        String msg = PlaceholderRegistry.resolve(LangManager.get("msg_player_quit"), p, extra);
        relay.sendAsServer(msg);
    }
}
