/*
 * Keeps one status embed message in a Discord channel up to date with TPS, MSPT, players, game
 * time, weather and memory use. The channel and message ids are shared state. buildAndSend records
 * them when a new message is posted and saves them to a properties file in the data directory.
 * After a restart, loadAndTryRestore reads that file and edits the old message instead of posting
 * another. A repeating tick task calls refresh, which edits the saved message and sends a new one
 * when the edit fails. showOffline stops that task and overwrites the embed with an offline
 * notice.
 */
package com.nordelor.discord.embed;

import com.nordelor.NordeLorFabric;
import com.nordelor.ServerContext;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.LangManager;
import com.nordelor.config.PluginConfig;
import com.nordelor.placeholder.PlaceholderRegistry;
import com.nordelor.scheduler.TickScheduler;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Properties;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

/**
 * Builds and periodically updates the status embed in a Discord channel.
 * Stores the pinned message ID in a data file so it survives restarts.
 */
public class StatusEmbedBuilder {

    /**
     * Holds the id of the message that refresh and showOffline edit. It is null until a message is
     * posted or loaded, and it is reset to null when an edit fails.
     */
    private String pinnedMessageId = null;
    /**
     * Holds the channel that contains the embed; refresh does nothing while this is null.
     */
    private String channelId = null;
    private TickScheduler.TickTask refreshTask;

    private static final String PIN_FILE = "status_pin.dat";

    // ─────────────────────────────────────────
    // Public API
    // ─────────────────────────────────────────

    /**
     * Post (or repost) the status embed to the given channel.
     *
     * @param channel the target Discord text channel
     */
    public void postOrRefresh(TextChannel channel) {
        // The channel is stored before the send completes, so refresh can target it even before
        // the message id is known.
        this.channelId = channel.getId();
        // Always posts a new message, even if one is already saved. Once Discord confirms it, its
        // id replaces the old one in memory and on disk.
        buildAndSend(channel);
        // startRefreshTimer cancels any existing task first, so repeated calls keep a single
        // refresh task.
        startRefreshTimer();
    }

    /**
     * Load the saved pin and try to restore the embed to the online state.
     */
    public void loadAndTryRestore() {
        loadPin();
        // Without both saved ids there is nothing to restore, and the embed waits for
        // postOrRefresh.
        if (channelId == null || pinnedMessageId == null) return;
        JDA jda = NordeLorFabric.getInstance().getJda();
        // The pin file is deleted when the bot is not connected or the channel is gone, so it is
        // not tried again on the next start.
        if (jda == null) { clearPin(); return; }
        TextChannel ch = jda.getTextChannelById(channelId);
        if (ch == null) { clearPin(); return; }

        MessageEmbed embed = buildEmbed();
        // The refresh timer starts only if the old message is edited successfully. On failure the
        // pin is dropped, and no timer runs until postOrRefresh is called.
        ch.editMessageEmbedsById(pinnedMessageId, embed).queue(
            msg -> { ServerContext.getLogger().info("[NordeLor] Status embed restored to Online."); startRefreshTimer(); },
            err -> { ServerContext.getLogger().info("[NordeLor] Previous status embed not found. Use /status to create a new one."); pinnedMessageId = null; clearPin(); }
        );
    }

    public void refresh() {
        if (channelId == null) return;
        JDA jda = NordeLorFabric.getInstance().getJda();
        if (jda == null) return;
        TextChannel ch = jda.getTextChannelById(channelId);
        if (ch == null) return;

        MessageEmbed embed = buildEmbed();
        // If the edit fails, the pin is cleared and a fresh embed is posted, whose id is then
        // saved.
        if (pinnedMessageId != null) {
            ch.editMessageEmbedsById(pinnedMessageId, embed).queue(
                msg -> {},
                err -> { pinnedMessageId = null; clearPin(); buildAndSend(ch); }
            );
        } else {
            // No message is saved yet, so a new one is posted.
            buildAndSend(ch);
        }
    }

