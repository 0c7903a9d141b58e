// Stand-in for Mojang Brigadier's CommandDispatcher: literal commands, words separated by spaces.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new ConcurrentHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) { roots.put(command.getLiteral(), command); }

    /** Runs the command the input names; unknown or incomplete input throws IllegalArgumentException. */
    public int execute(String input, S source) {
        String[] words = input.trim().split(" +");
        LiteralArgumentBuilder<S> node = roots.get(words[0]);
        for (int i = 1; node != null && i < words.length; i++) node = node.child(words[i]);
        if (node == null || node.getCommand() == null) {
            // Brigadier throws CommandSyntaxException here.
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input));
    }
}
