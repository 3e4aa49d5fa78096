package net.minecraft;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Stand-in for Minecraft's CommandSource (class_2172). */
public interface class_2172 {
    /**
     * suggestMatching: the candidates that the typed remainder starts, ignoring case, at the start
     * of the candidate or of any of its words (after ':' or '_').
     */
    static CompletableFuture<Suggestions> method_9265(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            String lower = candidate.toLowerCase(Locale.ROOT);
            for (int start = 0; start >= 0; start = nextWord(lower, start)) {
                if (lower.startsWith(typed, start)) {
                    builder.suggest(candidate);
                    break;
                }
            }
        }
        return builder.buildFuture();
    }

    private static int nextWord(String candidate, int from) {
        for (int i = from; i < candidate.length(); i++) {
            if (candidate.charAt(i) == ':' || candidate.charAt(i) == '_') {
                return i + 1;
            }
        }
        return -1;
    }
}
