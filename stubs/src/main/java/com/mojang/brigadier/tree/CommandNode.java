// Stand-in for Mojang Brigadier (not served by any registry here): only what the mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** One node of the command tree: a literal word (type == null), an argument (type != null) or the root. */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private Predicate<S> requirement;
    private Command<S> command;
    private final Map<String, CommandNode<S>> literals = new LinkedHashMap<>();
    private final Map<String, CommandNode<S>> arguments = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public boolean isLiteral() {
        return type == null;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public CommandNode<S> getLiteral(String word) {
        return literals.get(word);
    }

    public Collection<CommandNode<S>> getArguments() {
        return arguments.values();
    }

    /** Adds a child; a child of the same kind and name is merged (later requirement and command win). */
    public CommandNode<S> addChild(CommandNode<S> child) {
        Map<String, CommandNode<S>> map = child.isLiteral() ? literals : arguments;
        CommandNode<S> existing = map.get(child.name);
        if (existing == null) {
            map.put(child.name, child);
            return child;
        }
        existing.requirement = child.requirement;
        if (child.command != null) {
            existing.command = child.command;
        }
        child.literals.values().forEach(existing::addChild);
        child.arguments.values().forEach(existing::addChild);
        return existing;
    }
}
