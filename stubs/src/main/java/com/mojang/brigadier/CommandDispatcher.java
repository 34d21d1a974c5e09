// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: holds the command tree and parses and runs command lines against it.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses input (without a leading slash) and runs the command it reaches; parse failures throw before anything runs. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parse(root, new StringReader(input), source, arguments);
        // Runs the one command directly; Brigadier's execute also follows redirects and forks and
        // reports to a result consumer.
        return command.run(new CommandContext<>(source, arguments));
    }

    // Literals are tried before arguments; the first child that parses and leads to a command wins.
    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        List<CommandNode<S>> candidates = new ArrayList<>();
        node.getChildren().stream().filter(child -> child.getType() == null).forEach(candidates::add);
        node.getChildren().stream().filter(child -> child.getType() != null).forEach(candidates::add);
        CommandSyntaxException error = null;
        // Brigadier parses every relevant child and sorts the results to keep the best parse. Here
        // the first usable child whose path reaches a command is returned, and a failure deeper
        // down falls back to the next sibling.
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            try {
                if (child.getType() == null) {
                    if (!readLiteral(reader, child.getName())) {
                        continue;
                    }
                } else {
                    parsed.put(child.getName(), child.getType().parse(reader));
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data at position " + reader.getCursor());
                    }
                }
                Command<S> command;
                if (!reader.canRead()) {
                    command = child.getCommand();
                    if (command == null) {
                        throw new CommandSyntaxException("Unknown or incomplete command");
                    }
                } else {
                    reader.skip();
                    command = parse(child, reader, source, parsed);
                }
                arguments.putAll(parsed);
                return command;
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command");
    }

    private static boolean readLiteral(StringReader reader, String literal) {
        int start = reader.getCursor();
        for (int i = 0; i < literal.length(); i++) {
            if (!reader.canRead() || reader.peek() != literal.charAt(i)) {
                reader.setCursor(start);
                return false;
            }
            reader.skip();
        }
        if (reader.canRead() && reader.peek() != ' ') {
            reader.setCursor(start);
            return false;
        }
        return true;
    }
}
