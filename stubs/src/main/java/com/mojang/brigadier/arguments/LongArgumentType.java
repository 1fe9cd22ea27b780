// Stand-in for Mojang Brigadier (not served by any registry here): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType implements ArgumentType<Long> {
    public static LongArgumentType longArg() {
        return new LongArgumentType();
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(String token) throws CommandSyntaxException {
        try {
            return Long.parseLong(token);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid long '" + token + "'");
        }
    }
}
