/*
 * Keeps one status embed in a Discord text channel current with TPS, MSPT, players, game time,
 * weather and memory. postOrRefresh sends a new embed and starts a repeating Bukkit task that
 * calls refresh, which edits the tracked message or sends a replacement when the edit fails. The
 * channel and message IDs live in fields and are written to a properties file whenever a message
 * is sent, so loadAndTryRestore can find the same message after a restart, and showOffline stops
 * the timer and turns it into an offline embed. Sends finish asynchronously, so the message ID is
 * only known once Discord answers.
 */
package com.nordelor.discord.embed;

import com.nordelor.NordeLor;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.LangManager;
import com.nordelor.config.PluginConfig;
import com.nordelor.placeholder.PlaceholderRegistry;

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

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class StatusEmbedBuilder {

    /**
     * ID of the tracked embed message; null until a send succeeds or the pin file is read, and set
     * back to null when the message can no longer be edited.
     */
    private String pinnedMessageId = null;
    /**
     * Set by postOrRefresh or the pin file; refresh does nothing while it is null.
     */
    private String channelId = null;
    /**
     * Held so a restart of the timer or stopRefresh can cancel it; it is not set back to null
     * after cancelling.
     */
    private BukkitRunnable refreshTask;

    private static final String PIN_FILE = "status_pin.dat";

    /**
     * Sends a new message instead of editing the old one, so a repeated /status leaves the earlier
     * embed where it is and moves tracking to the new one; restarting the timer keeps a single
     * refresh loop.
     */
    public void postOrRefresh(TextChannel channel) {
        channelId = channel.getId();
        buildAndSend(channel);
        startRefreshTimer();
    }

    /** Restores state from the persisted pin file and resumes the Online state. */
    public void loadAndTryRestore() {
        loadPin();
        // Restoring needs both IDs from the file; otherwise the fields stay as loaded and no timer
        // starts.
        if (channelId == null || channelId.isEmpty() || pinnedMessageId == null || pinnedMessageId.isEmpty()) return;

        JDA jda = NordeLor.getInstance().getJda();
        // Without a JDA connection the message cannot be reached, so the message ID is dropped and
        // the file deleted, while channelId stays set.
        if (jda == null) {
            pinnedMessageId = null;
            clearPin();
            return;
        }

        TextChannel ch = jda.getTextChannelById(channelId);
        if (ch == null) {
            pinnedMessageId = null;
            clearPin();
            return;
        }

        // Edit the existing embed back to Online state immediately
        MessageEmbed embed = buildEmbed();
        // The embed built here shows the Online state, so a successful edit replaces the Offline
        // embed that showOffline left at the last shutdown.
        ch.editMessageEmbedsById(pinnedMessageId, embed).queue(
            msg -> {
                NordeLor.getInstance().getLogger().info("[NordeLor] Status embed restored to Online.");
                // Switch to main thread before starting Bukkit scheduler
                Bukkit.getScheduler().runTask(NordeLor.getInstance(), this::startRefreshTimer);
            },
            err -> {
                // Message deleted elsewhere – clear state; user must run /status again to begin tracking
                NordeLor.getInstance().getLogger().info("[NordeLor] Previous status embed not found (deleted?). Use /status to create a new one.");
                pinnedMessageId = null;
                clearPin();
            }
        );
    }

    public void refresh() {
        // Called on each timer tick; a missing connection or channel only skips this tick, the
        // timer keeps running.
        if (channelId == null || NordeLor.getInstance().getJda() == null) return;
        TextChannel ch = NordeLor.getInstance().getJda().getTextChannelById(channelId);
        if (ch == null) return;

        MessageEmbed embed = buildEmbed();

        if (pinnedMessageId != null) {
            // The edit is queued; on failure the callback forgets the ID, deletes the pin file and
            // sends a replacement, whose ID is recorded when Discord answers.
            ch.editMessageEmbedsById(pinnedMessageId, embed).queue(
                msg -> {},
                err -> {
                    pinnedMessageId = null;
                    clearPin();
                    buildAndSend(ch);
                }
            );
        } else {
            // No message is tracked, so a new one is sent and its ID stored once the send
            // completes.
            buildAndSend(ch);
        }
    }

    /** Edits the pinned embed to Offline state. Runs synchronously (complete()). */
    public void showOffline() {
        // The timer is stopped first so later ticks cannot edit the embed back to Online.
        stopRefresh();
        if (pinnedMessageId == null || channelId == null) return;
        JDA jda = NordeLor.getInstance().getJda();
        if (jda == null) return;
        TextChannel ch = jda.getTextChannelById(channelId);
        if (ch == null) return;

        // The offline embed has a fixed colour and one status field, ignoring configured fields
        // and TPS colouring.
        MessageEmbed offlineEmbed = new EmbedBuilder()
            .setTitle(ConfigManager.get().statusEmbedTitle)
            .setColor(new Color(0xFF4444))
            .addField(LangManager.get("status_embed_field_status"), ":x: Offline", true)
            .setFooter(LangManager.get("status_embed_footer"))
            .setTimestamp(Instant.now())
            .build();

        try {
            // A failed edit is ignored and the pin file is kept, so the next loadAndTryRestore
            // still tries the same message.
            ch.editMessageEmbedsById(pinnedMessageId, offlineEmbed).complete();
        } catch (Exception ignored) {}
    }

    public void stopRefresh() {
        if (refreshTask != null) {
            // BukkitRunnable.cancel throws IllegalStateException when the task was never
            // scheduled, so exceptions are ignored.
            try { refreshTask.cancel(); } catch (Exception ignored) {}
        }
    }

    private void startRefreshTimer() {
        stopRefresh();
        // The config value is treated as seconds at 20 ticks per second, so 30 becomes 600 ticks,
        // used as both the first delay and the period.
        long intervalTicks = ConfigManager.get().statusEmbedRefresh * 20L;
        refreshTask = new BukkitRunnable() {
            @Override public void run() { refresh(); }
        };
        refreshTask.runTaskTimer(NordeLor.getInstance(), intervalTicks, intervalTicks);
    }

    private void buildAndSend(TextChannel channel) {
        MessageEmbed embed = buildEmbed();
        channel.sendMessageEmbeds(embed).queue(msg -> {
            // The callback runs when Discord answers; until then pinnedMessageId keeps its
            // previous value.
            pinnedMessageId = msg.getId();
            savePin(channel.getId(), msg.getId());
        });
    }

    private MessageEmbed buildEmbed() {
        PluginConfig cfg = ConfigManager.get();
        double tps   = NordeLor.getInstance().getTpsMonitor().getTps();
        double mspt  = NordeLor.getInstance().getTpsMonitor().getMspt();
        int    online = Bukkit.getOnlinePlayers().size();
        int    max    = Bukkit.getMaxPlayers();
        String playerList = Bukkit.getOnlinePlayers().stream()
            .map(Player::getName)
            .collect(Collectors.joining(", "));

        Color embedColor;
        if (cfg.statusEmbedTpsColor) {
            // TPS of 18 or more picks the first colour, 15 up to below 18 the second, below 15 the
            // third; for example 16.0 gets the second.
            embedColor = tps >= 18 ? new Color(0x00FF88) : tps >= 15 ? new Color(0xFFAA00) : new Color(0xFF4444);
        } else {
            // The configured value is passed to Color as a packed RGB integer.
            embedColor = new Color(cfg.statusEmbedColor);
        }

        // Footer: use configured text, or fall back to lang default
        String footer = cfg.statusEmbedFooter.isBlank()
            ? LangManager.get("status_embed_footer")
            : PlaceholderRegistry.resolve(cfg.statusEmbedFooter, null);

        EmbedBuilder eb = new EmbedBuilder()
            .setTitle(cfg.statusEmbedTitle)
            .setColor(embedColor)
            .setFooter(footer)
            .setTimestamp(Instant.now());

        // With no configured fields the built-in layout is used; otherwise each field's name and
        // value have placeholders resolved without a player.
        if (cfg.statusEmbedFields.isEmpty()) {
            addDefaultFields(eb, tps, mspt, online, max, playerList);
        } else {
            for (PluginConfig.EmbedFieldConfig field : cfg.statusEmbedFields) {
                String name  = PlaceholderRegistry.resolve(field.name, null);
                String value = PlaceholderRegistry.resolve(field.value, null);
                // Any blank resolved value, not only a player list, is shown as the no-players
                // text.
                if (value.isBlank()) value = LangManager.get("status_embed_no_players");
                eb.addField(name, value, field.inline);
            }
        }

        return eb.build();
    }

    private void addDefaultFields(EmbedBuilder eb, double tps, double mspt, int online, int max, String playerList) {
        // Row 1 – Status (inline)
        eb.addField(LangManager.get("status_embed_field_status"),
            LangManager.get("status_embed_online"), true);

        // Row 2 – Online Players (non-inline, full-width)
        String playersLabel = LangManager.get("status_embed_field_players")
            .replace("{ONLINE_PLAYERS}", String.valueOf(online))
            .replace("{MAX_PLAYERS}", String.valueOf(max));
        // Full width because the comma-separated name list can be long; an empty server shows the
        // no-players text.
        eb.addField(playersLabel,
            playerList.isEmpty() ? LangManager.get("status_embed_no_players") : playerList, false);

        // Row 3 – TPS, MSPT, Time, Weather (inline)
        String tpsStr = String.format("%.2f", tps);
        // Below 15 TPS, the same limit as the third embed colour, a warning sign is put before the
        // value, so 14.2 shows as the sign followed by 14.20.
        eb.addField(LangManager.get("status_embed_field_tps"), tps < 15 ? ("⚠️ " + tpsStr) : tpsStr, true);
        eb.addField(LangManager.get("status_embed_field_mspt"), String.format("%.1f", mspt) + " ms", true);
        eb.addField(LangManager.get("status_embed_field_time"),
            PlaceholderRegistry.resolve("{MC_TIME_24}", null), true);
        eb.addField(LangManager.get("status_embed_field_weather"),
            PlaceholderRegistry.resolve("{WEATHER}", null), true);

        // RAM – inline
        Runtime rt = Runtime.getRuntime();
        // Used heap is allocated minus free memory, divided by 1,073,741,824 bytes per GB; for
        // example 3 GB used of an 8 GB maximum shows 3.0/8.0 GB (38%).
        double usedGb = (rt.totalMemory() - rt.freeMemory()) / 1_073_741_824.0;
        double maxGb  = rt.maxMemory() / 1_073_741_824.0;
        eb.addField(LangManager.get("status_embed_field_ram"),
            String.format("%.1f/%.1f GB (%.0f%%)", usedGb, maxGb, (usedGb / maxGb) * 100), true);
    }

    // ─────────────────────────────────────────────
    // Pin persistence
    // ─────────────────────────────────────────────

    private File pinFile() {
        // The file sits in the plugin data folder so the IDs survive restarts.
        return new File(NordeLor.getInstance().getDataFolder(), PIN_FILE);
    }

    private void savePin(String cId, String mId) {
        this.channelId = cId;
        this.pinnedMessageId = mId;
        // The file is rewritten on every send; an I/O failure is ignored, leaving the fields set
        // but the file holding older IDs.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(pinFile()), StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.setProperty("channelId", cId);
            p.setProperty("messageId", mId);
            p.store(w, null);
        } catch (Exception ignored) {}
    }

    private void loadPin() {
        File f = pinFile();
        // Without a file the fields are left unchanged.
        if (!f.exists()) return;
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.load(r);
            channelId      = p.getProperty("channelId", "");
            pinnedMessageId = p.getProperty("messageId", "");
            // Missing keys read as empty strings and are turned into null here.
            if (channelId.isEmpty()) channelId = null;
            if (pinnedMessageId.isEmpty()) pinnedMessageId = null;
        } catch (Exception ignored) {}
    }

    private void clearPin() {
        // The result of delete is ignored; callers clear the in-memory message ID themselves.
        pinFile().delete();
    }
}
