package com.nordelor.discord.channel;

import com.nordelor.NordeLorFabric;
import com.nordelor.ServerContext;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.PluginConfig;
import com.nordelor.placeholder.PlaceholderRegistry;
import com.nordelor.scheduler.TickScheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

/**
 * Updates Discord channel topics at a set interval.
 */
public class TopicChannelUpdater {

    /**
     * Last topic text that Discord confirmed for each channel id; it is written only after an edit
     * succeeded (the callback or showOffline), so a failed edit is retried on the next run.
     */
    private final Map<String, String> lastValues = new ConcurrentHashMap<>();
    private static final long RATE_LIMIT_MS = 300_000L; // 5 minutes
    /**
     * Time of the last confirmed topic edit for each channel id; a missing entry counts as 0, so
     * the first edit is never held back.
     */
    private final Map<String, Long> lastUpdate = new ConcurrentHashMap<>();
    private boolean serverOnline = true;
    private TickScheduler.TickTask task;

    public void start() {
        // Seconds become server ticks at 20 per second, so 60 seconds gives a 1200-tick delay and
        // period.
        long ticks = ConfigManager.get().statusUpdateSeconds * 20L;
        task = TickScheduler.scheduleRepeating(ticks, ticks, this::run);
    }

    public void setServerOnline(boolean online) { this.serverOnline = online; }

    /**
     * Runs once per scheduled tick interval and does nothing until a JDA instance exists.
     */
    private void run() {
        JDA jda = NordeLorFabric.getInstance().getJda();
        if (jda == null) return;

        for (PluginConfig.TopicChannelConfig cfg : ConfigManager.get().topicChannels) {
            if (cfg.id == null || cfg.id.isEmpty()) continue;
            updateTopic(cfg, jda);
        }
    }

    private void updateTopic(PluginConfig.TopicChannelConfig cfg, JDA jda) {
        // While offline, the template is not resolved and the fixed offline text is used instead.
        String resolved = serverOnline
            ? PlaceholderRegistry.resolve(cfg.template, null)
            : "🔴 Offline";

        // Skip if value hasn't changed
        if (resolved.equals(lastValues.getOrDefault(cfg.id, ""))) return;

        // Rate-limit (5-minute cooldown)
        long now = System.currentTimeMillis();
        // Both the change check and the cooldown must pass. A change that arrives inside the
        // 5-minute window is dropped, and the next run retries it only if the text is still
        // different.
        if (now - lastUpdate.getOrDefault(cfg.id, 0L) < RATE_LIMIT_MS) return;

        TextChannel ch = jda.getTextChannelById(cfg.id);
        if (ch == null) return;

        // The topic edit is queued asynchronously, so the two maps are updated from JDA's
        // callback.
        ch.getManager().setTopic(resolved).queue(
            success -> {
                lastValues.put(cfg.id, resolved);
                lastUpdate.put(cfg.id, System.currentTimeMillis());
            },
            error -> ServerContext.getLogger().warning(
                "[NordeLor] Topic update failed: " + error.getMessage())
        );
    }

    /** Shows the offline state immediately. */
    public void showOffline() {
        // Uses complete() so that the offline topic is sent before the caller goes on, for example
        // during shutdown. Errors for each channel are swallowed so that one failure does not stop
        // the rest.
        JDA jda = NordeLorFabric.getInstance().getJda();
        if (jda == null) return;
        // Set before the edits so that any later run also resolves to the offline text.
        setServerOnline(false);
        for (PluginConfig.TopicChannelConfig cfg : ConfigManager.get().topicChannels) {
            if (cfg.id == null || cfg.id.isEmpty()) continue;
            TextChannel ch = jda.getTextChannelById(cfg.id);
            if (ch == null) continue;
            try {
                ch.getManager().setTopic("🔴 Offline").complete();
                // Recorded so that going online again is seen as a change.
                lastValues.put(cfg.id, "🔴 Offline");
            } catch (Exception ignored) {}
        }
    }

    public void cancel() { if (task != null) task.cancel(); }
}
