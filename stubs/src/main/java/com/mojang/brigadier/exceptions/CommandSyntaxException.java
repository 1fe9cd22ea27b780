// Stand-in for Mojang Brigadier (not served by any registry here): only what the mod calls.
package com.mojang.brigadier.exceptions;

/** Thrown for input that does not match the command tree or an argument that does not parse. */
public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandSyntaxException(String message) {
        super(message);
    }
}
