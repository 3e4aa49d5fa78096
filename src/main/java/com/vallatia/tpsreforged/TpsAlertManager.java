/*
 * Decides, every few calls to tick, whether the supplied overall and per-dimension timing stats
 * cross the configured warning or critical thresholds. It reports alerts and recoveries to the
 * console, a log file and a Discord webhook. tick drives the flow: it builds an AlertReport
 * through buildReport and the levelFor methods, updates the consecutive bad and good counters, and
 * calls dispatchAlert when the trigger count, cooldown or escalation rules allow. The counters,
 * timestamps and last sent level persist between calls and are what getRuntimeStatus exposes.
 * Disabling alerts clears the counters and levels but keeps the timestamps and the countdown.
 */
package com.vallatia.tpsreforged;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;

public final class TpsAlertManager {
    private static final DateTimeFormatter LOG_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Counts down calls to tick. Starting at 0 means the first enabled call performs a check at
     * once.
     */
    private int ticksUntilNextCheck = 0;
    private int consecutiveBadChecks = 0;
    private int consecutiveGoodChecks = 0;
    private boolean lastStateWasAlerting = false;
    /**
     * A starting value of 0 makes the first alert pass the cooldown test, since now minus 0
     * exceeds any cooldown.
     */
    private long lastAlertMillis = 0L;
    private long lastRecoveryMillis = 0L;
    /**
     * Highest level already announced in the current alerting episode, used to let an escalation
     * bypass the cooldown.
     */
    private AlertLevel lastSentLevel = AlertLevel.NONE;
    /**
     * Most recent report, kept so getRuntimeStatus can show the currently detected level between
     * checks.
     */
    private AlertReport lastReport = AlertReport.empty();

    public void tick(MinecraftServer server,
                     TpsReforgedConfig config,
                     DimensionTimingTracker.TimingStats overall,
                     List<DimensionTimingTracker.TimingStats> dimensions) {
        if (server == null || config == null || config.alerts == null || !config.alerts.enabled) {
            resetRuntimeState();
            return;
        }

        // The interval is counted in calls to tick. For example, checkIntervalSeconds of 5 resets
        // the countdown to 100 calls, and values below 1 second still wait 20 calls.
        this.ticksUntilNextCheck--;
        if (this.ticksUntilNextCheck > 0) {
            return;
        }

        this.ticksUntilNextCheck = Math.max(20, config.alerts.checkIntervalSeconds * 20);

        AlertReport report = buildReport(config, overall, dimensions);
        this.lastReport = report;
        long now = System.currentTimeMillis();

        if (report.alerting()) {
            this.consecutiveBadChecks++;
            this.consecutiveGoodChecks = 0;

            // Nothing is sent until the configured number of consecutive bad checks is reached.
            // Before that, lastStateWasAlerting is left as it was.
            if (this.consecutiveBadChecks < config.alerts.triggerAfterConsecutiveBadChecks) {
                return;
            }

            // Either condition sends. If a warning went out 60 s ago with a 300 s cooldown, a new
            // critical report still goes out because CRITICAL outranks WARNING, but a repeat
            // warning waits.
            boolean cooldownExpired = now - this.lastAlertMillis >= config.alerts.cooldownSeconds * 1000L;
            boolean escalated = report.level().isMoreSevereThan(this.lastSentLevel);
            if (cooldownExpired || escalated) {
                dispatchAlert(config, report, false);
                this.lastAlertMillis = now;
                this.lastSentLevel = report.level();
            }

            // Marked as alerting once the trigger count is met, even if cooldown suppressed the
            // message, so a later recovery notice still follows.
            this.lastStateWasAlerting = true;
            return;
        }

        this.consecutiveGoodChecks++;
        this.consecutiveBadChecks = 0;

        if (this.lastStateWasAlerting && config.alerts.sendRecoveryAlerts) {
            // Recovery needs enough consecutive good checks plus a fixed 30 s gap since the last
            // recovery notice. Until both hold, the alerting state and last sent level stay set.
            boolean enoughGoodChecks = this.consecutiveGoodChecks >= config.alerts.recoveryAfterConsecutiveGoodChecks;
            boolean recoveryCooldownExpired = now - this.lastRecoveryMillis >= 30_000L;

            if (enoughGoodChecks && recoveryCooldownExpired) {
                dispatchAlert(config, report, true);
                this.lastRecoveryMillis = now;
                this.lastSentLevel = AlertLevel.NONE;
                this.lastStateWasAlerting = false;
            }
        } else {
            // Also clears a pending alert state when recovery alerts are off, so the next bad
            // episode starts fresh.
            this.lastStateWasAlerting = false;
            this.lastSentLevel = AlertLevel.NONE;
        }
    }

