// Stand-in for Brigadier's CommandDispatcher (not the real library): holds the registered tree, parses input and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Parses the input (without a leading slash) against the tree and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = new Parse<>();
        // Unlike Brigadier, which gathers every parse and picks the best, this runs the first
        // depth-first branch that reaches a command, and nodes here have no redirects or forks.
        Command<S> command = parse(root, reader, source, new LinkedHashMap<>(), parse);
        if (command == null) {
            if (parse.error != null) throw parse.error;
            String message = parse.reached ? "Unknown or incomplete command" : "Unknown command";
            throw new CommandSyntaxException(() -> message, input, parse.furthest);
        }
        return command.run(new CommandContext<>(source, input, parse.arguments));
    }

    /** Depth-first: a literal matching the next word is the only way on; otherwise the arguments are tried in order. */
    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, Parse<S> parse) {
        int start = reader.getCursor();
        if (!reader.canRead()) {
            parse.reached = true;
            if (node.getCommand() != null) parse.arguments = new LinkedHashMap<>(args);
            return node.getCommand();
        }
        if (node != root) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int childStart = reader.getCursor();
        parse.furthest = Math.max(parse.furthest, childStart);
        boolean literalMatched = false;
        for (int pass = 0; pass < 2 && !literalMatched; pass++) {
            for (CommandNode<S> child : node.getChildren()) {
                if ((child instanceof LiteralCommandNode) != (pass == 0) || !child.canUse(source)) continue;
                reader.setCursor(childStart);
                if (child instanceof LiteralCommandNode<S> literal) {
                    String word = literal.getLiteral();
                    if (!reader.getRemaining().startsWith(word)) continue;
                    int end = childStart + word.length();
                    if (end < reader.getString().length() && reader.getString().charAt(end) != ' ') continue;
                    literalMatched = true;
                    reader.setCursor(end);
                    Command<S> found = parse(child, reader, source, args, parse);
                    if (found != null) return found;
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    Object value;
                    try {
                        value = argument.getType().parse(reader);
                    } catch (CommandSyntaxException e) {
                        if (parse.error == null) parse.error = e;
                        continue;
                    } catch (RuntimeException e) {
                        if (parse.error == null) parse.error = new CommandSyntaxException(() -> String.valueOf(e.getMessage()), reader.getString(), childStart);
                        continue;
                    }
                    if (reader.canRead() && reader.peek() != ' ') {
                        if (parse.error == null) parse.error = new CommandSyntaxException(() -> "Expected whitespace to end one argument, but found trailing data", reader.getString(), reader.getCursor());
                        continue;
                    }
                    args.put(argument.getName(), value);
                    Command<S> found = parse(child, reader, source, args, parse);
                    if (found != null) return found;
                    args.remove(argument.getName());
                }
            }
        }
        reader.setCursor(start);
        return null;
    }

    private static final class Parse<S> {
        Map<String, Object> arguments = Map.of();
        CommandSyntaxException error;
        boolean reached;
        int furthest;
    }
}
