package com.nordelor.discord.command;

import com.nordelor.NordeLor;
import com.nordelor.config.LangManager;
import com.nordelor.link.LinkManager;
import com.nordelor.util.ColorUtil;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class LinkSlashCommand {

    public static void handle(SlashCommandInteractionEvent event, LinkManager linkManager) {
        // The option is declared required when registered, so getOption is expected to be non-null
        // here; surrounding whitespace from the client is dropped before verification.
        String code = event.getOption("code").getAsString().trim();
        String discordId = event.getUser().getId();
        String discordTag = event.getUser().getName();
        // Acknowledge immediately; the answer follows through the hook
        event.deferReply(true).queue();

        // Kick off the link verification asynchronously
        linkManager.verifyAndLink(code, discordId, event.getGuild(), discordTag)
            .thenCompose(mcid -> {
                // A null result means no link was made; the repository lookup below decides which
                // message the user sees.
                if (mcid == null) {
                    // Tell an already linked account apart from a bad code
                    // Returned so that a failed lookup reaches the error reply below.
                    return linkManager.getRepo().getMCID(discordId).thenAccept(existing -> {
                        if (existing != null) {
                            event.getHook()
                                .sendMessage(LangManager.get("link_already_linked_discord", Map.of("MCID", existing)))
                                .queue();
                        } else {
                            event.getHook().sendMessage(LangManager.get("link_invalid_code")).queue();
                        }
                    });
                }
                event.getHook().sendMessage(LangManager.get("link_success_discord", Map.of("MCID", mcid))).queue();
                // Notify the MC player linked to this Discord account
                NordeLor plugin = NordeLor.getInstance();
                // Player iteration and messaging happen on the main server thread; each player's
                // Discord ID is then looked up asynchronously and compared against the one just
                // linked.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        linkManager.getRepo().getDiscordId(p.getUniqueId()).thenAccept(did -> {
                            if (discordId.equals(did)) {
                                p.sendMessage(ColorUtil.mc(LangManager.prefix()
                                    + LangManager.get("link_success_mc", Map.of("DISCORD_USER", discordTag))));
                            }
                        });
                    }
                });
                return CompletableFuture.<Void>completedFuture(null);
            })
            .exceptionally(ex -> {
                // Failures of the verify-and-link chain and of the lookup above reach here; the
                // reply goes through the hook because the interaction was already deferred.
                event.getHook().sendMessage("An error occurred. Please try again.").queue();
                return null;
            });
    }
}