    /**
     * Returns false when the config or its webhook section is missing; otherwise it returns
     * whatever sendEmbedAsync reports. It does not depend on the alerts or webhook enabled flags.
     */
    public boolean sendTestWebhook(TpsReforgedConfig config) {
        if (config == null || config.discordWebhook == null) {
            return false;
        }

        List<TpsDiscordWebhook.EmbedField> fields = List.of(
                new TpsDiscordWebhook.EmbedField("Status", "Webhook test request sent by TPS Reforged.", false),
                new TpsDiscordWebhook.EmbedField("Embeds", config.discordWebhook.useEmbeds ? "Enabled" : "Disabled", true)
        );
        return TpsDiscordWebhook.sendEmbedAsync(
                config.discordWebhook,
                "✅ **TPS Reforged webhook test**\nThe Discord webhook is configured and reachable enough for TPS Reforged to send a request.",
                "TPS Reforged webhook test",
                "The Discord webhook is configured and TPS Reforged was able to send a request.",
                0x57F287,
                fields
        );
    }

    public AlertRuntimeStatus getRuntimeStatus() {
        return new AlertRuntimeStatus(
                this.consecutiveBadChecks,
                this.consecutiveGoodChecks,
                this.lastStateWasAlerting,
                this.lastSentLevel,
                this.lastAlertMillis,
                this.lastRecoveryMillis,
                this.lastReport.level()
        );
    }

    /**
     * Leaves ticksUntilNextCheck and the alert and recovery timestamps untouched, so cooldowns
     * still apply after alerts are switched back on.
     */
    private void resetRuntimeState() {
        this.consecutiveBadChecks = 0;
        this.consecutiveGoodChecks = 0;
        this.lastStateWasAlerting = false;
        this.lastSentLevel = AlertLevel.NONE;
        this.lastReport = AlertReport.empty();
    }

    private AlertReport buildReport(TpsReforgedConfig config,
                                    DimensionTimingTracker.TimingStats overall,
                                    List<DimensionTimingTracker.TimingStats> dimensions) {
        // A missing overall stat is treated as the 0 ms, 20 TPS idle value, the same one
        // AlertReport.empty uses.
        DimensionTimingTracker.TimingStats safeOverall = overall == null
                ? new DimensionTimingTracker.TimingStats("Overall", 0.0D, 20.0D)
                : overall;

        AlertLevel overallLevel = levelForOverall(config, safeOverall);
        List<DimensionTimingTracker.TimingStats> warningDimensions = new ArrayList<>();
        List<DimensionTimingTracker.TimingStats> criticalDimensions = new ArrayList<>();

        // Dimensions are only considered when includeDimensions is set, and hidden ones never
        // contribute to the level or the listing.
        if (config.alerts.includeDimensions && dimensions != null) {
            for (DimensionTimingTracker.TimingStats stat : dimensions) {
                if (stat == null || config.isDimensionHidden(stat.name())) {
                    continue;
                }

                AlertLevel level = levelForDimension(config, stat);
                if (level == AlertLevel.CRITICAL) {
                    criticalDimensions.add(stat);
                } else if (level == AlertLevel.WARNING) {
                    warningDimensions.add(stat);
                }
            }
        }

        // Sorts by descending mean tick time, with ties broken by name, so the worst dimensions
        // come first and survive the maxDimensionsInAlert cut.
        Comparator<DimensionTimingTracker.TimingStats> heavyFirst = Comparator
                .comparingDouble(DimensionTimingTracker.TimingStats::meanTickTimeMillis)
                .reversed()
                .thenComparing(DimensionTimingTracker.TimingStats::name);
        warningDimensions.sort(heavyFirst);
        criticalDimensions.sort(heavyFirst);

        // A critical dimension forces CRITICAL, while warning dimensions only lift NONE to
        // WARNING. For example, overall WARNING with one critical dimension gives CRITICAL, and
        // overall CRITICAL stays CRITICAL regardless of dimensions.
        AlertLevel level = overallLevel;
        if (!criticalDimensions.isEmpty()) {
            level = AlertLevel.CRITICAL;
        } else if (!warningDimensions.isEmpty() && level == AlertLevel.NONE) {
            level = AlertLevel.WARNING;
        }

        // Critical dimensions are listed before warning ones, each group heaviest first.
        List<DimensionTimingTracker.TimingStats> badDimensions = new ArrayList<>();
        badDimensions.addAll(criticalDimensions);
        badDimensions.addAll(warningDimensions);

        return new AlertReport(level != AlertLevel.NONE, level, safeOverall, badDimensions, criticalDimensions, warningDimensions);
    }

