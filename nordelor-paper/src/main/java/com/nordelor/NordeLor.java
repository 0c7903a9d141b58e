/*
 * Bukkit plugin entry point that bridges the server with a Discord bot. onEnable loads config,
 * opens the database, then builds the TPS monitor, relays, link manager and bot, starts the
 * updaters, registers listeners and commands, and schedules a repeating bot activity refresh. If
 * database setup fails the plugin disables itself and returns early, so every later field stays
 * null. onDisable tears the pieces down with a null check on each for that reason. The static
 * instance and getters are how the command classes reach these shared services.
 */
package com.nordelor;

import com.nordelor.command.DiscordCommand;
import com.nordelor.command.LinkCommand;
import com.nordelor.command.UnlinkCommand;
import com.nordelor.config.ConfigManager;
import com.nordelor.database.DatabaseManager;
import com.nordelor.database.PlayerDataRepository;
import com.nordelor.discord.BotManager;
import com.nordelor.discord.channel.LogChannelRelay;
import com.nordelor.discord.channel.MainChannelRelay;
import com.nordelor.discord.channel.StatusChannelUpdater;
import com.nordelor.discord.channel.TopicChannelUpdater;
import com.nordelor.discord.embed.StatusEmbedBuilder;
import com.nordelor.discord.webhook.WebhookManager;
import com.nordelor.link.LinkManager;
import com.nordelor.listener.AdvancementListener;
import com.nordelor.listener.PlayerChatListener;
import com.nordelor.listener.PlayerDeathListener;
import com.nordelor.listener.PlayerJoinQuitListener;
import com.nordelor.listener.ServerLifecycleListener;
import com.nordelor.tps.TpsMonitor;

import java.sql.SQLException;

import net.dv8tion.jda.api.JDA;

import org.bukkit.plugin.java.JavaPlugin;

public class NordeLor extends JavaPlugin {

    /**
     * Set at the start of onEnable and never cleared, so getInstance returns null only before the
     * first enable.
     */
    private static NordeLor instance;

    private DatabaseManager dbManager;
    private PlayerDataRepository playerRepo;
    private TpsMonitor tpsMonitor;
    private BotManager botManager;
    private WebhookManager webhookManager;
    private MainChannelRelay mainRelay;
    private LogChannelRelay logRelay;
    private LinkManager linkManager;
    private StatusChannelUpdater statusUpdater;
    private TopicChannelUpdater topicUpdater;
    private StatusEmbedBuilder statusEmbedBuilder;
    private ServerLifecycleListener lifecycleListener;

    @Override
    public void onEnable() {
        // Assigned before anything else so that getInstance already returns this plugin for any
        // object built or started further down.
        instance = this;

        // 1. Config
        ConfigManager.init();

        // 2. Database
        dbManager = new DatabaseManager();
        // On a SQLException the plugin disables itself and returns, leaving the repository, bot
        // and all later fields null, which onDisable and getJda rely on.
        try {
            dbManager.init(ConfigManager.get().databaseFile);
        } catch (SQLException e) {
            getLogger().severe("Database init failed: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Built only after init succeeded, so the repository never wraps an uninitialised
        // DatabaseManager.
        playerRepo = new PlayerDataRepository(dbManager);

        // 3. TPS
        tpsMonitor = new TpsMonitor();
        tpsMonitor.start();

        // 4. Webhook manager
        webhookManager = new WebhookManager();

        // 5. Main relay
        mainRelay = new MainChannelRelay(webhookManager);

        // 6. Log relay
        logRelay = new LogChannelRelay();

        // 7. Link manager
        linkManager = new LinkManager(playerRepo);

        // 8. Status embed builder
        statusEmbedBuilder = new StatusEmbedBuilder();

        // 9. Bot
        botManager = new BotManager();
        // The main relay, log relay and link manager are passed in here, which is why they are all
        // constructed in the steps above.
        botManager.start(mainRelay, logRelay, linkManager);

        // 10. Log relay start
        if (ConfigManager.get().logEnabled && !ConfigManager.get().logChannelId.isEmpty()) {
            // The log relay is always constructed but only started when logging is enabled and a
            // channel id is set; onDisable still closes it either way.
            logRelay.start();
        }

        // 11. Status updater
        statusUpdater = new StatusChannelUpdater();
        statusUpdater.start();

        // 12. Topic updater
        topicUpdater = new TopicChannelUpdater();
        topicUpdater.start();

        // 13. Lifecycle
        lifecycleListener = new ServerLifecycleListener(mainRelay);

        // 14. Register listeners
        getServer().getPluginManager().registerEvents(new PlayerJoinQuitListener(mainRelay), this);
        getServer().getPluginManager().registerEvents(new PlayerChatListener(mainRelay), this);
        getServer().getPluginManager().registerEvents(new PlayerDeathListener(mainRelay), this);
        getServer().getPluginManager().registerEvents(new AdvancementListener(mainRelay), this);

        // 15. Register commands
        getCommand("discord").setExecutor(new DiscordCommand());
        getCommand("link").setExecutor(new LinkCommand(linkManager));
        getCommand("unlink").setExecutor(new UnlinkCommand());

        // 16. Lifecycle event
        lifecycleListener.onStart();

        // 17. Status embed
        statusEmbedBuilder.loadAndTryRestore();

        // 18. Periodic activity update (interval from config, in seconds)
        long activityTicks = ConfigManager.get().activityUpdateSeconds * 20L;
        // Config seconds are turned into ticks at 20 per second and used as both the first delay
        // and the period, so the default of 3 seconds gives 60 ticks; the task runs on the server
        // main thread.
        getServer().getScheduler().runTaskTimer(this, () -> {
            if (botManager != null) botManager.updateActivity();
        }, activityTicks, activityTicks);

        getLogger().info("NordeLor enabled!");
    }

    @Override
    public void onDisable() {
        // Lifecycle stop and the offline topic are issued first, while the bot is still running;
        // bot shutdown and database close come last.
        if (lifecycleListener != null) lifecycleListener.onStop();
        if (topicUpdater != null) {
            // Exceptions are swallowed so a failing updater cannot stop the rest of the teardown
            // from running.
            try { topicUpdater.showOffline(); topicUpdater.cancel(); } catch (Exception ignored) {}
        }
        if (statusUpdater != null) {
            try { statusUpdater.cancel(); } catch (Exception ignored) {}
        }
        if (tpsMonitor != null) {
            try { tpsMonitor.cancel(); } catch (Exception ignored) {}
        }
        if (logRelay != null) logRelay.close();
        if (statusEmbedBuilder != null) statusEmbedBuilder.stopRefresh();
        if (botManager != null) botManager.shutdown();
        if (dbManager != null) dbManager.close();
        getLogger().info("NordeLor disabled.");
    }

    public static NordeLor getInstance() { return instance; }
    /**
     * Returns null when the bot manager was never created, for example after a database failure;
     * callers such as DiscordCommand check for this.
     */
    public JDA getJda() { return botManager != null ? botManager.getJda() : null; }
    public TpsMonitor getTpsMonitor() { return tpsMonitor; }
    public PlayerDataRepository getPlayerRepo() { return playerRepo; }
    public StatusEmbedBuilder getStatusEmbedBuilder() { return statusEmbedBuilder; }
    public MainChannelRelay getMainRelay() { return mainRelay; }
    public LinkManager getLinkManager() { return linkManager; }
}
