package com.nordelor.discord.command;

import com.nordelor.NordeLorFabric;
import com.nordelor.scheduler.TickScheduler;

import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;

public class StatusSlashCommand {

    public static void handle(SlashCommandInteractionEvent event) {
        // Deferring first keeps the interaction alive while the embed is built on the main thread.
        event.deferReply(true).queue();
        // The embed is kept in a text channel; a thread, voice channel chat or direct message
        // gets an answer instead of a conversion error.
        if (event.getChannelType() != ChannelType.TEXT) {
            event.getHook().sendMessage("Use /status in a text channel.").queue();
            return;
        }
        TextChannel channel = event.getChannel().asTextChannel();
        // Embed building reads server state and starts a tick timer, so it runs on the main
        // thread.
        TickScheduler.scheduleOnce(0L, () -> {
            NordeLorFabric.getInstance().getStatusEmbedBuilder().postOrRefresh(channel);
            event.getHook().sendMessage("Status board posted!").queue();
        });
    }
}
