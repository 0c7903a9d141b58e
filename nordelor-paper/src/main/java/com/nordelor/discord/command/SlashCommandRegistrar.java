package com.nordelor.discord.command;

import com.nordelor.NordeLor;
import com.nordelor.config.ConfigManager;

import java.util.List;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

/**
 * Registers NordeLor slash commands with Discord.
 *
 * If bot.guild_id is set in the config → commands are registered to that guild
 * instantly (no 1-hour propagation delay).
 *
 * If bot.guild_id is blank, or the guild is not found → commands are registered
 * globally. Discord then takes up to 1 hour to propagate them, so the commands
 * won't appear immediately but will work across every server the bot is in.
 */
public class SlashCommandRegistrar {

    /**
     * Replaces the whole command set at the chosen scope, so any command not in this list is
     * removed from Discord on the next call.
     */
    public static void registerAll(JDA jda) {
        List<SlashCommandData> commands = List.of(
            Commands.slash("link", "Link your Discord account to your Minecraft account")
                .addOption(OptionType.STRING, "code", "The 6-digit code from Minecraft /link", true),
            Commands.slash("unlink", "Unlink your Discord account from your Minecraft account"),
            Commands.slash("status", "Post or refresh the server status embed")
        );

        // Blank and null are treated the same: both select global registration.
        String guildId = ConfigManager.get().guildId;

        if (guildId == null || guildId.isBlank()) {
            // Global registration — works in every server the bot joins, but takes up
            // to 1 hour to propagate. No guild_id required.
            jda.updateCommands().addCommands(commands).queue();
            NordeLor.getInstance().getLogger()
                .info("[NordeLor] Slash commands registered globally (may take up to 1 hour). Set bot.guild_id for instant registration.");
        } else {
            // Guild-specific registration — instant, but only works in the configured server.
            Guild guild = jda.getGuildById(guildId);
            // A guild ID that resolves to nothing usually means the bot is not in that guild or
            // the ID is wrong; global registration below keeps the commands available.
            if (guild != null) {
                guild.updateCommands().addCommands(commands).queue();
                NordeLor.getInstance().getLogger()
                    .info("[NordeLor] Slash commands registered to guild " + guildId + " (instant)");
            } else {
                NordeLor.getInstance().getLogger()
                    .warning("[NordeLor] Guild ID '" + guildId + "' not found – falling back to global commands");
                // Same call as the global branch above, so both paths register an identical
                // command set.
                jda.updateCommands().addCommands(commands).queue();
                NordeLor.getInstance().getLogger()
                    .info("[NordeLor] Slash commands registered globally (may take up to 1 hour). Set bot.guild_id for instant registration.");
            }
        }
    }
}
