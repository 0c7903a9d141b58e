package com.nordelor.discord;

import com.nordelor.ServerContext;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.PluginConfig;
import com.nordelor.discord.channel.LogChannelRelay;
import com.nordelor.discord.channel.MainChannelRelay;
import com.nordelor.discord.command.SlashCommandRegistrar;
import com.nordelor.link.LinkManager;
import com.nordelor.placeholder.PlaceholderRegistry;

import java.io.File;
import java.time.Duration;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Icon;
import net.dv8tion.jda.api.exceptions.InvalidTokenException;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;

/**
 * Owns the JDA connection. start() blocks until the bot is ready, because the callers send
 * messages and look up channels right after it returns.
 */
public class BotManager {

    /**
     * Stays null when the token is empty or refused; every caller checks for that.
     */
    private JDA jda;

    /**
     * On an empty token or a failed start, jda stays null and commands, webhooks, avatar and
     * activity are all skipped.
     */
    public void start(MainChannelRelay mainRelay, LogChannelRelay logRelay, LinkManager linkManager) {
        PluginConfig cfg = ConfigManager.get();
        if (cfg.botToken.isEmpty()) {
            ServerContext.getLogger().warning("[NordeLor] bot.token is empty in config.yml, the Discord bot is not started.");
            return;
        }
        try {
            JDABuilder builder = JDABuilder.createDefault(cfg.botToken,
                            GatewayIntent.GUILD_MESSAGES, GatewayIntent.MESSAGE_CONTENT, GatewayIntent.GUILD_MEMBERS)
                    .addEventListeners(new DiscordEventListener(mainRelay, logRelay, linkManager));
            // Both properties point the bot at another Discord service; unset, JDA talks to
            // Discord itself.
            String api = System.getProperty("nordelor.discord.api");
            String gateway = System.getProperty("nordelor.discord.gateway");
            // Both properties must be set; one alone is ignored.
            if (api != null && gateway != null) {
                builder.setRestConfig(new RestConfig().setBaseUrl(api))
                        .setSessionController(new SessionControllerAdapter() {
                            @Override
                            public String getGateway() { return gateway; }
                        });
            }
            jda = builder.build();
            // Blocks the calling thread until the bot is ready; an interrupt here lands in the
            // generic catch below.
            jda.awaitReady();
        } catch (InvalidTokenException e) {
            ServerContext.getLogger().warning("[NordeLor] Discord refused bot.token, the Discord bot is not started.");
            jda = null;
            return;
        } catch (Exception e) {
            ServerContext.getLogger().severe("[NordeLor] Discord bot failed to start: " + e.getMessage());
            jda = null;
            return;
        }

        // After awaitReady the guild cache is loaded, so every guild the bot is in gets its
        // webhooks.
        SlashCommandRegistrar.registerAll(jda);
        for (Guild guild : jda.getGuilds()) mainRelay.ensureWebhooksForGuild(guild);

        // Server icon used as bot avatar
        File icon = new File(cfg.serverIconPath);
        if (icon.exists()) {
            try {
                // Only errors from reading the icon file are caught here; queue() sends the
                // request asynchronously, so its failures do not reach this catch.
                jda.getSelfUser().getManager().setAvatar(Icon.from(icon)).queue();
            } catch (Exception e) {
                ServerContext.getLogger().warning("[NordeLor] Could not set bot avatar: " + e.getMessage());
            }
        }
        updateActivity();
    }

    public JDA getJda() { return jda; }

    public void updateActivity() {
        if (jda == null) return;
        PluginConfig cfg = ConfigManager.get();
        String text = PlaceholderRegistry.resolve(cfg.activityText, null);
        // Unknown types fall back to PLAYING.
        Activity activity = switch (cfg.activityType.toUpperCase()) {
            case "WATCHING"  -> Activity.watching(text);
            case "LISTENING" -> Activity.listening(text);
            case "COMPETING" -> Activity.competing(text);
            default          -> Activity.playing(text);
        };
        jda.getPresence().setActivity(activity);
    }

    /**
     * Requests already queued (the stop message, the offline topic and embed) still go out before
     * the connection closes.
     */
    public void shutdown() {
        if (jda == null) return;
        jda.shutdown();
        try {
            // Waits at most 10 seconds; on a timeout it returns false and jda is cleared anyway.
            jda.awaitShutdown(Duration.ofSeconds(10));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        // Cleared so that later updateActivity or shutdown calls return early.
        jda = null;
    }
}
