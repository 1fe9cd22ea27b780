// Stand-in for Mojang Brigadier (not served by any registry here): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class FloatArgumentType implements ArgumentType<Float> {
    public static FloatArgumentType floatArg() {
        return new FloatArgumentType();
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(String token) throws CommandSyntaxException {
        // Plain decimals only: Float.parseFloat alone would also take "NaN", "Infinity", "1f" or hex.
        if (!token.matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)")) {
            throw new CommandSyntaxException("Invalid float '" + token + "'");
        }
        float value = Float.parseFloat(token);
        if (Float.isInfinite(value)) {
            throw new CommandSyntaxException("Invalid float '" + token + "' (out of range)");
        }
        return value;
    }
}
