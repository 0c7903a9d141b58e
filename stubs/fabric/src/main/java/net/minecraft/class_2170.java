// Stand-in for Minecraft's CommandManager (class_2170): the dispatcher, built firing Fabric's
// CommandRegistrationCallback, and command execution with a built-in "say".
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import org.apache.logging.log4j.LogManager;

public class class_2170 {
    /** RegistrationEnvironment */
    public enum class_5364 { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170(class_5364 environment) {
        // Registry access is an empty object here, not Minecraft's.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {}, environment);
    }

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** getDispatcher */
    public CommandDispatcher<class_2168> method_9235() { return dispatcher; }

    /** executeWithPrefix: runs a command line (leading '/' optional) */
    public void method_44252(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        // "say" is matched as a text prefix before the dispatcher runs, unlike Minecraft, so a
        // registered say command is never reached.
        if (line.startsWith("say ")) {
            source.server().method_3760().method_43514(
                    class_2561.method_43470("[" + source.name() + "] " + line.substring(4)), false);
            return;
        }
        try {
            dispatcher.execute(line, source);
        } catch (IllegalArgumentException e) {
            source.method_45068(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            LogManager.getLogger("Minecraft").error("Command exception: /" + line, e);
            source.method_45068(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
    }
}