    /**
     * Replace the status embed with an offline notice.
     */
    public void showOffline() {
        // The timer is stopped first so that later ticks do not put the online embed back.
        stopRefresh();
        if (pinnedMessageId == null || channelId == null) return;
        JDA jda = NordeLorFabric.getInstance().getJda();
        if (jda == null) return;
        TextChannel ch = jda.getTextChannelById(channelId);
        if (ch == null) return;

        MessageEmbed offlineEmbed = new EmbedBuilder()
            .setTitle(ConfigManager.get().statusEmbedTitle)
            .setColor(new Color(0xFF4444))
            .addField(LangManager.get("status_embed_field_status"), ":x: Offline", true)
            .setFooter(LangManager.get("status_embed_footer"))
            .setTimestamp(Instant.now())
            .build();

        // complete() waits for Discord to apply the edit, so the notice is in place before this
        // returns; failures are ignored.
        try { ch.editMessageEmbedsById(pinnedMessageId, offlineEmbed).complete(); }
        catch (Exception ignored) {}
    }

    public void stopRefresh() {
        if (refreshTask != null) { refreshTask.cancel(); refreshTask = null; }
    }

    // ─────────────────────────────────────────
    // Internals
    // ─────────────────────────────────────────

    private void startRefreshTimer() {
        stopRefresh();
        // statusEmbedRefresh is in seconds. At 20 ticks per second, a value of 30 gives a 600-tick
        // delay and period.
        long ticks = ConfigManager.get().statusEmbedRefresh * 20L;
        refreshTask = TickScheduler.scheduleRepeating(ticks, ticks, this::refresh);
    }

    private void buildAndSend(TextChannel channel) {
        MessageEmbed embed = buildEmbed();
        channel.sendMessageEmbeds(embed).queue(msg -> {
            // Runs only when Discord accepts the message; the new id is kept in memory and written
            // to the pin file.
            pinnedMessageId = msg.getId();
            savePin(channel.getId(), msg.getId());
        });
    }

    private MessageEmbed buildEmbed() {
        PluginConfig cfg = ConfigManager.get();
        double tps  = NordeLorFabric.getInstance().getTpsMonitor().getTps();
        double mspt = NordeLorFabric.getInstance().getTpsMonitor().getMspt();
        int    online = ServerContext.getOnlinePlayers().size();
        int    max    = ServerContext.getMaxPlayers();

        // Build player list
        String playerList = ServerContext.getOnlinePlayers().stream()
            .map(p -> p.method_7334().getName())
            .collect(Collectors.joining(", "));

        // TPS color
        Color embedColor;
        if (cfg.statusEmbedTpsColor) {
            // The thresholds are inclusive: 18.0 or more is green, 15.0 up to 18.0 is orange, and
            // anything lower, such as 12.0, is red.
            embedColor = tps >= 18.0 ? new Color(0x00FF88)
                       : tps >= 15.0 ? new Color(0xFFAA00)
                       :               new Color(0xFF4444);
        } else {
            // With TPS coloring off, one fixed color from config is used, read as an RGB integer.
            embedColor = new Color(cfg.statusEmbedColor);
        }

        // A blank configured footer falls back to the language text; otherwise the footer template
        // is resolved through placeholders.
        String footer = cfg.statusEmbedFooter.isBlank()
            ? LangManager.get("status_embed_footer")
            : PlaceholderRegistry.resolve(cfg.statusEmbedFooter, null);

        EmbedBuilder eb = new EmbedBuilder()
            .setTitle(cfg.statusEmbedTitle)
            .setColor(embedColor)
            .setFooter(footer)
            .setTimestamp(Instant.now());

        // Custom fields or defaults
        if (!cfg.statusEmbedFields.isEmpty()) {
            // Configured fields replace all the default fields, and each name and value is
            // resolved through placeholders.
            for (PluginConfig.EmbedFieldConfig field : cfg.statusEmbedFields) {
                String name  = PlaceholderRegistry.resolve(field.name, null);
                String value = PlaceholderRegistry.resolve(field.value, null);
                // A value that resolves to blank is shown as the no-players text instead.
                if (value.isBlank()) value = LangManager.get("status_embed_no_players");
                eb.addField(name, value, field.inline);
            }
        } else {
            addDefaultFields(eb, tps, mspt, online, max, playerList);
        }

        return eb.build();
    }

