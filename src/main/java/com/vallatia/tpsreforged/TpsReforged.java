/*
 * Wires a Fabric mod that measures tick timing for the whole server and for each dimension, then
 * shows and reacts to those numbers. The server tick callbacks drive everything. The start of each
 * server and world tick opens a timing window, and the end closes it. At the end of each server
 * tick the TPS tracker also advances, a periodic action-bar line goes to opted-in players, and the
 * alert manager is checked. The `/tpsr` command tree reads the same trackers, the single static
 * config and the opted-in player set to build chat lines from format templates with
 * `{placeholder}` tokens. Config reloads swap the config reference, and every lambda reads that
 * field on each call, so later commands and ticks use the new values.
 */
package com.vallatia.tpsreforged;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so the tick callbacks and command lambdas registered here all share one
 * set of trackers, one config and one opt-in set.
 */
public final class TpsReforged implements ModInitializer {
    public static final String MOD_ID = "tpsreforged";
    public static final Logger LOGGER = LoggerFactory.getLogger("TPS Reforged");

    private static final String LANG_PREFIX = "message.tpsreforged.";

    /**
     * Advanced once per server tick at its end; supplies the current TPS and the 5-second average
     * for the action bar.
     */
    private static final TpsTracker TPS_TRACKER = new TpsTracker();
    /**
     * Bracketed by both server-tick and world-tick start/end callbacks; supplies mean tick time
     * and TPS overall and per dimension.
     */
    private static final DimensionTimingTracker TIMING_TRACKER = new DimensionTimingTracker();
    /**
     * Ticked once per server tick with fresh stats; also answers the webhook test and status
     * commands.
     */
    private static final TpsAlertManager ALERT_MANAGER = new TpsAlertManager();

    /**
     * UUIDs of players who turned the action bar on with `/tpsr toggle`; kept only in memory, so
     * it starts empty on each launch, and players who log out stay in it.
     */
    private static final Set<UUID> ACTIONBAR_PLAYERS = ConcurrentHashMap.newKeySet();

    /**
     * Holds defaults until `onInitialize` loads the file; a reload replaces the whole object
     * rather than mutating it.
     */
    private static TpsReforgedConfig config = new TpsReforgedConfig();

    /**
     * Counts end-of-tick calls since the last action-bar refresh; reset to 0 whenever it reaches
     * 20.
     */
    private static int actionbarTickCounter = 0;

    @Override
    public void onInitialize() {
        LOGGER.info("[TPS Reforged] Initializing...");

        // Loading first means the config is in place before any registered callback or command
        // requirement can read it.
        reloadConfigFile();
        registerEvents();
        registerCommands();

        LOGGER.info("[TPS Reforged] Initialized. Command: /tpsr");
    }

    private static void reloadConfigFile() {
        config = TpsReforgedConfig.load();
    }

