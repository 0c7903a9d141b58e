package com.nordelor.discord.command;

import com.nordelor.ServerContext;
import com.nordelor.config.LangManager;
import com.nordelor.link.LinkManager;
import com.nordelor.util.ColorUtil;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.minecraft.class_2561;

/**
 * Handles the Discord /link <code> slash command.
 * Registered via SlashCommandRegistrar.
 */
public class LinkSlashCommand {

    /**
     * Handle a Discord /link slash command interaction.
     *
     * @param event      the slash command event
     * @param linkManager the link manager
     */
    public static void handle(SlashCommandInteractionEvent event,
                               LinkManager linkManager) {
        // The option is declared as required at registration, so getOption is expected to be
        // present.
        String code = event.getOption("code").getAsString().trim();
        String discordId = event.getUser().getId();
        String discordTag = event.getUser().getName();

        // Deferring first keeps the interaction alive while the link lookup runs. Every later
        // reply goes through the hook and stays ephemeral.
        event.deferReply(true).queue(); // ephemeral reply

        linkManager.verifyAndLink(code, discordId, event.getGuild(), discordTag)
            .thenCompose(mcid -> {
                // A null MCID means the link failed. A lookup by Discord id tells an account that
                // is already linked apart from a bad code.
                if (mcid == null) {
                    // Check if already linked
                    // Returned so that a failed lookup reaches the error reply below.
                    return linkManager.getRepo().getMCID(discordId).thenAccept(existing -> {
                        if (existing != null) {
                            event.getHook().sendMessage(
                                LangManager.get("link_already_linked_discord", Map.of("MCID", existing))
                            ).queue();
                        } else {
                            event.getHook().sendMessage(
                                LangManager.get("link_invalid_code")
                            ).queue();
                        }
                    });
                }

                // Success — reply ephemeral
                event.getHook().sendMessage(
                    LangManager.get("link_success_discord", Map.of("MCID", mcid))
                ).queue();

                // Notify Minecraft player
                // Finds the player to notify by reverse lookup. Each online player's Discord id is
                // fetched asynchronously and compared, and the message is sent only on a match.
                ServerContext.getOnlinePlayers().forEach(p -> {
                    linkManager.getRepo().getDiscordId(p.method_5667()).thenAccept(did -> {
                        if (discordId.equals(did)) {
                            p.method_64398(class_2561.method_43470(ColorUtil.mc(LangManager.prefix() +
                                LangManager.get("link_success_mc", Map.of("DISCORD_USER", discordTag)))));
                        }
                    });
                });
                return CompletableFuture.<Void>completedFuture(null);
            })
            .exceptionally(ex -> {
                // Catches failures in verifyAndLink or in the reply chain, so the deferred
                // interaction always gets some answer.
                event.getHook().sendMessage("An error occurred. Please try again.").queue();
                return null;
            });
    }
}