    private void addDefaultFields(EmbedBuilder eb, double tps, double mspt,
                                   int online, int max, String playerList) {
        // Status
        eb.addField(LangManager.get("status_embed_field_status"),
            LangManager.get("status_embed_online"), true);

        // Players (full width)
        String playersLabel = LangManager.get("status_embed_field_players")
            .replace("{ONLINE_PLAYERS}", String.valueOf(online))
            .replace("{MAX_PLAYERS}",    String.valueOf(max));
        // An empty player list shows the no-players text in place of a blank value.
        eb.addField(playersLabel, playerList.isEmpty()
            ? LangManager.get("status_embed_no_players") : playerList, false);

        // TPS
        String tpsStr = String.format("%.2f", tps);
        // Below 15.0 the value is prefixed with a warning sign; for example, 12.345 is shown as
        // the sign followed by 12.35.
        eb.addField(LangManager.get("status_embed_field_tps"),
            tps < 15.0 ? "⚠️ " + tpsStr : tpsStr, true);

        // MSPT
        eb.addField(LangManager.get("status_embed_field_mspt"),
            String.format("%.1f", mspt) + " ms", true);

        // Time (simple — using placeholder)
        eb.addField(LangManager.get("status_embed_field_time"),
            PlaceholderRegistry.resolve("{MC_TIME_24}", null), true);

        // Weather
        eb.addField(LangManager.get("status_embed_field_weather"),
            PlaceholderRegistry.resolve("{WEATHER}", null), true);

        // RAM
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free memory, converted from bytes by dividing by 2^30. For
        // example, 3 used of 8 max shows as 3.0/8.0 GB (38%), since 37.5 rounds half up.
        double usedGb  = (rt.totalMemory() - rt.freeMemory()) / 1_073_741_824.0;
        double maxGb   = rt.maxMemory() / 1_073_741_824.0;
        eb.addField(LangManager.get("status_embed_field_ram"),
            String.format("%.1f/%.1f GB (%.0f%%)", usedGb, maxGb, usedGb / maxGb * 100),
            true);
    }

    // ─────────────────────────────────────────
    // Persistence of pinned message ID
    // ─────────────────────────────────────────

    private File pinFile() {
        // The pin file sits in the server data directory under a fixed name.
        return ServerContext.getDataDir().resolve(PIN_FILE).toFile();
    }

    private void savePin(String cId, String mId) {
        this.channelId = cId; this.pinnedMessageId = mId;
        // The file is rewritten on each save with the channelId and messageId keys. Write errors
        // are ignored, which leaves only the in-memory ids.
        try (Writer w = new OutputStreamWriter(
                new FileOutputStream(pinFile()), StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.setProperty("channelId", cId);
            p.setProperty("messageId", mId);
            p.store(w, null);
        } catch (Exception ignored) {}
    }

    private void loadPin() {
        File f = pinFile();
        if (!f.exists()) return;
        try (Reader r = new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.load(r);
            // Missing keys read as empty and become null, so a partial file acts like no pin; read
            // errors leave the fields unchanged.
            channelId        = p.getProperty("channelId", "");
            pinnedMessageId  = p.getProperty("messageId", "");
            if (channelId.isEmpty())       channelId = null;
            if (pinnedMessageId.isEmpty()) pinnedMessageId = null;
        } catch (Exception ignored) {}
    }

    /**
     * Only the file is removed; the in-memory ids stay as they are.
     */
    private void clearPin() { pinFile().delete(); }
}
