package com.nordelor.discord.channel;

import com.nordelor.NordeLorFabric;
import com.nordelor.ServerContext;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.PluginConfig;
import com.nordelor.placeholder.PlaceholderRegistry;
import com.nordelor.scheduler.TickScheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.entities.channel.concrete.VoiceChannel;

/**
 * Actualiza el NOMBRE de canales de voz con el estado del servidor,
 * resolviendo la plantilla configurada para cada canal.
 *
 * Solo renombra si el valor cambió y han pasado al menos 10 minutos
 * desde el último cambio exitoso en ese canal.
 */
public class StatusChannelUpdater {

    /**
     * Last name that Discord confirmed for each channel id. Both maps are written only in the
     * success callback, so a failed rename is tried again on the next run.
     */
    private final Map<String, String> lastValues = new ConcurrentHashMap<>();
    private final Map<String, Long> lastUpdate = new ConcurrentHashMap<>();
    private static final long DISCORD_RATE_LIMIT_MS = 600_000; // 10 minutos entre cambios de nombre
    private TickScheduler.TickTask task;

    public void start() {
        // 20 ticks per second, so 60 seconds gives a 1200-tick delay and period.
        long ticks = ConfigManager.get().statusUpdateSeconds * 20L;
        task = TickScheduler.scheduleRepeating(ticks, ticks, this::run);
    }

    public void run() {
        if (NordeLorFabric.getInstance().getJda() == null) return;
        for (PluginConfig.StatusChannelConfig cfg : ConfigManager.get().statusChannels) {
            if (cfg.id == null || cfg.id.isEmpty()) continue;
            updateChannel(cfg);
        }
    }

    private void updateChannel(PluginConfig.StatusChannelConfig cfg) {
        // Resolved with no player, so only server-wide placeholders apply.
        String resolved = PlaceholderRegistry.resolve(cfg.template, null);

        String prev = lastValues.getOrDefault(cfg.id, "");
        // The default "" means an empty resolved template is never sent as a name.
        if (resolved.equals(prev)) return;

        long now = System.currentTimeMillis();
        long last = lastUpdate.getOrDefault(cfg.id, 0L);
        // A change that comes inside the 10-minute window is dropped. The next run sends it only
        // if the value is still different.
        if (now - last < DISCORD_RATE_LIMIT_MS) return;

        VoiceChannel vc = NordeLorFabric.getInstance().getJda().getVoiceChannelById(cfg.id);
        if (vc == null) return;

        vc.getManager().setName(resolved).queue(
            success -> {
                lastValues.put(cfg.id, resolved);
                lastUpdate.put(cfg.id, System.currentTimeMillis());
            },
            error -> ServerContext.getLogger()
                .warning("Status channel update failed: " + error.getMessage())
        );
    }

    public void cancel() { if (task != null) task.cancel(); }
}