    private static void registerEvents() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            LOGGER.info("[TPS Reforged] Server started. TPS tracker is active.");
            // Adds any dimension the tracker already knows to the config when auto-adding is
            // enabled.
            syncKnownDimensions(server);
        });

        // Marks the start of the server tick so the end callback can measure its duration.
        ServerTickEvents.START_SERVER_TICK.register(server -> TIMING_TRACKER.startServerTick());
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The trackers are updated before the action bar and alerts run, so both read numbers
            // that include the tick that just ended.
            TPS_TRACKER.tick();
            TIMING_TRACKER.endServerTick();
            sendActionbarIfNeeded(server);
            handlePerformanceAlerts(server);
        });

        // Per-world start/end pairs give the per-dimension timings that the dimension lines and
        // alerts use.
        ServerTickEvents.START_WORLD_TICK.register(TIMING_TRACKER::startWorldTick);
        ServerTickEvents.END_WORLD_TICK.register(TIMING_TRACKER::endWorldTick);
    }

    private static void sendActionbarIfNeeded(MinecraftServer server) {
        // Example: after a refresh the counter is 0; ticks 1 to 19 return early, and on the 20th
        // tick it reaches 20, resets and sends. That is one refresh per 20 ticks, or about once a
        // second at full speed.
        actionbarTickCounter++;

        // Refresh the action bar once every 20 ticks.
        if (actionbarTickCounter < 20) {
            return;
        }

        actionbarTickCounter = 0;

        // Only online players are visited, so UUIDs of absent players in the set are ignored
        // rather than removed.
        for (class_3222 player : server.method_3760().method_14571()) {
            if (ACTIONBAR_PLAYERS.contains(player.method_5667())) {
                // One fresh line is built per recipient, using the trackers' current values.
                player.method_7353(createShortTpsText(), true);
            }
        }
    }

    /**
     * Alerts receive only the visible dimensions, so dimensions the config hides can never trigger
     * a per-dimension alert.
     */
    private static void handlePerformanceAlerts(MinecraftServer server) {
        ALERT_MANAGER.tick(
                server,
                config,
                TIMING_TRACKER.getOverallStats(),
                getVisibleSortedDimensionStats(server)
        );
    }

    private static void registerCommands() {
        // The tree is registered each time the callback fires, under the single literal name
        // `tpsr`.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(createCommandRoot("tpsr"));
            LOGGER.info("[TPS Reforged] Command registered: /tpsr");
        });
    }

    /**
     * The root `requires` gates the whole tree; `toggle`, `status`, `reload` and `webhook test`
     * add their own checks on top. `webhook status`, `alerts status`, `dim` and `help` need only
     * the view permission. The dimension argument is a greedy string, so it takes the rest of the
     * input, spaces included.
     */
    private static LiteralArgumentBuilder<class_2168> createCommandRoot(String name) {
        return class_2170.method_9247(name)
                .requires(source -> config.canView(source))
                .executes(context -> sendAllTimings(context.getSource()))
                .then(class_2170.method_9247("dim")
                        .executes(context -> sendDimensionUsage(context.getSource()))
                        .then(class_2170.method_9244("dimension", StringArgumentType.greedyString())
                                .suggests((context, builder) -> class_2172.method_9265(
                                        getDimensionSuggestions(context.getSource().method_9211()),
                                        builder
                                ))
                                .executes(context -> sendSingleDimension(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "dimension")
                                ))
                        )
                )
                .then(class_2170.method_9247("toggle")
                        .requires(source -> config.canToggle(source))
                        .executes(context -> toggleActionbar(context.getSource()))
                )
                .then(class_2170.method_9247("status")
                        .requires(source -> config.canToggle(source))
                        .executes(context -> sendStatus(context.getSource()))
                )
                .then(class_2170.method_9247("reload")
                        .requires(source -> config.canReload(source))
                        .executes(context -> reloadConfig(context.getSource()))
                )
                .then(class_2170.method_9247("webhook")
                        .then(class_2170.method_9247("status")
                                .executes(context -> sendWebhookStatus(context.getSource()))
                        )
                        .then(class_2170.method_9247("test")
                                .requires(source -> config.canReload(source))
                                .executes(context -> testWebhook(context.getSource()))
                        )
                )
                .then(class_2170.method_9247("alerts")
                        .then(class_2170.method_9247("status")
                                .executes(context -> sendAlertsStatus(context.getSource()))
                        )
                )
                .then(class_2170.method_9247("help")
                        .executes(context -> sendHelp(context.getSource()))
                );
    }

    /**
     * Sends an optional title, then one line per visible dimension in configured sort order, then
     * the overall line last. It always returns 1.
     */
    private static int sendAllTimings(class_2168 source) {
        syncKnownDimensions(source.method_9211());

        if (config.display.showCommandTitle) {
            // Messages are passed as suppliers, so each line is built only when the source
            // actually emits it.
            source.method_9226(TpsReforged::createServerTpsTitleText, false);
        }

        for (DimensionTimingTracker.TimingStats stat : getVisibleSortedDimensionStats(source.method_9211())) {
            source.method_9226(() -> createDimensionTimingText(stat), false);
        }

        source.method_9226(TpsReforged::createOverallTimingText, false);
        return 1;
    }

    /**
     * Runs when `dim` has no argument: shows the usage hint followed by the list of visible
     * dimensions.
     */
    private static int sendDimensionUsage(class_2168 source) {
        syncKnownDimensions(source.method_9211());

        source.method_9226(() -> class_2561.method_43473()
                .method_10852(prefix())
                .method_10852(tr("usage.label").method_27692(config.labelColor()))
                .method_10852(tr("usage.command.tps_dim").method_27692(config.goodColor())), false);

        source.method_9226(() -> availableDimensionsText(source), false);
        return 1;
    }

    /**
     * Looks up the argument against all dimensions, hidden ones included, so a hidden dimension
     * can still be queried directly. On a miss it reports an error, lists the visible dimensions
     * and returns 0.
     */
    private static int sendSingleDimension(class_2168 source, String requestedDimension) {
        syncKnownDimensions(source.method_9211());

        DimensionTimingTracker.TimingStats stat = findDimensionStat(source.method_9211(), requestedDimension);

        if (stat == null) {
            source.method_9213(class_2561.method_43473()
                    .method_10852(prefix())
                    .method_10852(tr("error.dimension_not_found").method_27692(config.badColor()))
                    .method_10852(class_2561.method_43470(requestedDimension).method_27692(config.dimensionColor())));

            source.method_9226(() -> availableDimensionsText(source), false);
            return 0;
        }

        // The stat was captured above, so the line shows the values from the lookup even if it is
        // built later.
        source.method_9226(() -> createDimensionTimingText(stat), false);
        return 1;
    }

    /**
     * Display names joined with ", " in sort order; hidden dimensions are left out.
     */
    private static class_5250 availableDimensionsText(class_2168 source) {
        return class_2561.method_43473()
                .method_10852(prefix())
                .method_10852(tr("dimensions.available").method_27692(config.labelColor()))
                .method_10852(class_2561.method_43470(String.join(", ", getDisplayDimensionNames(source.method_9211())))
                        .method_27692(config.dimensionColor()));
    }

    /**
     * Shows every command line regardless of which permissions the caller holds.
     */
    private static int sendHelp(class_2168 source) {
        source.method_9226(() -> class_2561.method_43473()
                .method_10852(prefix())
                .method_10852(tr("help.title").method_27692(config.labelColor())), false);

        source.method_9226(() -> commandHelpLine("/tpsr", tr("help.tps")), false);
        source.method_9226(() -> commandHelpLine("/tpsr dim <dimension>", tr("help.tps_dim")), false);
        source.method_9226(() -> commandHelpLine("/tpsr toggle", tr("help.tps_toggle")), false);
        source.method_9226(() -> commandHelpLine("/tpsr status", tr("help.tps_status")), false);
        source.method_9226(() -> commandHelpLine("/tpsr reload", tr("help.tps_reload")), false);
        source.method_9226(() -> commandHelpLine("/tpsr webhook test", tr("help.tps_webhook_test")), false);
        source.method_9226(() -> commandHelpLine("/tpsr webhook status", tr("help.tps_webhook_status")), false);
        source.method_9226(() -> commandHelpLine("/tpsr alerts status", tr("help.tps_alerts_status")), false);

        return 1;
    }

    private static class_5250 commandHelpLine(String command, class_2561 description) {
        return class_2561.method_43473()
                .method_10852(tr("help.prefix").method_27692(config.separatorColor()))
                .method_10852(class_2561.method_43470(command).method_27692(config.goodColor()))
                .method_10852(tr("punctuation.colon_space").method_27692(config.separatorColor()))
                .method_10852(description.method_27661().method_27692(config.labelColor()));
    }

    /**
     * Asking the source for a player throws for non-player callers such as the console; any
     * exception is answered with the player-only error and a return of 0.
     */
    private static int sendStatus(class_2168 source) {
        class_3222 player;

        try {
            player = source.method_9207();
        } catch (Exception exception) {
            source.method_9213(tr("error.player_only"));
            return 0;
        }

        // Only reports membership in the in-memory set; nothing here changes state.
        boolean enabled = ACTIONBAR_PLAYERS.contains(player.method_5667());

        class_2561 message = class_2561.method_43473()
                .method_10852(prefix())
                .method_10852(tr("status.actionbar").method_27692(config.labelColor()))
                .method_10852(tr(enabled ? "status.enabled" : "status.disabled")
                        .method_27692(enabled ? config.goodColor() : config.badColor()))
                .method_10852(tr("punctuation.period").method_27692(config.labelColor()));

        source.method_9226(() -> message, false);
        return 1;
    }

    /**
     * Same player check as `sendStatus`, then flips the caller's membership and reports the new
     * state.
     */
    private static int toggleActionbar(class_2168 source) {
        class_3222 player;

        try {
            player = source.method_9207();
        } catch (Exception exception) {
            source.method_9213(tr("error.player_only"));
            return 0;
        }

        UUID uuid = player.method_5667();
        boolean enabled;

        // Example: a first call adds the UUID and reports enabled, a second call removes it and
        // reports disabled.
        if (ACTIONBAR_PLAYERS.contains(uuid)) {
            ACTIONBAR_PLAYERS.remove(uuid);
            enabled = false;
        } else {
            ACTIONBAR_PLAYERS.add(uuid);
            enabled = true;
        }

        class_2561 message = class_2561.method_43473()
                .method_10852(prefix())
                .method_10852(tr("toggle.actionbar_tps").method_27692(config.labelColor()))
                .method_10852(tr(enabled ? "status.enabled" : "status.disabled")
                        .method_27692(enabled ? config.goodColor() : config.badColor()))
                .method_10852(tr("punctuation.period").method_27692(config.labelColor()));

        source.method_9226(() -> message, false);
        return 1;
    }

    /**
     * Syncing after the reload lets dimensions the server already knows be added to, and saved
     * into, the freshly loaded config.
     */
    private static int reloadConfig(class_2168 source) {
        reloadConfigFile();
        syncKnownDimensions(source.method_9211());

        source.method_9226(() -> class_2561.method_43473()
                .method_10852(prefix())
                .method_10852(tr("reload.success").method_27692(config.goodColor())), false);

        return 1;
    }

    /**
     * The reply reflects only the boolean from `sendTestWebhook`: `false` gives the failure
     * message and 0, anything else gives the sent message and 1.
     */
    private static int testWebhook(class_2168 source) {
        boolean started = ALERT_MANAGER.sendTestWebhook(config);
        if (!started) {
            source.method_9213(class_2561.method_43473()
                    .method_10852(prefix())
                    .method_10852(tr("webhook.test.failed").method_27692(config.badColor())));
            return 0;
        }

        source.method_9226(() -> class_2561.method_43473()
                .method_10852(prefix())
                .method_10852(tr("webhook.test.sent").method_27692(config.goodColor())), false);
        return 1;
    }

    private static int sendWebhookStatus(class_2168 source) {
        TpsAlertManager.AlertRuntimeStatus status = ALERT_MANAGER.getRuntimeStatus();
        // A URL counts as configured only when the webhook section exists and its URL is non-null
        // and not blank.
        boolean urlConfigured = config.discordWebhook != null
                && config.discordWebhook.url != null
                && !config.discordWebhook.url.isBlank();

        source.method_9226(() -> class_2561.method_43473()
                .method_10852(prefix())
                .method_10852(tr("webhook.status.title").method_27692(config.labelColor())), false);

        // A missing webhook section shows as disabled for both the enabled and embeds flags.
        source.method_9226(() -> statusLine(tr("webhook.status.enabled"), boolText(config.discordWebhook != null && config.discordWebhook.enabled)), false);
        source.method_9226(() -> statusLine(tr("webhook.status.url"), boolText(urlConfigured)), false);
        source.method_9226(() -> statusLine(tr("webhook.status.embeds"), boolText(config.discordWebhook != null && config.discordWebhook.useEmbeds)), false);
        source.method_9226(() -> statusLine(tr("webhook.status.cooldown"), class_2561.method_43470(config.alerts.cooldownSeconds + "s").method_27692(config.dimensionColor())), false);
        // The last-alert time comes from the status snapshot taken at the top of the method.
        source.method_9226(() -> statusLine(tr("webhook.status.last_alert"), elapsedText(status.lastAlertMillis())), false);
        return 1;
    }

    /**
     * Mixes configured thresholds with live counters from one runtime status snapshot taken on
     * entry.
     */
    private static int sendAlertsStatus(class_2168 source) {
        TpsAlertManager.AlertRuntimeStatus status = ALERT_MANAGER.getRuntimeStatus();

        source.method_9226(() -> class_2561.method_43473()
                .method_10852(prefix())
                .method_10852(tr("alerts.status.title").method_27692(config.labelColor())), false);

        source.method_9226(() -> statusLine(tr("alerts.status.enabled"), boolText(config.alerts.enabled)), false);
        source.method_9226(() -> statusLine(tr("alerts.status.interval"), class_2561.method_43470(config.alerts.checkIntervalSeconds + "s").method_27692(config.dimensionColor())), false);
        source.method_9226(() -> statusLine(tr("alerts.status.trigger"), class_2561.method_43470(String.valueOf(config.alerts.triggerAfterConsecutiveBadChecks)).method_27692(config.dimensionColor())), false);
        source.method_9226(() -> statusLine(tr("alerts.status.bad_checks"), class_2561.method_43470(String.valueOf(status.consecutiveBadChecks())).method_27692(config.dimensionColor())), false);
        // CRITICAL uses the bad colour, WARNING the medium colour, and any other level the good
        // colour.
        source.method_9226(() -> statusLine(tr("alerts.status.current_level"), class_2561.method_43470(status.currentDetectedLevel().displayName())
                .method_27692(status.currentDetectedLevel() == TpsAlertManager.AlertLevel.CRITICAL ? config.badColor()
                        : status.currentDetectedLevel() == TpsAlertManager.AlertLevel.WARNING ? config.mediumColor()
                        : config.goodColor())), false);
        source.method_9226(() -> statusLine(tr("alerts.status.overall_warning"), class_2561.method_43470("TPS < " + config.alerts.overallWarningTpsBelow + " / MSPT > " + config.alerts.overallWarningMsptAbove).method_27692(config.mediumColor())), false);
        source.method_9226(() -> statusLine(tr("alerts.status.overall_critical"), class_2561.method_43470("TPS < " + config.alerts.overallCriticalTpsBelow + " / MSPT > " + config.alerts.overallCriticalMsptAbove).method_27692(config.badColor())), false);
        source.method_9226(() -> statusLine(tr("alerts.status.dimensions"), boolText(config.alerts.includeDimensions)), false);

        return 1;
    }

    /**
     * Builds one indented `label: value` line; the value keeps whatever colour the caller gave it.
     */
    private static class_5250 statusLine(class_2561 label, class_5250 value) {
        return class_2561.method_43473()
                .method_10852(tr("help.prefix").method_27692(config.separatorColor()))
                .method_10852(label.method_27661().method_27692(config.labelColor()))
                .method_10852(tr("punctuation.colon_space").method_27692(config.separatorColor()))
                .method_10852(value);
    }

    /**
     * Renders a flag as the localized enabled/disabled word in the good or bad colour.
     */
    private static class_5250 boolText(boolean value) {
        return tr(value ? "status.enabled" : "status.disabled")
                .method_27692(value ? config.goodColor() : config.badColor());
    }

    /**
     * Non-positive timestamps mean nothing has happened yet. Otherwise it shows whole elapsed
     * units, each truncated. Example: 3,725,000 ms ago gives 3725 s, then 62 min, then "1h". A
     * timestamp in the future clamps to "0s".
     */
    private static class_5250 elapsedText(long timestampMillis) {
        if (timestampMillis <= 0) {
            return tr("status.never").method_27692(config.separatorColor());
        }

        long seconds = Math.max(0, (System.currentTimeMillis() - timestampMillis) / 1000L);
        if (seconds < 60) {
            return class_2561.method_43470(seconds + "s").method_27692(config.dimensionColor());
        }

        long minutes = seconds / 60;
        if (minutes < 60) {
            return class_2561.method_43470(minutes + "m").method_27692(config.dimensionColor());
        }

        long hours = minutes / 60;
        return class_2561.method_43470(hours + "h").method_27692(config.dimensionColor());
    }

    private static class_5250 createServerTpsTitleText() {
        return class_2561.method_43473()
                .method_10852(prefix())
                .method_10852(tr("title.server_tps").method_27692(config.labelColor()));
    }

    /**
     * Uses the same line template as the dimension lines, with a localized "overall" label in
     * place of the dimension name.
     */
    private static class_5250 createOverallTimingText() {
        DimensionTimingTracker.TimingStats overall = TIMING_TRACKER.getOverallStats();

        return renderTimingLine(
                tr("label.overall"),
                overall.meanTickTimeMillis(),
                overall.meanTps(),
                config.display.lineFormat
        );
    }

    /**
     * The dimension name goes through the config's display-name mapping before rendering.
     */
    private static class_5250 createDimensionTimingText(DimensionTimingTracker.TimingStats stat) {
        return renderTimingLine(
                class_2561.method_43470(config.dimensionDisplayName(stat.name())),
                stat.meanTickTimeMillis(),
                stat.meanTps(),
                config.display.lineFormat
        );
    }

    /**
     * When MSPT display is off, the MSPT token is stripped from the template. The longer variants
     * are removed first so their separators go too. Example: `TPS: {tps} | MSPT: {mspt}` becomes
     * `TPS: {tps}`. Any other text around the token is kept.
     */
    private static class_5250 createShortTpsText() {
        double current = TPS_TRACKER.getCurrentTps();
        double average5s = TPS_TRACKER.getAverageTps(5);
        double mspt = TIMING_TRACKER.getOverallStats().meanTickTimeMillis();

        String format = config.actionbar.showMspt
                ? config.actionbar.format
                : config.actionbar.format.replace(" | MSPT: {mspt}", "").replace(" MSPT: {mspt}", "").replace("{mspt}", "");

        return renderActionbarLine(format, current, average5s, mspt);
    }

    /**
     * Scans the template left to right. Literal text between tokens is appended in the label
     * colour, and each known token is replaced with a coloured value. A null or blank template
     * falls back to the default.
     */
    private static class_5250 renderTimingLine(class_2561 dimensionName, double mspt, double tps, String format) {
        class_5250 text = class_2561.method_43473();
        String safeFormat = format == null || format.isBlank()
                ? "{dimension} : Mean tick time: {mspt} ms. Mean TPS: {tps}"
                : format;
        int index = 0;

        while (index < safeFormat.length()) {
            int next = safeFormat.indexOf('{', index);

            if (next < 0) {
                appendPlain(text, safeFormat.substring(index));
                break;
            }

            // Appends the literal text before the brace only when it is non-empty.
            if (next > index) {
                appendPlain(text, safeFormat.substring(index, next));
            }

            if (safeFormat.startsWith("{dimension}", next)) {
                // Dimension names always use the dimension colour; `{mspt}` and `{tps}` get
                // colours that depend on their values.
                text.method_10852(dimensionName.method_27661().method_27692(config.dimensionColor()));
                index = next + "{dimension}".length();
                continue;
            }

            if (safeFormat.startsWith("{mspt}", next)) {
                text.method_10852(class_2561.method_43470(formatMspt(mspt)).method_27692(config.msptColor(mspt)));
                index = next + "{mspt}".length();
                continue;
            }

            if (safeFormat.startsWith("{tps}", next)) {
                text.method_10852(class_2561.method_43470(formatTps(tps)).method_27692(config.tpsColor(tps)));
                index = next + "{tps}".length();
                continue;
            }

            // An unknown `{` is emitted as a single literal character and scanning resumes just
            // after it. Example: `{x}` renders as `{` followed by `x}`.
            appendPlain(text, String.valueOf(safeFormat.charAt(next)));
            index = next + 1;
        }

        return text;
    }

    /**
     * Same scanner as `renderTimingLine`, but its tokens are `{tps}`, `{avg5s}` and `{mspt}`, and
     * both TPS values use the TPS colour scale.
     */
    private static class_5250 renderActionbarLine(String format, double tps, double average5s, double mspt) {
        class_5250 text = class_2561.method_43473();
        String safeFormat = format == null || format.isBlank() ? "TPS: {tps} | 5s: {avg5s} | MSPT: {mspt}" : format;
        int index = 0;

        while (index < safeFormat.length()) {
            int next = safeFormat.indexOf('{', index);

            if (next < 0) {
                appendPlain(text, safeFormat.substring(index));
                break;
            }

            if (next > index) {
                appendPlain(text, safeFormat.substring(index, next));
            }

            if (safeFormat.startsWith("{tps}", next)) {
                text.method_10852(class_2561.method_43470(formatTps(tps)).method_27692(config.tpsColor(tps)));
                index = next + "{tps}".length();
                continue;
            }

            if (safeFormat.startsWith("{avg5s}", next)) {
                text.method_10852(class_2561.method_43470(formatTps(average5s)).method_27692(config.tpsColor(average5s)));
                index = next + "{avg5s}".length();
                continue;
            }

            if (safeFormat.startsWith("{mspt}", next)) {
                text.method_10852(class_2561.method_43470(formatMspt(mspt)).method_27692(config.msptColor(mspt)));
                index = next + "{mspt}".length();
                continue;
            }

            appendPlain(text, String.valueOf(safeFormat.charAt(next)));
            index = next + 1;
        }

        return text;
    }

    /**
     * Skips empty pieces so no blank parts are added to the message.
     */
    private static void appendPlain(class_5250 text, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }

        text.method_10852(class_2561.method_43470(value).method_27692(config.labelColor()));
    }

    /**
     * Hidden dimensions are removed after sorting, so the remaining ones keep their relative
     * order.
     */
    private static List<DimensionTimingTracker.TimingStats> getVisibleSortedDimensionStats(MinecraftServer server) {
        List<DimensionTimingTracker.TimingStats> stats = getAllSortedDimensionStats(server);
        stats.removeIf(stat -> config.isDimensionHidden(stat.name()));
        return stats;
    }

    /**
     * Sorts by the configured sort index, then by lowercase display name, then by raw dimension
     * name. The final key makes the order stable even when two dimensions share an index and
     * display name.
     */
    private static List<DimensionTimingTracker.TimingStats> getAllSortedDimensionStats(MinecraftServer server) {
        List<DimensionTimingTracker.TimingStats> stats = new ArrayList<>(TIMING_TRACKER.getDimensionStats(server));

        stats.sort(Comparator
                .comparingInt((DimensionTimingTracker.TimingStats stat) -> config.dimensionSortIndex(stat.name()))
                .thenComparing(stat -> config.dimensionDisplayName(stat.name()).toLowerCase(Locale.ROOT))
                .thenComparing(DimensionTimingTracker.TimingStats::name));

        return stats;
    }

    /**
     * Returns the first match in sort order, or null; callers must handle null.
     */
    private static DimensionTimingTracker.TimingStats findDimensionStat(MinecraftServer server, String requestedDimension) {
        for (DimensionTimingTracker.TimingStats stat : getAllSortedDimensionStats(server)) {
            if (config.matchesDimensionQuery(stat.name(), requestedDimension)) {
                return stat;
            }
        }

        return null;
    }

    private static List<String> getDisplayDimensionNames(MinecraftServer server) {
        List<String> names = new ArrayList<>();

        for (DimensionTimingTracker.TimingStats stat : getVisibleSortedDimensionStats(server)) {
            names.add(config.dimensionDisplayName(stat.name()));
        }

        return names;
    }

    /**
     * Offers both the display name and the raw name for each visible dimension, skipping
     * duplicates. When they are equal, the name appears only once.
     */
    private static List<String> getDimensionSuggestions(MinecraftServer server) {
        syncKnownDimensions(server);

        List<String> suggestions = new ArrayList<>();

        for (DimensionTimingTracker.TimingStats stat : getVisibleSortedDimensionStats(server)) {
            String displayName = config.dimensionDisplayName(stat.name());
            if (!suggestions.contains(displayName)) {
                suggestions.add(displayName);
            }

            if (!suggestions.contains(stat.name())) {
                suggestions.add(stat.name());
            }
        }

        return suggestions;
    }

    /**
     * Does nothing when there is no server or auto-adding is off. The file is written only when at
     * least one dimension was actually added. A failed save is logged, but the added entries stay
     * in the in-memory config.
     */
    private static void syncKnownDimensions(MinecraftServer server) {
        if (server == null || !config.dimensions.autoAddUnknownDimensionsToConfig) {
            return;
        }

        boolean changed = false;
        for (DimensionTimingTracker.TimingStats stat : TIMING_TRACKER.getDimensionStats(server)) {
            if (config.registerMissingDimension(stat.name())) {
                changed = true;
                LOGGER.info("[TPS Reforged] Added dimension {} to config.", stat.name());
            }
        }

        if (!changed) {
            return;
        }

        try {
            config.save();
        } catch (IOException exception) {
            LOGGER.warn("[TPS Reforged] Failed to save auto-discovered dimensions to config.", exception);
        }
    }

    /**
     * Example: `tr("reload.success")` builds a message from the key
     * `message.tpsreforged.reload.success`.
     */
    private static class_5250 tr(String key) {
        return class_2561.method_43471(LANG_PREFIX + key);
    }

    /**
     * Built fresh on each call, so a reload changes the prefix text and colour at once.
     */
    private static class_5250 prefix() {
        return class_2561.method_43470(config.prefix).method_27692(config.prefixColor());
    }

    /**
     * Always three decimals, rounded; example: 19.98765 becomes "19.988".
     */
    private static String formatTps(double tps) {
        // Locale.ROOT keeps a '.' decimal separator regardless of the default locale.
        return String.format(Locale.ROOT, "%.3f", tps);
    }

    /**
     * Same three-decimal, locale-independent format as TPS; example: 50.0 becomes "50.000".
     */
    private static String formatMspt(double mspt) {
        return String.format(Locale.ROOT, "%.3f", mspt);
    }
}
