package com.nordelor.listener;

import com.nordelor.NordeLor;
import com.nordelor.config.LangManager;
import com.nordelor.discord.channel.MainChannelRelay;
import com.nordelor.util.ColorUtil;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Listens for {@link AsyncPlayerChatEvent} and relays the chat line to Discord.
 */
public class PlayerChatListener implements Listener {

    private final MainChannelRelay relay;

    public PlayerChatListener(MainChannelRelay relay) {
        this.relay = relay;
    }

    /**
     * MONITOR with ignoreCancelled relays only chat that other plugins let through.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();
        // Color codes are stripped before the text leaves the game.
        String content = ColorUtil.strip(event.getMessage());

        Map<String, String> extra = new HashMap<>();
        extra.put("CHAT_MESSAGE", content);
        // The map is built on the chat thread and captured unchanged by the scheduled task.
        extra.put("MCID", p.getName());

        // The event fires off the main thread; placeholders read Bukkit state, so the relay runs
        // on the main thread, skipping a sender who left in between.
        Bukkit.getScheduler().runTask(NordeLor.getInstance(), () -> {
            if (!p.isOnline()) return;
            relay.sendPlayerChat(LangManager.get("msg_chat_mc_to_discord"), p, extra);
        });
    }
}
