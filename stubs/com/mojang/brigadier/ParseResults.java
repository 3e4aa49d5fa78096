package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

/**
 * Stand-in for Brigadier's ParseResults: the last node reached and where the reading stopped;
 * completing is the business of completionNode from completionStart on.
 */
public record ParseResults<S>(String input, CommandContext<S> context, CommandNode<S> node, int cursor,
                              CommandNode<S> completionNode, int completionStart) {
}
