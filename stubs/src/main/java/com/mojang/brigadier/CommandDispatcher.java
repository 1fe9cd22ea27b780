// Stand-in for Mojang Brigadier (not served by any registry here): only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the command tree and runs whitespace-separated command lines (no leading '/') against it. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        return root.addChild(command.build());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.trim();
        // Tokens are split on any run of whitespace, and each argument parses exactly one token.
        // Brigadier's arguments read from a string reader instead, so a quoted or greedy string
        // argument there can span spaces.
        String[] tokens = line.isEmpty() ? new String[0] : line.split("\\s+");
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        for (int i = 0; i < tokens.length; i++) {
            node = step(node, tokens[i], i + 1, source, arguments);
        }
        if (node == root) {
            throw new CommandSyntaxException("Unknown or incomplete command: no command given");
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: '" + line + "' needs more arguments");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Picks the visible child accepting the token: a literal of that name first, else the first argument that parses. */
    private CommandNode<S> step(CommandNode<S> node, String token, int position, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        CommandNode<S> literal = node.getLiteral(token);
        if (literal != null && literal.canUse(source)) {
            return literal;
        }
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : node.getArguments()) {
            if (!child.canUse(source)) {
                continue;
            }
            try {
                arguments.put(child.getName(), child.getType().parse(token));
                return child;
            } catch (CommandSyntaxException e) {
                if (firstError == null) {
                    firstError = e;
                }
            }
        }
        if (firstError != null) {
            throw new CommandSyntaxException(firstError.getMessage() + " (token " + position + ")");
        }
        throw new CommandSyntaxException("Unknown or incomplete command: unexpected '" + token + "' at token " + position);
    }
}
