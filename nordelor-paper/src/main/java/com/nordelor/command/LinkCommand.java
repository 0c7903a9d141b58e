/*
 * Handles /link for players. The repository check for an existing link runs asynchronously. An
 * already linked player gets a notice. Otherwise the link manager generates a code for the
 * player's UUID, and the code message is scheduled onto the main thread.
 */
package com.nordelor.command;

import com.nordelor.NordeLor;
import com.nordelor.config.LangManager;
import com.nordelor.link.LinkManager;
import com.nordelor.util.ColorUtil;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /link
 */
public class LinkCommand implements CommandExecutor {

    private final LinkManager linkManager;

    public LinkCommand(LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        // Only players can link; console and other senders get a plain message and the command
        // still returns true.
        if (sender instanceof Player p) {
            linkManager.getRepo().isLinked(p.getUniqueId())
                    .thenAccept(linked -> {
                        // Returning here skips code generation, so a linked player never gets a
                        // fresh code.
                        if (linked) {
                            p.sendMessage(ColorUtil.mc(LangManager.prefix()
                                    + LangManager.get("link_already_linked_mc")));
                            return;
                        }
                        // The code is keyed to the player's UUID; its message is sent through
                        // runTask because the future completes off the main thread.
                        linkManager.generateCode(p.getUniqueId())
                                .thenAccept(code -> Bukkit.getScheduler().runTask(
                                        NordeLor.getInstance(), () ->
                                                p.sendMessage(ColorUtil.mc(LangManager.prefix()
                                                        + LangManager.get("link_code",
                                                        Map.of("LINK_CODE", code))))));
                    });
            return true;
        }
        sender.sendMessage("This command is for players only.");
        return true;
    }
}
