// Stand-in for brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // Stack traces are never filled in here; brigadier records them unless its stack-trace
        // switch is turned off.
        super(message.getString(), null, true, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException at(Message message, String input, int cursor) {
        return new CommandSyntaxException(new SimpleCommandExceptionType(message), message, input, cursor);
    }

    @Override public String getMessage() {
        String text = message.getString();
        if (input == null || cursor < 0) return text;
        int c = Math.min(input.length(), cursor);
        return text + " at position " + c + ": " + (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c) + "<--[HERE]";
    }
}
