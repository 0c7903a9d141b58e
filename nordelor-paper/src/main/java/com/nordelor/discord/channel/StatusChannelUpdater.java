package com.nordelor.discord.channel;

import com.nordelor.NordeLor;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.PluginConfig;
import com.nordelor.placeholder.PlaceholderRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.entities.channel.concrete.VoiceChannel;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Actualiza el NOMBRE de canales de voz con el estado del servidor,
 * resolviendo la plantilla configurada para cada canal.
 *
 * Solo renombra si el valor cambió y han pasado al menos 10 minutos
 * desde el último cambio exitoso en ese canal.
 */
public class StatusChannelUpdater extends BukkitRunnable {

    private final Map<String, String> lastValues = new ConcurrentHashMap<>();
    private final Map<String, Long> lastUpdate = new ConcurrentHashMap<>();
    private static final long DISCORD_RATE_LIMIT_MS = 600_000; // 10 minutos entre cambios de nombre

    public void start() {
        // The interval is in seconds, and Bukkit runs 20 ticks per second. So 30 seconds gives 600
        // ticks, used for both the first delay and the period.
        long ticks = ConfigManager.get().statusUpdateSeconds * 20L;
        runTaskTimer(NordeLor.getInstance(), ticks, ticks);
    }

    @Override
    public void run() {
        if (NordeLor.getInstance().getJda() == null) return;
        for (PluginConfig.StatusChannelConfig cfg : ConfigManager.get().statusChannels) {
            if (cfg.id == null || cfg.id.isEmpty()) continue;
            updateChannel(cfg);
        }
    }

    private void updateChannel(PluginConfig.StatusChannelConfig cfg) {
        String resolved = PlaceholderRegistry.resolve(cfg.template, null);

        String prev = lastValues.getOrDefault(cfg.id, "");
        // An unchanged value is skipped before the time check is made.
        if (resolved.equals(prev)) return;

        long now = System.currentTimeMillis();
        long last = lastUpdate.getOrDefault(cfg.id, 0L);
        // A channel never renamed reads 0 here, so its first change goes through at once. After
        // that, each change waits at least 600,000 ms.
        if (now - last < DISCORD_RATE_LIMIT_MS) return;

        VoiceChannel vc = NordeLor.getInstance().getJda().getVoiceChannelById(cfg.id);
        if (vc == null) return;

        vc.getManager().setName(resolved).queue(
            success -> {
                // Both maps change only on success, so a failed rename is tried again on a later
                // run.
                lastValues.put(cfg.id, resolved);
                lastUpdate.put(cfg.id, System.currentTimeMillis());
            },
            error -> NordeLor.getInstance().getLogger()
                .warning("Status channel update failed: " + error.getMessage())
        );
    }
}
