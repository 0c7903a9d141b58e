/*
 * Periodically writes a resolved template into the topic of each configured text channel. A
 * channel is skipped when its topic would not change or was last set less than five minutes ago.
 * It runs as a repeating Bukkit task, and only success callbacks record the value and time, so a
 * failed edit is retried on the next run. The serverOnline flag switches between placeholder
 * resolution and an offline rewrite of the raw template. showOffline pushes a plain offline topic
 * right away, waiting for each request in turn.
 */
package com.nordelor.discord.channel;

import com.nordelor.NordeLor;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.PluginConfig;
import com.nordelor.placeholder.PlaceholderRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Actualiza el TÓPICO de canales de texto con el estado del servidor.
 *
 * A diferencia de StatusChannelUpdater (que cambia el NOMBRE del canal),
 * este módulo modifica el tópico — el subtítulo que aparece bajo el nombre
 * en la barra de Discord.
 *
 * Intervalo mínimo entre ediciones por canal: 5 minutos.
 */
public class TopicChannelUpdater extends BukkitRunnable {

    /**
     * Last topic confirmed per channel id. An equal resolved value means no request is sent.
     */
    private final Map<String, String> lastValues = new ConcurrentHashMap<>();
    /**
     * Equals 300000 ms.
     */
    private static final long RATE_LIMIT_MS = 5 * 60 * 1000; // 5 minutos
    /**
     * Written only when updateTopic succeeds. showOffline does not record a time, so it does not
     * delay the next update.
     */
    private final Map<String, Long> lastUpdate = new ConcurrentHashMap<>();
    /**
     * While false, updateTopic rewrites the raw template instead of resolving placeholders.
     */
    private boolean serverOnline = true;

    public void start() {
        // Seconds times 20 ticks, used both as the first delay and as the period. For example, 60
        // s gives 1200 ticks.
        long ticks = ConfigManager.get().statusUpdateSeconds * 20L;
        runTaskTimer(NordeLor.getInstance(), ticks, ticks);
    }

    public void setServerOnline(boolean online) { this.serverOnline = online; }

    @Override
    public void run() {
        if (NordeLor.getInstance().getJda() == null) return;
        for (PluginConfig.TopicChannelConfig cfg : ConfigManager.get().topicChannels) {
            if (cfg.id == null || cfg.id.isEmpty()) continue;
            updateTopic(cfg);
        }
    }

    private void updateTopic(PluginConfig.TopicChannelConfig cfg) {
        String resolved;
        if (serverOnline) {
            resolved = PlaceholderRegistry.resolve(cfg.template, null);
        } else {
            // For example, "🟢 Online │ 5 players" first becomes "🔴 Offline│ 5 players", then
            // everything from "│" onward is cut, leaving "🔴 Offline".
            resolved = cfg.template
                .replaceAll("🟢[^│]*", "🔴 Offline")
                .replaceAll("│.*", "");
        }

        if (resolved.equals(lastValues.getOrDefault(cfg.id, ""))) return;
        long now = System.currentTimeMillis();
        // A channel with no recorded time compares against 0 and passes. After an update at time
        // t, a change at t+4 min waits until t+5 min.
        if (now - lastUpdate.getOrDefault(cfg.id, 0L) < RATE_LIMIT_MS) return;

        TextChannel ch = NordeLor.getInstance().getJda().getTextChannelById(cfg.id);
        if (ch == null) return;

        // The callbacks run on a JDA thread, which is why both maps are concurrent.
        ch.getManager().setTopic(resolved).queue(
            success -> {
                lastValues.put(cfg.id, resolved);
                lastUpdate.put(cfg.id, System.currentTimeMillis());
            },
            error -> NordeLor.getInstance().getLogger()
                .warning("[NordeLor] Topic update failed: " + error.getMessage())
        );
    }

    /** Pone el tópico "🔴 Offline" en todos los canales configurados. */
    public void showOffline() {
        if (NordeLor.getInstance().getJda() == null) return;
        setServerOnline(false);
        for (PluginConfig.TopicChannelConfig cfg : ConfigManager.get().topicChannels) {
            if (cfg.id == null || cfg.id.isEmpty()) continue;
            TextChannel ch = NordeLor.getInstance().getJda().getTextChannelById(cfg.id);
            if (ch == null) continue;
            String offlineTopic = "🔴 Offline";
            try {
                // complete() blocks until Discord replies. An error on one channel is ignored so
                // the remaining channels are still tried.
                ch.getManager().setTopic(offlineTopic).complete();
                // Recording the offline text means a later updateTopic that yields the same "🔴
                // Offline" skips the request.
                lastValues.put(cfg.id, offlineTopic);
            } catch (Exception ignored) {}
        }
    }
}
