// Stands in for Bukkit's org.bukkit.command.PluginCommand: a plugin.yml command and its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, String description, String usage, List<String> aliases, Plugin owner) {
        super(name, description, usage, aliases);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor != null ? executor : (CommandExecutor) owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    /** Runs the executor; when it returns false the usage from plugin.yml is sent. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException for a disabled plug-in; this stub only messages the
        // sender and returns false, and it skips the permission check.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "': plugin " + owner.getName() + " is disabled.");
            return false;
        }
        boolean ok = getExecutor().onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }
}