    private AlertLevel levelForOverall(TpsReforgedConfig config, DimensionTimingTracker.TimingStats stat) {
        // Either a low TPS or a high MSPT is enough, and critical is tested first. With critical
        // below 10 and warning below 15, a TPS of 12 gives WARNING and 8 gives CRITICAL.
        if (stat.meanTps() < config.alerts.overallCriticalTpsBelow || stat.meanTickTimeMillis() > config.alerts.overallCriticalMsptAbove) {
            return AlertLevel.CRITICAL;
        }
        if (stat.meanTps() < config.alerts.overallWarningTpsBelow || stat.meanTickTimeMillis() > config.alerts.overallWarningMsptAbove) {
            return AlertLevel.WARNING;
        }
        return AlertLevel.NONE;
    }

    /**
     * Same rule as levelForOverall, but using the dimension thresholds.
     */
    private AlertLevel levelForDimension(TpsReforgedConfig config, DimensionTimingTracker.TimingStats stat) {
        if (stat.meanTps() < config.alerts.dimensionCriticalTpsBelow || stat.meanTickTimeMillis() > config.alerts.dimensionCriticalMsptAbove) {
            return AlertLevel.CRITICAL;
        }
        if (stat.meanTps() < config.alerts.dimensionWarningTpsBelow || stat.meanTickTimeMillis() > config.alerts.dimensionWarningMsptAbove) {
            return AlertLevel.WARNING;
        }
        return AlertLevel.NONE;
    }

    private void dispatchAlert(TpsReforgedConfig config, AlertReport report, boolean recovery) {
        // The plain message is built even when logging is off. The webhook is sent independently
        // of the logs settings.
        String plainMessage = recovery ? createRecoveryLogMessage(config, report) : createAlertLogMessage(config, report);

        if (config.logs != null && config.logs.enabled) {
            if (config.logs.console) {
                // Recoveries log at info, critical alerts at error and warnings at warn.
                if (recovery) {
                    TpsReforged.LOGGER.info(plainMessage);
                } else if (report.level() == AlertLevel.CRITICAL) {
                    TpsReforged.LOGGER.error(plainMessage);
                } else {
                    TpsReforged.LOGGER.warn(plainMessage);
                }
            }

            if (config.logs.file) {
                appendToLogFile(config, plainMessage);
            }
        }

        if (config.discordWebhook == null || !config.discordWebhook.enabled) {
            return;
        }

        if (recovery) {
            sendRecoveryWebhook(config, report);
        } else {
            sendAlertWebhook(config, report);
        }
    }

