// Stand-in for Mojang Brigadier (not served by any registry here): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one whitespace-free token of the input into a value. */
@FunctionalInterface
public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;
}
