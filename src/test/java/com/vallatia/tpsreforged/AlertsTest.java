/*
 * Runs one server with fast alert settings and a local receiver that adds each posted webhook body
 * to BODIES, then slows the Nether through console commands and checks the alert log file,
 * console.log and the posted JSON. Webhook posts finish in the background, so every check on a
 * body goes through awaitBody, which polls rather than reading once.
 */
package com.vallatia.tpsreforged;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DiscordStandIn;

class AlertsTest {
    /**
     * RulesTest's own receiver also fills this list, so bodies from both classes may be present
     * and awaitBody picks one by its text.
     */
    static final List<String> BODIES = Collections.synchronizedList(new ArrayList<>());
    private static DiscordStandIn discord;
    private static TestServer test;
    private static Path consoleLog;

    @BeforeAll
    static void start() throws Exception {
        discord = new DiscordStandIn(0, BODIES::add);
        // Checks run every 5 s, which is every 100 ticks. An alert needs 2 bad checks in a row,
        // recovery needs 1 good one, and a dimension counts as heavy above 5 MSPT.
        test = new TestServer("alerts", """
                {"alerts": {"checkIntervalSeconds": 5, "triggerAfterConsecutiveBadChecks": 2, "recoveryAfterConsecutiveGoodChecks": 1,
                            "dimensionWarningMsptAbove": 5},
                 "discordWebhook": {"enabled": true, "url": "%s"}}""".formatted(url(discord)), List.of());
        consoleLog = test.folder.resolve("console.log");
        // Set before the server starts so its log lines go to console.log, which the alert test
        // reads.
        System.setProperty("org.slf4j.simpleLogger.logFile", consoleLog.toString());
        test.start();
    }

    @AfterAll
    static void stop() {
        discord.stop();
    }

    static String url(DiscordStandIn discord) {
        return "http://127.0.0.1:" + discord.port() + "/webhook";
    }

    static String awaitBody(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Iterating a synchronized list needs its lock, or a body added mid-loop could throw
            // ConcurrentModificationException.
            synchronized (BODIES) {
                for (String body : BODIES) {
                    if (body.contains(text)) {
                        return body;
                    }
                }
            }
            Thread.sleep(50);
        }
        // fail always throws, so this return only satisfies the compiler.
        return fail("No webhook body with " + text + " in " + BODIES);
    }

    @Test
    void aLaggingDimensionAlertsAfterTheConfiguredBadChecksAndRecoversAfterGoodOnes() throws Exception {
        test.run("lag minecraft:the_nether 10");
        // The first tick runs the first check, so one bad check is counted.
        test.tick(1);
        assertTrue(test.run("tpsr alerts status").contains(" - Bad checks in a row: 1"));
        // The next check comes 100 ticks later and is the second bad one in a row, which raises
        // the warning alert.
        test.tick(100);

        Path alertLog = test.folder.resolve("config/TPS Reforged/performance-alerts.log");
        assertTrue(Files.readString(alertLog).matches("(?s)\\[[-0-9 :]+] TPS Reforged warning alert \\| Overall [0-9.]+ TPS / [0-9.]+ MSPT "
                + "\\| Consecutive bad checks: 2 \\| Dimensions: Nether [0-9.]+ TPS / 1[0-9.]+ MSPT.*"), Files.readString(alertLog));
        assertTrue(Files.readString(consoleLog).contains("WARN TPS Reforged - TPS Reforged warning alert | Overall"));
        String alert = awaitBody("TPS Reforged performance warning");
        assertTrue(alert.contains("{\"name\":\"Heavy dimensions\",\"value\":\"**Nether**: "), alert);
        assertTrue(alert.contains("\"color\":16705372"), alert);

        test.run("lag minecraft:the_nether 0");
        // With the lag removed the next check is good, and one good check is enough to recover.
        test.tick(100);
        assertTrue(Files.readString(alertLog).contains("] TPS Reforged performance recovered | Overall 20.000 TPS / "));
        assertTrue(Files.readString(consoleLog).contains("INFO TPS Reforged - TPS Reforged performance recovered"));
        awaitBody("TPS Reforged performance recovered");
    }

    @Test
    void webhookTestPostsTheTestEmbedAndFailsWithABlankUrl() throws Exception {
        assertEquals(List.of("[TPS Reforged] Webhook test sent."), test.run("tpsr webhook test"));
        String body = awaitBody("TPS Reforged webhook test");
        assertTrue(body.contains("\"fields\":[{\"name\":\"Status\",\"value\":\"Webhook test request sent by TPS Reforged.\",\"inline\":false},"
                + "{\"name\":\"Embeds\",\"value\":\"Enabled\",\"inline\":true}]"), body);

        String original = Files.readString(test.configFile);
        // A URL of one space is blank, so the send is refused and the command reports that
        // instead.
        test.writeConfig(original.replace(url(discord), " "));
        try {
            test.run("tpsr reload");
            assertEquals(List.of("[TPS Reforged] The webhook test could not be sent: set a valid http(s) discordWebhook.url in the config."),
                    test.run("tpsr webhook test"));
        } finally {
            test.writeConfig(original);
            test.run("tpsr reload");
        }
    }
}
