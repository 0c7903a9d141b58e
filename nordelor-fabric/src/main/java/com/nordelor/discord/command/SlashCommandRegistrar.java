package com.nordelor.discord.command;

import com.nordelor.ServerContext;
import com.nordelor.config.ConfigManager;

import java.util.List;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

/**
 * Registers Discord slash commands on startup.
 * Prefers guild registration to avoid the propagation delay of global commands.
 */
public class SlashCommandRegistrar {

    /**
     * Register all plugin slash commands to the guild specified in config,
     * or globally if guildId is not set or the guild is not found.
     *
     * @param jda the active JDA instance
     */
    public static void registerAll(JDA jda) {
        // The /link code option is required, and its handler reads it without a null check.
        List<SlashCommandData> commands = List.of(
            Commands.slash("link", "Link your Discord account to your Minecraft account")
                .addOption(OptionType.STRING, "code", "The 6-digit code from Minecraft /link", true),
            Commands.slash("unlink", "Unlink your Discord account from your Minecraft account"),
            Commands.slash("status", "Post or refresh the server status embed")
        );

        String guildId = ConfigManager.get().guildId;
        // A guild id that is blank or unknown falls back to global registration.
        if (guildId != null && !guildId.isBlank()) {
            Guild guild = jda.getGuildById(guildId);
            if (guild != null) {
                // updateCommands replaces the whole command set for the guild, so every command
                // must be in this list.
                guild.updateCommands().addCommands(commands).queue();
                ServerContext.getLogger().info("[NordeLor] Slash commands registered to guild " + guildId + " (instant)");
                return;
            } else {
                ServerContext.getLogger().warning("[NordeLor] Guild ID '" + guildId + "' not found – falling back to global commands");
            }
        }

        // Global registration (can take up to 1 hour to propagate)
        jda.updateCommands().addCommands(commands).queue();
        ServerContext.getLogger().info("[NordeLor] Slash commands registered globally (may take up to 1 hour).");
    }
}