    private void sendAlertWebhook(TpsReforgedConfig config, AlertReport report) {
        boolean critical = report.level() == AlertLevel.CRITICAL;
        String title = critical ? "TPS Reforged critical performance alert" : "TPS Reforged performance warning";
        String fallback = createAlertDiscordMessage(config, report);
        String description = critical
                ? "🚨 Critical server performance issue detected."
                : "⚠️ Server performance warning detected.";
        List<TpsDiscordWebhook.EmbedField> fields = new ArrayList<>();
        fields.add(new TpsDiscordWebhook.EmbedField("Overall", formatStats(report.overall()), true));
        fields.add(new TpsDiscordWebhook.EmbedField("Level", report.level().displayName(), true));
        // The second table of fields lists the dimensions one per line, and trim drops the final
        // newline.
        fields.add(new TpsDiscordWebhook.EmbedField("Cooldown", config.alerts.cooldownSeconds + "s", true));

        List<DimensionTimingTracker.TimingStats> badDimensions = limitedBadDimensions(config, report);
        if (!badDimensions.isEmpty()) {
            StringBuilder dimensions = new StringBuilder();
            for (DimensionTimingTracker.TimingStats stat : badDimensions) {
                dimensions.append("**").append(config.dimensionDisplayName(stat.name())).append("**: ")
                        .append(formatStats(stat))
                        .append('\n');
            }
            fields.add(new TpsDiscordWebhook.EmbedField("Heavy dimensions", dimensions.toString().trim(), false));
        }

        // The result of sendEmbedAsync is ignored here, so a failed send does not undo the
        // timestamps tick has already updated.
        TpsDiscordWebhook.sendEmbedAsync(
                config.discordWebhook,
                fallback,
                title,
                description,
                critical ? 0xED4245 : 0xFEE75C,
                fields
        );
    }

    private void sendRecoveryWebhook(TpsReforgedConfig config, AlertReport report) {
        TpsDiscordWebhook.sendEmbedAsync(
                config.discordWebhook,
                createRecoveryDiscordMessage(config, report),
                "TPS Reforged performance recovered",
                "✅ Server performance is back within the configured thresholds.",
                0x57F287,
                List.of(new TpsDiscordWebhook.EmbedField("Overall", formatStats(report.overall()), true))
        );
    }

    private String createAlertLogMessage(TpsReforgedConfig config, AlertReport report) {
        StringBuilder builder = new StringBuilder();
        builder.append("TPS Reforged ").append(report.level().logName()).append(" alert | ");
        builder.append(formatOverall(report.overall()));
        // Uses the counter as incremented by the current check, so the first alert shows the
        // trigger count.
        builder.append(" | Consecutive bad checks: ").append(this.consecutiveBadChecks);

        List<DimensionTimingTracker.TimingStats> badDimensions = limitedBadDimensions(config, report);
        if (!badDimensions.isEmpty()) {
            builder.append(" | Dimensions: ");
            // Produces entries like "Name 18.500 TPS / 54.000 MSPT" separated by "; ".
            for (int i = 0; i < badDimensions.size(); i++) {
                if (i > 0) {
                    builder.append("; ");
                }
                builder.append(formatDimension(config, badDimensions.get(i)));
            }
        }

        return builder.toString();
    }

    private String createRecoveryLogMessage(TpsReforgedConfig config, AlertReport report) {
        return "TPS Reforged performance recovered | " + formatOverall(report.overall());
    }

    private String createAlertDiscordMessage(TpsReforgedConfig config, AlertReport report) {
        StringBuilder builder = new StringBuilder();
        builder.append(report.level() == AlertLevel.CRITICAL ? "🚨" : "⚠️")
                .append(" **TPS Reforged ")
                .append(report.level().discordName())
                .append("**\n");
        builder.append("**Overall:** ").append(formatStats(report.overall())).append('\n');

        List<DimensionTimingTracker.TimingStats> badDimensions = limitedBadDimensions(config, report);
        if (!badDimensions.isEmpty()) {
            builder.append("**Heavy dimensions:**\n");
            for (DimensionTimingTracker.TimingStats stat : badDimensions) {
                builder.append("- **").append(config.dimensionDisplayName(stat.name())).append(":** ")
                        .append(formatStats(stat))
                        .append('\n');
            }
        }

        builder.append("Cooldown: ").append(config.alerts.cooldownSeconds).append("s");
        return builder.toString();
    }

    private String createRecoveryDiscordMessage(TpsReforgedConfig config, AlertReport report) {
        return "✅ **TPS Reforged performance recovered**\n**Overall:** " + formatStats(report.overall());
    }

