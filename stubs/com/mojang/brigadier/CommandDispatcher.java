// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = parseChildren(root, reader, source, arguments);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** Tries each usable child at the cursor (literals first); returns the node the input ends on. */
    private CommandNode<S> parseChildren(CommandNode<S> parent, StringReader reader, S source,
                                         Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        // Tries literals, then arguments, and takes the first branch that parses to the end, even
        // an argument after a matching literal failed deeper; Brigadier tries only a matching
        // literal and ranks all parses.
        for (int pass = 0; pass < 2; pass++) {
            for (CommandNode<S> child : parent.getChildren()) {
                if (child.isLiteral() != (pass == 0) || !child.canUse(source)) continue;
                Map<String, Object> attempt = new LinkedHashMap<>(arguments);
                try {
                    if (child.isLiteral()) {
                        String name = child.getName();
                        if (!reader.getString().startsWith(name, start)
                                || (start + name.length() < reader.getString().length()
                                && reader.getString().charAt(start + name.length()) != ' ')) {
                            continue;
                        }
                        reader.setCursor(start + name.length());
                    } else {
                        Object value = child.getType().parse(reader);
                        attempt.put(child.getName(), value);
                        if (reader.canRead() && reader.peek() != ' ') {
                            throw reader.error("Expected whitespace to end one argument, but found trailing data");
                        }
                    }
                    CommandNode<S> result = child;
                    if (reader.canRead()) {
                        reader.skip();
                        result = parseChildren(child, reader, source, attempt);
                    }
                    arguments.clear();
                    arguments.putAll(attempt);
                    return result;
                } catch (CommandSyntaxException e) {
                    if (best == null || e.getCursor() > best.getCursor()) best = e;
                    reader.setCursor(start);
                }
            }
        }
        if (best != null) throw best;
        throw new CommandSyntaxException(parent == root ? "Unknown command" : "Incorrect argument for command",
                reader.getString(), start);
    }
}
