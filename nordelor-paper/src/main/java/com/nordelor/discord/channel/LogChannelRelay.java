/*
 * Captures server log output through an appender attached to the root Log4j logger, formats each
 * event as a line for a Discord diff block, and buffers it. A repeating Bukkit task drains the
 * buffer and posts the lines to the configured log channel, split into messages under 2000
 * characters. Logging threads and the scheduler thread share the buffer, so each access locks on
 * it. start() wires both parts, and close() tears them down. executeCommand runs a console command
 * when config allows it.
 */
package com.nordelor.discord.channel;

import com.nordelor.NordeLor;
import com.nordelor.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

public class LogChannelRelay {

    /**
     * Lines waiting for the next flush. They are appended by logging threads and drained by the
     * flush task.
     */
    private final List<String>   buffer = new ArrayList<>();
    private BukkitRunnable       flushTask;
    private AbstractAppender     appender;
    /**
     * Read by both the appender and the flush task. While false, new events are dropped and
     * flushing pauses, but already buffered lines are kept until it is true again.
     */
    private boolean              enabled = true;

    public void start() {
        appender = new AbstractAppender("NordeLorLogRelay", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                if (!enabled || !ConfigManager.get().logEnabled) return;
                if (ConfigManager.get().logChannelId.isEmpty()) return;
                // Filtrar logs internos del plugin: solo el resto del servidor va a Discord
                String logger = event.getLoggerName();
                // Skipping the plugin's own loggers and JDA's loggers keeps the Discord sends, and
                // whatever they log, from being relayed back into the channel in a loop.
                if (logger != null && (logger.startsWith("com.nordelor")
                        || logger.contains("NordeLor")
                        || logger.startsWith("net.dv8tion"))) return;
                String msg = event.getMessage().getFormattedMessage();
                if (msg == null || msg.isBlank()) return;
                String level    = event.getLevel().name();
                // A null or empty logger name yields "", so the label then has no logger bracket.
                String shortLog = shortName(logger);
                String label    = "[" + level + "]" + (shortLog.isEmpty() ? "" : " [" + shortLog + "]") + " " + msg;
                // Capping the label keeps a single line plus the code fence under Discord's
                // 2000-character message limit.
                if (label.length() > 1900) label = label.substring(0, 1900) + "…";
                boolean isError = switch (level) {
                    case "ERROR", "SEVERE", "FATAL" -> true;
                    default -> false;
                };
                // In a diff block, a line starting with "- " is highlighted as a removal. Other
                // lines get two spaces so their text aligns.
                String line = isError ? "- " + label : "  " + label;
                synchronized (buffer) { buffer.add(line); }
            }
        };
        appender.start();
        ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).addAppender(appender);

        flushTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!enabled) return;
                List<String> toSend;
                synchronized (buffer) {
                    if (buffer.isEmpty()) return;
                    // The copy and the clear happen under one lock, so events that arrive while
                    // Discord is being called go into the next batch.
                    toSend = new ArrayList<>(buffer);
                    buffer.clear();
                }
                sendLogs(toSend);
            }
        };
        // 40 ticks at 20 ticks per second means the first flush comes after 2 s and then repeats
        // every 2 s on the main thread.
        flushTask.runTaskTimer(NordeLor.getInstance(), 40L, 40L); // cada 2 segundos
    }

    /**
     * For example, "net.minecraft.server.MinecraftServer" becomes "MinecraftServer". A name with
     * no dot is returned whole.
     */
    private static String shortName(String fqcn) {
        if (fqcn == null || fqcn.isEmpty()) return "";
        int dot = fqcn.lastIndexOf('.');
        return dot >= 0 ? fqcn.substring(dot + 1) : fqcn;
    }

    private void sendLogs(List<String> lines) {
        NordeLor plugin = NordeLor.getInstance();
        // The batch has already been removed from the buffer, so without JDA or a resolvable
        // channel these lines are lost.
        if (plugin.getJda() == null) return;
        var ch = plugin.getJda().getTextChannelById(ConfigManager.get().logChannelId);
        if (ch == null) return;

        StringBuilder sb = new StringBuilder("```diff\n");
        for (String line : lines) {
            // The current length plus the line, its newline and the closing fence must fit in
            // 2000, and the 7 covers those extra characters. For example, a builder at 1990 with a
            // 10-character line gives 2007, so the block is closed and sent first.
            if (sb.length() + line.length() + 7 > 2000) {
                sb.append("```");
                ch.sendMessage(sb.toString()).queue();
                sb = new StringBuilder("```diff\n");
            }
            sb.append(line).append('\n');
        }
        // A length of 8 is only the opening "```diff\n", so an empty trailing block is not sent.
        if (sb.length() > 8) { sb.append("```"); ch.sendMessage(sb.toString()).queue(); }
    }

    public void executeCommand(String command, String discordUserId) {
        // Dispatch is scheduled onto the main server thread and runs as the console sender.
        if (!ConfigManager.get().logAllowCommands) return;
        // Ejecutar como consola
        Bukkit.getScheduler().runTask(NordeLor.getInstance(), () ->
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void close() {
        // Each teardown step has its own catch, so one failure does not skip the steps after it.
        if (flushTask != null) try { flushTask.cancel(); } catch (Exception ignored) {}
        if (appender != null) {
            try { ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger())
                    .removeAppender(appender); } catch (Exception ignored) {}
            try { appender.stop(); } catch (Exception ignored) {}
        }
    }
}
