package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for Brigadier's CommandDispatcher: a command tree of space-separated nodes. A node
 * whose requirement the source fails is as if absent.
 */
public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        CommandNode<S> completionNode = root;
        int cursor = 0;
        int completionStart = 0;
        while (cursor < command.length()) {
            CommandNode<S> next = null;
            StringReader reader = new StringReader(command, cursor);
            for (CommandNode<S> child : node.getChildren()) {
                reader.setCursor(cursor);
                // The stub takes the first child that parses and ends at a space or the input's
                // end. Brigadier instead tries every relevant child and keeps the best parse.
                if (child.canUse(source) && child.parse(reader, context)
                        && (reader.getCursor() == command.length() || command.charAt(reader.getCursor()) == ' ')) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                break;
            }
            // A node that ends the input is still being typed: completions are its siblings'.
            boolean stillTyping = reader.getCursor() == command.length();
            completionNode = stillTyping ? node : next;
            completionStart = stillTyping ? cursor : reader.getCursor() + 1;
            node = next;
            cursor = stillTyping ? reader.getCursor() : reader.getCursor() + 1;
        }
        if (cursor < command.length()) {
            completionNode = node;
            completionStart = cursor;
        }
        return new ParseResults<>(command, context, node, cursor, completionNode, completionStart);
    }

    public int execute(String command, S source) throws CommandSyntaxException {
        ParseResults<S> parse = parse(command, source);
        if (parse.cursor() < command.length() || parse.node().getCommand() == null) {
            // The stub uses one message for leftover input and for a node with no command.
            // Brigadier throws separate unknown-command and unknown-argument errors.
            throw new CommandSyntaxException("Unknown or incomplete command: " + command);
        }
        return parse.node().getCommand().run(parse.context());
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) throws CommandSyntaxException {
        SuggestionsBuilder builder = new SuggestionsBuilder(parse.input(), parse.completionStart());
        for (CommandNode<S> child : parse.completionNode().getChildren()) {
            if (child.canUse(parse.context().getSource())) {
                child.listSuggestions(parse.context(), builder);
            }
        }
        return builder.buildFuture();
    }
}
