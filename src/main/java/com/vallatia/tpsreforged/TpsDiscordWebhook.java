package com.vallatia.tpsreforged;

import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts messages to a Discord webhook in the background, so a slow or failing request never holds
 * up a server tick.
 */
public final class TpsDiscordWebhook {
    private static final Gson GSON = new Gson();
    /**
     * One shared client for every webhook call. Its 10 s limit covers only opening the connection;
     * the 15 s request timeout below covers the whole exchange.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private TpsDiscordWebhook() {
    }

    /**
     * Returns false and sends nothing when the section is missing or its URL is blank or not an
     * http(s) URL; otherwise the request is started and true is returned at once. With embeds the
     * message is one embed and the content only carries the ping and the extra content; without
     * them the plain markdown content is sent. The enabled flag is left to the callers.
     */
    public static boolean sendEmbedAsync(TpsReforgedConfig.DiscordWebhook webhook,
                                         String content,
                                         String title,
                                         String description,
                                         int color,
                                         List<EmbedField> fields) {
        if (webhook == null || webhook.url == null || webhook.url.isBlank()) {
            return false;
        }

        URI uri;
        try {
            uri = URI.create(webhook.url.trim());
        } catch (IllegalArgumentException exception) {
            return false;
        }

        // A relative URI has no host, and ftp or other schemes are refused. "not a url" already
        // fails in URI.create because of its spaces.
        if (uri.getHost() == null || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            return false;
        }

        // With embeds the caller's content is dropped. Example: ping on and extra "Ops on call"
        // gives "@everyone Ops on call".
        String text = webhook.useEmbeds ? "" : content;
        if (webhook.extraContent != null && !webhook.extraContent.isBlank()) {
            text = text.isEmpty() ? webhook.extraContent : text + "\n" + webhook.extraContent;
        }

        if (webhook.pingEveryone) {
            text = text.isEmpty() ? "@everyone" : "@everyone " + text;
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("username", webhook.username);
        // Discord gets no content key at all when nothing is left to say.
        if (!text.isEmpty()) {
            body.put("content", text);
        }

        if (webhook.useEmbeds) {
            Map<String, Object> embed = new LinkedHashMap<>();
            embed.put("title", title);
            embed.put("description", description);
            embed.put("color", color);
            embed.put("fields", fields);
            body.put("embeds", List.of(embed));
        }

        // Only an explicit ping may notify anyone; mentions typed into the content stay silent.
        body.put("allowed_mentions", Map.of("parse", webhook.pingEveryone ? List.of("everyone") : List.of()));

        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();

        // The outcome is only logged, on the client's thread. The true returned below means the
        // request started, not that it was delivered.
        CLIENT.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, exception) -> {
            if (exception != null) {
                TpsReforged.LOGGER.warn("[TPS Reforged] Failed to send Discord webhook.", exception);
            } else if (response.statusCode() < 200 || response.statusCode() >= 300) {
                TpsReforged.LOGGER.warn("[TPS Reforged] Discord webhook answered HTTP {}.", response.statusCode());
            }
        });
        return true;
    }

    public record EmbedField(String name, String value, boolean inline) {
    }
}