    private List<DimensionTimingTracker.TimingStats> limitedBadDimensions(TpsReforgedConfig config, AlertReport report) {
        // Clamped to at least one, so a zero or negative maxDimensionsInAlert still lists the
        // single worst dimension. Because critical dimensions come first, they are kept ahead of
        // warnings.
        int max = Math.max(1, config.alerts.maxDimensionsInAlert);
        List<DimensionTimingTracker.TimingStats> result = new ArrayList<>();

        for (DimensionTimingTracker.TimingStats stat : report.badDimensions()) {
            if (result.size() >= max) {
                break;
            }
            result.add(stat);
        }

        return result;
    }

    private String formatOverall(DimensionTimingTracker.TimingStats stat) {
        return "Overall " + formatStats(stat);
    }

    private String formatDimension(TpsReforgedConfig config, DimensionTimingTracker.TimingStats stat) {
        return config.dimensionDisplayName(stat.name()) + " " + formatStats(stat);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale, with three
     * decimals: 19.9876 becomes 19.988.
     */
    private String formatStats(DimensionTimingTracker.TimingStats stat) {
        return formatTps(stat.meanTps()) + " TPS / " + formatMspt(stat.meanTickTimeMillis()) + " MSPT";
    }

    private String formatTps(double tps) {
        return String.format(Locale.ROOT, "%.3f", tps);
    }

    private String formatMspt(double mspt) {
        return String.format(Locale.ROOT, "%.3f", mspt);
    }

    private void appendToLogFile(TpsReforgedConfig config, String message) {
        try {
            Path path = TpsReforgedConfig.resolveConfigPath(config.logs.filePath);
            Files.createDirectories(path.getParent());
            // Each alert becomes one timestamped line. CREATE with APPEND makes the file on first
            // use and never truncates it.
            String line = "[" + LocalDateTime.now().format(LOG_TIME_FORMAT) + "] " + message + System.lineSeparator();
            Files.writeString(path, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            // Write failures are logged and swallowed, so console output and the webhook still go
            // ahead.
            TpsReforged.LOGGER.warn("[TPS Reforged] Failed to write performance alert log file.", exception);
        }
    }

    public enum AlertLevel {
        NONE(0, "None", "none", "none"),
        WARNING(1, "Warning", "warning", "performance warning"),
        CRITICAL(2, "Critical", "critical", "critical performance alert");

        /**
         * Numeric rank compared by isMoreSevereThan: NONE 0, WARNING 1, CRITICAL 2.
         */
        private final int severity;
        private final String displayName;
        private final String logName;
        private final String discordName;

        AlertLevel(int severity, String displayName, String logName, String discordName) {
            this.severity = severity;
            this.displayName = displayName;
            this.logName = logName;
            this.discordName = discordName;
        }

        public boolean isMoreSevereThan(AlertLevel other) {
            // A null level counts as NONE, so any WARNING or CRITICAL is more severe than it.
            AlertLevel safeOther = other == null ? NONE : other;
            return this.severity > safeOther.severity;
        }

        public String displayName() {
            return this.displayName;
        }

        public String logName() {
            return this.logName;
        }

        public String discordName() {
            return this.discordName;
        }
    }

    /**
     * Snapshot of tick's state for callers. currentlyAlerting mirrors lastStateWasAlerting, and
     * currentDetectedLevel is the level of the most recent check, which can differ from the last
     * level sent.
     */
    public record AlertRuntimeStatus(
            int consecutiveBadChecks,
            int consecutiveGoodChecks,
            boolean currentlyAlerting,
            AlertLevel lastSentLevel,
            long lastAlertMillis,
            long lastRecoveryMillis,
            AlertLevel currentDetectedLevel
    ) {
    }

    private record AlertReport(
            boolean alerting,
            AlertLevel level,
            DimensionTimingTracker.TimingStats overall,
            List<DimensionTimingTracker.TimingStats> badDimensions,
            List<DimensionTimingTracker.TimingStats> criticalDimensions,
            List<DimensionTimingTracker.TimingStats> warningDimensions
    ) {
        /**
         * Placeholder used before the first check and after a reset, reporting no alert and an
         * idle overall stat.
         */
        private static AlertReport empty() {
            return new AlertReport(false, AlertLevel.NONE, new DimensionTimingTracker.TimingStats("Overall", 0.0D, 20.0D), List.of(), List.of(), List.of());
        }
    }
}
