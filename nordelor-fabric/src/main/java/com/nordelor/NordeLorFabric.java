/*
 * Wires the mod's services to the dedicated server's lifecycle. Commands are registered at once,
 * because their registration callback fires before SERVER_STARTED. The started callback records
 * the server in ServerContext and in a field, attaches the tick scheduler, and builds every
 * service in onServerReady. It then adds a stopping listener, and onServerStop tears those
 * services down. The static instance and its getters give other classes shared access to the
 * services. Each getter returns null until onServerReady has built that part.
 */
package com.nordelor;

import com.nordelor.command.FabricCommands;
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
import com.nordelor.listener.DeathAdvancementListener;
import com.nordelor.listener.FabricListeners;
import com.nordelor.scheduler.TickScheduler;
import com.nordelor.tps.TpsMonitor;

import java.sql.SQLException;

import net.dv8tion.jda.api.JDA;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

public class NordeLorFabric implements DedicatedServerModInitializer {

    /**
     * Set in onInitializeServer, so getInstance returns null only for code that runs before the
     * mod initialiser.
     */
    private static NordeLorFabric instance;
    private MinecraftServer server;

    private DatabaseManager         dbManager;
    private PlayerDataRepository    playerRepo;
    private TpsMonitor              tpsMonitor;
    private BotManager              botManager;
    private WebhookManager          webhookManager;
    private MainChannelRelay        mainRelay;
    private LogChannelRelay         logRelay;
    private LinkManager             linkManager;
    private StatusChannelUpdater    statusUpdater;
    private TopicChannelUpdater     topicUpdater;
    private StatusEmbedBuilder      statusEmbedBuilder;

    @Override
    public void onInitializeServer() {
        instance = this;

        ServerLifecycleEvents.SERVER_STARTED.register(startedServer -> {
            server = startedServer;
            ServerContext.setServer(startedServer);
            TickScheduler.register(startedServer);
            // If onServerReady returns early, the stop listener below is still added, so
            // onServerStop must handle fields that were never built.
            onServerReady();
            // Registered after FabricListeners' own SERVER_STOPPING listener, so the stop message
            // and the offline embed go out while the bot is still running.
            ServerLifecycleEvents.SERVER_STOPPING.register(stoppingServer -> onServerStop());
        });

        // Fabric fires the registration callback when the server builds its dispatcher, before
        // SERVER_STARTED, so the commands are registered here.
        FabricCommands.register();
    }

    /**
     * Order matters. ConfigManager.init comes first because every later step reads
     * ConfigManager.get(). The repository needs the database, and the relays and link manager must
     * exist before botManager.start receives them.
     */
    private void onServerReady() {
        ConfigManager.init();

        dbManager = new DatabaseManager();
        try {
            dbManager.init(ConfigManager.get().databaseFile);
        } catch (SQLException e) {
            ServerContext.getLogger().severe("[NordeLor] Database init failed: " + e.getMessage());
            // Returning here leaves every later field null, so their getters return null and the
            // null checks in onServerStop skip them.
            return;
        }

        playerRepo = new PlayerDataRepository(dbManager);

        // TPS
        tpsMonitor = new TpsMonitor();
        tpsMonitor.start();

        // webhooks + relays
        webhookManager = new WebhookManager();
        mainRelay      = new MainChannelRelay(webhookManager);
        logRelay       = new LogChannelRelay();

        // link
        linkManager     = new LinkManager(playerRepo);

        // status builder
        statusEmbedBuilder = new StatusEmbedBuilder();

        // bot
        botManager = new BotManager();
        // The bot is started before the log relay and the channel updaters, which come after it.
        botManager.start(mainRelay, logRelay, linkManager);

        // The log relay starts only when logging is enabled and a log channel id is set, but
        // logRelay is always built, so the close call on stop is always reached.
        if (ConfigManager.get().logEnabled && !ConfigManager.get().logChannelId.isEmpty()) {
            logRelay.start();
        }

        // channel updaters
        statusUpdater = new StatusChannelUpdater();
        statusUpdater.start();

        topicUpdater = new TopicChannelUpdater();
        topicUpdater.start();

        // listeners
        FabricListeners.register(mainRelay);
        DeathAdvancementListener.register(mainRelay);

        // Sent after the listeners are registered and the bot has been started.
        FabricListeners.sendServerStartNotification(mainRelay);

        // activity loop
        long activityTicks = ConfigManager.get().activityUpdateSeconds * 20L;
        TickScheduler.scheduleRepeating(activityTicks, activityTicks, () -> {
            if (botManager != null) botManager.updateActivity();
        });

        ServerContext.getLogger().info("[NordeLor] Fabric mod enabled!");
    }

    /**
     * Shutdown order: the topic channel is set to offline while the bot still runs, the
     * Discord-facing parts stop next, then the bot, then the database, and scheduled tick tasks
     * are cleared last.
     */
    private void onServerStop() {
        if (topicUpdater != null) {
            try {
                // Marking the topic offline comes before cancel. Any exception from either call is
                // swallowed so the remaining shutdown steps still run.
                topicUpdater.showOffline();
                topicUpdater.cancel();
            } catch (Exception ignored) {}
        }
        if (statusUpdater != null) statusUpdater.cancel();
        if (tpsMonitor    != null) tpsMonitor.cancel();
        if (logRelay      != null) logRelay.close();
        if (statusEmbedBuilder != null) statusEmbedBuilder.stopRefresh();
        // The bot is shut down only after every updater that might send through it has been
        // cancelled.
        if (botManager    != null) botManager.shutdown();
        if (dbManager     != null) dbManager.close();
        TickScheduler.clear();

        ServerContext.getLogger().info("[NordeLor] Fabric mod disabled.");
    }

    // ── accessors ─────────────────────────────────────────────────────────────

    public static NordeLorFabric getInstance()          { return instance; }
    public MinecraftServer getServer()                     { return server; }
    /**
     * Returns null when the bot manager was never built, for example after a database init
     * failure, and callers must check for it.
     */
    public JDA getJda()                                    { return botManager != null ? botManager.getJda() : null; }
    public TpsMonitor getTpsMonitor()                      { return tpsMonitor; }
    public PlayerDataRepository getPlayerRepo()            { return playerRepo; }
    public StatusEmbedBuilder getStatusEmbedBuilder()      { return statusEmbedBuilder; }
    public MainChannelRelay getMainRelay()                 { return mainRelay; }
    public LinkManager getLinkManager()                    { return linkManager; }
}
