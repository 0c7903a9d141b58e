/*
 * Handles /unlink for players. It looks up the player's Discord id asynchronously, and reports
 * "not linked" when none is stored. Otherwise it removes the link from the database. Only after
 * that step completes does it try to take the configured role away in each guild the bot is in.
 * The success message is scheduled onto the main thread last, whatever the role removal did.
 */
package com.nordelor.command;

import com.nordelor.NordeLor;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.LangManager;
import com.nordelor.util.ColorUtil;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /unlink
 */
public class UnlinkCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        if (sender instanceof Player p) {
            NordeLor plugin = NordeLor.getInstance();
            plugin.getPlayerRepo().getDiscordId(p.getUniqueId())
                    .thenAccept(discordId -> {
                        // A null or empty stored id both count as not linked, and the database is
                        // left untouched.
                        if (discordId == null || discordId.isEmpty()) {
                            Bukkit.getScheduler().runTask(plugin, () ->
                                    p.sendMessage(ColorUtil.mc(LangManager.prefix()
                                            + LangManager.get("unlink_not_linked"))));
                            return;
                        }

                        // The database unlink finishes before any role work starts, so the link is
                        // gone even if every role removal below fails.
                        plugin.getPlayerRepo().unlinkByUUID(p.getUniqueId())
                                .thenRun(() -> {
                                    // Remove Discord role
                                    String roleId = ConfigManager.get().linkAssignRoleId;
                                    // Role removal is skipped when no role id is configured or the
                                    // bot is not running; the unlink itself still stands.
                                    if (!roleId.isEmpty() && plugin.getJda() != null) {
                                        // Every guild the bot belongs to is tried, not only the
                                        // configured guildId.
                                        for (Guild guild : plugin.getJda().getGuilds()) {
                                            try {
                                                // complete() blocks this async thread until the
                                                // member lookup returns. A guild the member is not
                                                // in throws, and the catch moves on to the next one.
                                                Member member = guild.retrieveMemberById(discordId).complete();
                                                if (member != null) {
                                                    Role role = guild.getRoleById(roleId);
                                                    if (role != null) {
                                                        // queue sends the removal without waiting, so a
                                                        // failed removal is not reported to the player.
                                                        guild.removeRoleFromMember(member, role).queue();
                                                    }
                                                }
                                            } catch (Exception ignored) {}
                                        }
                                    }

                                    // Sent after the guild loop has finished, on the main thread,
                                    // whether or not any role was removed.
                                    Bukkit.getScheduler().runTask(plugin, () ->
                                            p.sendMessage(ColorUtil.mc(LangManager.prefix()
                                                    + LangManager.get("link_unlink_success"))));
                                });
                    });
            return true;
        }
        sender.sendMessage("This command is for players only.");
        return true;
    }
}
