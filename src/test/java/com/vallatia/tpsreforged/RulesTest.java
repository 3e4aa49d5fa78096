/*
 * Checks the config loading rules, text formats, timing averages, alert state and webhook body,
 * mostly by calling the classes directly. The started server supplies dimension objects, the
 * config folder and the console output for the format test. The loading tests overwrite the one
 * config file, so each writes the whole file it needs before calling load.
 */
package com.vallatia.tpsreforged;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_3218;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DiscordStandIn;

class RulesTest {
    private static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        // The line format has an unknown {foo} and an unclosed {tps}, and the action bar hides
        // MSPT even though its format names it.
        test = new TestServer("rules", """
                {"display": {"showCommandTitle": false, "lineFormat": "{dimension} {foo} {mspt}ms {tps"},
                 "actionbar": {"showMspt": false, "format": "TPS: {tps} | MSPT: {mspt} | 5s: {avg5s}"}}""", List.of()).start();
    }

    @Test
    void formatsKeepUnknownTokensAndUnclosedBracesAndDropMsptWhenHidden() throws Exception {
        assertTrue(test.run("tpsr").get(0).matches("Overworld \\{foo} \\d+\\.\\d{3}ms \\{tps"), test.output.get(0));
        test.run("as Steve tpsr toggle");
        // Hiding MSPT removes the MSPT part along with one separator, so only TPS and 5s remain,
        // and 20 ticks give one action-bar message.
        assertTrue(test.tick(20).get(0).matches("\\[Steve action bar] TPS: \\d+\\.\\d{3} \\| 5s: \\d+\\.\\d{3}"), test.output.get(0));
    }

    @Test
    void loadingClampsRangesKeepsCriticalStricterThanWarningAndReplacesNulls() throws Exception {
        test.writeConfig("""
                {"prefix": null, "colors": null, "actionbar": {"format": " "}, "dimensions": {"dimensionOrder": null, "hiddenDimensions": null},
                 "permissions": {"viewPermissionLevel": -1, "reloadPermissionLevel": 9},
                 "alerts": {"checkIntervalSeconds": 1, "cooldownSeconds": 100000, "triggerAfterConsecutiveBadChecks": 0, "maxDimensionsInAlert": 99,
                            "overallWarningTpsBelow": -3, "overallCriticalTpsBelow": 19, "dimensionWarningTpsBelow": 3, "dimensionCriticalTpsBelow": 5,
                            "overallWarningMsptAbove": 60, "overallCriticalMsptAbove": 50},
                 "logs": {"filePath": "../outside.log"}, "discordWebhook": {"url": null, "username": " ", "extraContent": null},
                 "dimensionDisplayNames": {"mymod:mines": "Mines"}}""");
        // load reads the file written above and saves it back corrected, as the last assertion
        // checks.
        TpsReforgedConfig config = TpsReforgedConfig.load();

        assertEquals("[TPS Reforged] ", config.prefix);
        assertEquals(class_124.field_1065, config.prefixColor());
        // A blank action-bar format is replaced by the default format.
        assertEquals("TPS: {tps} | 5s: {avg5s} | MSPT: {mspt}", config.actionbar.format);
        // A null order is rebuilt, here as these ids in alphabetical order, including mymod:mines
        // from the display names in the file.
        assertEquals(List.of("arkensia:island", "arkensia:safari", "arkensia:starlight", "minecraft:overworld", "minecraft:the_end",
                "minecraft:the_nether", "mymod:mines"), config.dimensions.dimensionOrder);
        assertEquals("Nether", config.dimensionDisplayNames.get("minecraft:the_nether"));
        // Permission levels are clamped to 0 to 4, so -1 becomes 0 and 9 becomes 4.
        assertEquals(List.of(0, 4), List.of(config.permissions.viewPermissionLevel, config.permissions.reloadPermissionLevel));
        // Interval 1 rises to 5, cooldown 100000 falls to 86400, trigger 0 rises to 1 and 99
        // dimensions fall to 50.
        assertEquals(List.of(5, 86400, 1, 50), List.of(config.alerts.checkIntervalSeconds, config.alerts.cooldownSeconds,
                config.alerts.triggerAfterConsecutiveBadChecks, config.alerts.maxDimensionsInAlert));
        // Warning TPS -3 becomes 18. Critical 19 is not below 18, so it becomes 14. Dimension
        // critical 5 is not below 3, so it becomes 1. Critical MSPT 50 is not above 60, so it
        // becomes 85.
        assertEquals(List.of(18.0, 14.0, 3.0, 1.0, 60.0, 85.0), List.of(config.alerts.overallWarningTpsBelow, config.alerts.overallCriticalTpsBelow,
                config.alerts.dimensionWarningTpsBelow, config.alerts.dimensionCriticalTpsBelow,
                config.alerts.overallWarningMsptAbove, config.alerts.overallCriticalMsptAbove));
        // A path that leaves the config folder through ".." is replaced by the default.
        assertEquals("TPS Reforged/performance-alerts.log", config.logs.filePath);
        // A null url and extraContent become empty strings, and a blank username becomes the
        // default name.
        assertEquals(List.of("", "TPS Reforged", ""), List.of(config.discordWebhook.url, config.discordWebhook.username, config.discordWebhook.extraContent));
        JsonObject saved = JsonParser.parseString(Files.readString(test.configFile)).getAsJsonObject();
        assertEquals(5, saved.getAsJsonObject("alerts").get("checkIntervalSeconds").getAsInt());
    }

    @Test
    void anEmptyConfigFileGivesDefaultsAndABrokenOneIsLeftAlone() throws Exception {
        test.writeConfig("");
        // An empty file gives defaults and is rewritten with them.
        assertEquals(10, TpsReforgedConfig.load().alerts.checkIntervalSeconds);
        assertTrue(Files.readString(test.configFile).contains("\"checkIntervalSeconds\": 10"));

        test.writeConfig("{\"alerts\": {\"checkIntervalSeconds\": 30} broken");
        // Broken JSON gives defaults in memory, but the file is not rewritten.
        assertEquals(10, TpsReforgedConfig.load().alerts.checkIntervalSeconds);
        assertEquals("{\"alerts\": {\"checkIntervalSeconds\": 30} broken", Files.readString(test.configFile));
    }

    @Test
    void dimensionNamesFallBackAndQueriesMatchIdPathSuffixOrDisplayName() {
        TpsReforgedConfig config = new TpsReforgedConfig();
        // With no name-map entry, the id path is split at underscores and hyphens and each word is
        // capitalised.
        assertEquals("Deep Dark Caves", config.dimensionDisplayName("mymod:deep_dark-caves"));
        // A path with nothing between its underscores gives the id back unchanged.
        assertEquals("mod:__", config.dimensionDisplayName("mod:__"));
        // The lookup ignores case and treats "-" as "_", so this finds the name given for
        // minecraft:the_end.
        assertEquals("End", config.dimensionDisplayName("Minecraft:The-End"));

        // The full id, the display name and the path suffix all match, with case and surrounding
        // spaces ignored.
        for (String query : List.of("minecraft:the_end", "The End", "end", " END ")) {
            assertTrue(config.matchesDimensionQuery("minecraft:the_end", query), query);
        }
        assertTrue(config.matchesDimensionQuery("a:b:caves", "caves"));
        assertFalse(config.matchesDimensionQuery("minecraft:the_end", "the"));
        assertFalse(config.matchesDimensionQuery("minecraft:the_end", " "));

        // Hidden entries are also compared with display names, ignoring case.
        config.dimensions.hiddenDimensions.add("nether");
        assertTrue(config.isDimensionHidden("minecraft:the_nether"));
        assertFalse(config.isDimensionHidden("minecraft:the_end"));
    }

    @Test
    void sortIndexFollowsTheOrderListThenTheNameMapAndPutsUnknownDimensionsLast() {
        TpsReforgedConfig config = new TpsReforgedConfig();
        // The order list may mix ids and display names, so "Nether" stands for
        // minecraft:the_nether.
        config.dimensions.dimensionOrder = List.of("minecraft:the_end", "Nether");
        assertEquals(0, config.dimensionSortIndex("minecraft:the_end"));
        assertEquals(1, config.dimensionSortIndex("minecraft:the_nether"));
        // The overworld is not in the list, so it ranks after the list by its place in the name
        // map, here 3.
        assertEquals(3, config.dimensionSortIndex("minecraft:overworld"));
        assertEquals(Integer.MAX_VALUE, config.dimensionSortIndex("mymod:unknown"));
    }

    @Test
    void coloursAcceptLooseNamesFallBackOnOthersAndFollowTheThresholds() {
        TpsReforgedConfig config = new TpsReforgedConfig();
        // "Dark-Grey" is read loosely. "bold" and "nonsense" are not accepted as colours, so both
        // fall back to their defaults.
        config.colors.label = "Dark-Grey";
        config.colors.good = "bold";
        config.colors.bad = "nonsense";
        assertEquals(class_124.field_1063, config.labelColor());
        assertEquals(class_124.field_1060, config.goodColor());
        assertEquals(class_124.field_1061, config.badColor());

        // With the default thresholds, 19 TPS is good, 18.5 is in the middle band and 15.9 is bad.
        // For MSPT, 40 is good, 45 is middle and 50.1 is bad.
        assertEquals(List.of(class_124.field_1060, class_124.field_1054, class_124.field_1061),
                List.of(config.tpsColor(19.0), config.tpsColor(18.5), config.tpsColor(15.9)));
        assertEquals(List.of(class_124.field_1060, class_124.field_1054, class_124.field_1061),
                List.of(config.msptColor(40.0), config.msptColor(45.0), config.msptColor(50.1)));
    }

    @Test
    void tickTimesAndTpsAverageTheirWindows() throws Exception {
        RollingTimingTracker rolling = new RollingTimingTracker(3);
        assertEquals(0.0, rolling.getAverageMillis());
        // NaN, negative and infinite samples are dropped. The 3-sample window then holds 2, 3 and
        // 4, which average 3.
        for (double millis : new double[] {1, 2, 3, 4, Double.NaN, -1, Double.POSITIVE_INFINITY}) {
            rolling.recordMillis(millis);
        }
        assertEquals(3.0, rolling.getAverageMillis());
        // TPS is 1000 divided by MSPT, capped at 20. So 0 ms and 25 ms both give 20, and 80 ms
        // gives 12.5.
        assertEquals(List.of(20.0, 20.0, 12.5), List.of(DimensionTimingTracker.calculateTps(0),
                DimensionTimingTracker.calculateTps(25), DimensionTimingTracker.calculateTps(80)));

        DimensionTimingTracker timing = new DimensionTimingTracker();
        class_3218 overworld = test.server.method_3738().iterator().next();
        // An end with no start records nothing, so the stats show 0 ms and 20 TPS, and the later
        // 80 ms sample stands alone.
        timing.endWorldTick(overworld);
        assertEquals(new DimensionTimingTracker.TimingStats("minecraft:overworld", 0.0, 20.0), timing.getDimensionStats(test.server).get(0));
        timing.startWorldTick(overworld);
        // At least 80 ms pass, and 1000 / 80 = 12.5, which sets the upper bound checked below.
        Thread.sleep(80);
        timing.endWorldTick(overworld);
        assertEquals(List.of("minecraft:overworld", "minecraft:the_end", "minecraft:the_nether"), timing.getDimensionNames(test.server));
        assertTrue(timing.getDimensionStats(test.server).get(0).meanTps() <= 12.5);

        TpsTracker tps = new TpsTracker();
        assertEquals(20.0, tps.getAverageTps(5));
        for (int i = 0; i < 5; i++) {
            tps.tick();
        }
        Thread.sleep(1000);
        tps.tick();
        // The sixth tick comes about a second after five quick ones, so the current TPS is near 5.
        assertTrue(tps.getCurrentTps() > 4.0 && tps.getCurrentTps() <= 6.0, String.valueOf(tps.getCurrentTps()));
        assertEquals(tps.getCurrentTps(), tps.getAverageTps(5));
    }

    @Test
    void alertsWaitForConsecutiveBadChecksKeepTheCooldownAndEscalate() throws Exception {
        // An interval of 1 s means one check per 20 ticks. Logs are off, and the webhook is off by
        // default, so nothing is written or sent.
        TpsAlertManager manager = new TpsAlertManager();
        TpsReforgedConfig config = new TpsReforgedConfig();
        config.alerts.checkIntervalSeconds = 1;
        config.alerts.triggerAfterConsecutiveBadChecks = 2;
        config.logs.enabled = false;
        DimensionTimingTracker.TimingStats good = new DimensionTimingTracker.TimingStats("Overall", 10, 20);
        // 60 MSPT and 16.6 TPS pass the warning limits of 50 and 18 but not the critical limits of
        // 75 and 14. 80 and 12.5 pass both.
        DimensionTimingTracker.TimingStats warning = new DimensionTimingTracker.TimingStats("Overall", 60, 16.6);
        DimensionTimingTracker.TimingStats critical = new DimensionTimingTracker.TimingStats("Overall", 80, 12.5);

        check(manager, config, warning);
        // The good check resets the count, so the next warning is again only the first bad check.
        check(manager, config, good);
        check(manager, config, warning);
        assertEquals(TpsAlertManager.AlertLevel.NONE, manager.getRuntimeStatus().lastSentLevel());
        // This is the second bad check in a row, so the warning alert is sent and its time is
        // kept.
        check(manager, config, warning);
        long firstAlert = manager.getRuntimeStatus().lastAlertMillis();
        assertEquals(TpsAlertManager.AlertLevel.WARNING, manager.getRuntimeStatus().lastSentLevel());
        // The sleep makes any new alert carry a later time. A repeated warning within the cooldown
        // sends nothing.
        Thread.sleep(5);
        check(manager, config, warning);
        assertEquals(firstAlert, manager.getRuntimeStatus().lastAlertMillis());
        // A critical check raises the level and sends an alert despite the cooldown. A warning
        // that follows does not lower the sent level.
        check(manager, config, critical);
        assertTrue(manager.getRuntimeStatus().lastAlertMillis() > firstAlert);
        check(manager, config, warning);
        assertEquals(TpsAlertManager.AlertLevel.CRITICAL, manager.getRuntimeStatus().lastSentLevel());

        config.alerts.enabled = false;
        // Disabling alerts resets the count, the alerting flag and the level, but keeps the last
        // alert time.
        check(manager, config, warning);
        TpsAlertManager.AlertRuntimeStatus status = manager.getRuntimeStatus();
        assertEquals(List.of(0, false, TpsAlertManager.AlertLevel.NONE), List.of(status.consecutiveBadChecks(), status.currentlyAlerting(), status.lastSentLevel()));
        assertTrue(status.lastAlertMillis() > firstAlert);
    }

    /** One alert check: the first of 20 ticks, with a check interval of one second. */
    private static void check(TpsAlertManager manager, TpsReforgedConfig config, DimensionTimingTracker.TimingStats overall) {
        for (int i = 0; i < 20; i++) {
            manager.tick(test.server, config, overall, List.of());
        }
    }

    @Test
    void webhookBodyIsAnEmbedOrThePlainTextWithThePingAndExtraContentAndNeedsAnHttpUrl() throws Exception {
        DiscordStandIn discord = new DiscordStandIn(0, AlertsTest.BODIES::add);
        try {
            TpsReforgedConfig.DiscordWebhook webhook = new TpsReforgedConfig.DiscordWebhook();
            webhook.url = AlertsTest.url(discord);
            webhook.pingEveryone = true;
            webhook.extraContent = "Ops on call";
            List<TpsDiscordWebhook.EmbedField> fields = List.of(new TpsDiscordWebhook.EmbedField("A", "B", true));
            assertTrue(TpsDiscordWebhook.sendEmbedAsync(webhook, "plain **text**", "Embed title", "Embed text", 0xFF0000, fields));
            // Embeds are on by default, so the plain content is dropped and content holds only the
            // ping and the extra content. 0xFF0000 is sent as 16711680, and pinging lets the
            // everyone mention through.
            assertEquals("{\"username\":\"TPS Reforged\",\"content\":\"@everyone Ops on call\",\"embeds\":[{\"title\":\"Embed title\","
                    + "\"description\":\"Embed text\",\"color\":16711680,\"fields\":[{\"name\":\"A\",\"value\":\"B\",\"inline\":true}]}],"
                    + "\"allowed_mentions\":{\"parse\":[\"everyone\"]}}", AlertsTest.awaitBody("Embed title"));

            webhook.useEmbeds = false;
            webhook.pingEveryone = false;
            assertTrue(TpsDiscordWebhook.sendEmbedAsync(webhook, "plain **text**", "Embed title", "Embed text", 0xFF0000, fields));
            // With embeds off the content comes first, then a newline and the extra content.
            // Without a ping, parse stays empty.
            assertEquals("{\"username\":\"TPS Reforged\",\"content\":\"plain **text**\\nOps on call\",\"allowed_mentions\":{\"parse\":[]}}",
                    AlertsTest.awaitBody("plain **text**"));

            // A blank URL, a non-http scheme and a string that URI.create rejects all return false
            // without sending.
            for (String url : new String[] {"", "ftp://127.0.0.1/hook", "not a url"}) {
                webhook.url = url;
                assertFalse(TpsDiscordWebhook.sendEmbedAsync(webhook, "x", "t", "d", 0, fields), url);
            }
            assertFalse(TpsDiscordWebhook.sendEmbedAsync(null, "x", "t", "d", 0, fields));
        } finally {
            discord.stop();
        }
    }
}
