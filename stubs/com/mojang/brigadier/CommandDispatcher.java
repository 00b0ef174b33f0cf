// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        // Returns whatever node the root holds under this name after adding it, whereas brigadier
        // returns the node it just built.
        return root.getChild(node.getName());
    }

    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, int cursor, CommandSyntaxException error) { }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parse(root, reader, source, new LinkedHashMap<>());
        if (parse.cursor < input.length()) {
            if (parse.error != null) throw parse.error;
            String what = parse.node == root ? "Unknown command" : "Incorrect argument for command";
            throw CommandSyntaxException.at(new LiteralMessage(what), input, parse.cursor);
        }
        if (parse.node.getCommand() == null) {
            // Brigadier gives its plain Unknown command message when parsing ends on a node
            // without a command; this stub gives this longer text instead.
            throw CommandSyntaxException.at(new LiteralMessage("Unknown or incomplete command, see below for error"), input, input.length());
        }
        return parse.node.getCommand().run(new CommandContext<>(source, input, parse.arguments));
    }

    /** Like brigadier: a literal that matches the next word is the only candidate, else every argument child is tried. */
    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        String word = reader.getRemaining().split(" ", -1)[0];
        List<CommandNode<S>> candidates = new ArrayList<>();
        CommandNode<S> literal = node.getChild(word);
        if (literal != null && literal.isLiteral()) candidates.add(literal);
        else for (CommandNode<S> child : node.getChildren()) if (!child.isLiteral()) candidates.add(child);
        Parse<S> best = null;
        List<CommandSyntaxException> errors = new ArrayList<>();
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, args);
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> p;
            if (reader.canRead()) {
                reader.skip();
                p = parse(child, reader, source, args);
            } else p = new Parse<>(child, args, reader.getCursor(), null);
            if (p.cursor == reader.getString().length()) return p;
            if (best == null || p.cursor > best.cursor) best = p;
        }
        if (best != null) return best;
        return new Parse<>(node, arguments, start, errors.size() == 1 ? errors.get(0) : null);
    }
}
