package com.nordelor.listener;

import com.nordelor.NordeLor;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.LangManager;
import com.nordelor.config.PluginConfig;
import com.nordelor.discord.channel.MainChannelRelay;
import com.nordelor.placeholder.PlaceholderRegistry;

import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

/**
 * Handles server start and stop notifications.
 */
public class ServerLifecycleListener {

    private final MainChannelRelay relay;

    public ServerLifecycleListener(MainChannelRelay relay) {
        this.relay = relay;
    }

    /** Sends the server start message. */
    public void onStart() {
        // A null player means only server-level placeholders can resolve.
        String msg = PlaceholderRegistry.resolve(LangManager.get("msg_server_start"), null);
        relay.sendAsServer(msg);
    }

    /** Sends the server stop message synchronously (uses {@code complete()} to block). */
    public void onStop() {
        String msg = PlaceholderRegistry.resolve(LangManager.get("msg_server_stop"), null);
        // Synchronous send via bot
        NordeLor plugin = NordeLor.getInstance();

        // Set status embed to offline
        if (plugin.getStatusEmbedBuilder() != null) plugin.getStatusEmbedBuilder().showOffline();

        if (plugin.getJda() == null) return;
        for (PluginConfig.RouteConfig route : ConfigManager.get().routes) {
            // Only routes handling "server" events and having a channel id receive the stop
            // message.
            if (!route.handles("server") || route.id.isEmpty()) continue;
            TextChannel ch = plugin.getJda().getTextChannelById(route.id);
            if (ch == null) continue;
            try {
                // complete() blocks until Discord accepts the message, so it is sent before
                // shutdown proceeds. A failure on one channel does not stop the others.
                ch.sendMessage(msg).complete();
            } catch (Exception ignored) {}
        }
    }
}
