/*
 * Starts one server with two modded dimensions, a configured order for two vanilla ones and a
 * hidden display name. It then types console lines, some as the level 0 player Steve, and compares
 * the printed lines. Tests that edit the config restore and reload it in finally, so the other
 * tests keep seeing the file written here.
 */
package com.vallatia.tpsreforged;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandsTest {
    /**
     * Secret is hidden, so it is missing from this list, though dim still finds it.
     */
    private static final String DIMENSIONS = "[TPS Reforged] Available dimensions: Nether, Overworld, The Mines, End";
    private static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        // hiddenDimensions holds a display name, which hides mymod:secret through the name map
        // below.
        test = new TestServer("commands", """
                {"dimensions": {"dimensionOrder": ["minecraft:the_nether", "minecraft:overworld"], "hiddenDimensions": ["Secret"]},
                 "dimensionDisplayNames": {"mymod:secret": "Secret", "mymod:mines": "The Mines"}}""",
                List.of("mymod:secret", "mymod:mines")).start();
    }

    @Test
    void tpsrShowsTheTitleTheVisibleDimensionsInConfiguredOrderAndOverall() {
        List<String> lines = test.run("tpsr");
        assertEquals("[TPS Reforged] Server TPS", lines.get(0));
        // The text before " : " is each line's label, so this checks the order: Nether and
        // Overworld as configured, then the other visible ones, then Overall.
        assertEquals(List.of("Nether", "Overworld", "The Mines", "End", "Overall"),
                lines.subList(1, lines.size()).stream().map(line -> line.substring(0, line.indexOf(" : "))).toList());
        assertTrue(lines.get(5).matches("Overall : Mean tick time: \\d+\\.\\d{3} ms\\. Mean TPS: \\d+\\.\\d{3}"), lines.get(5));
    }

    @Test
    void dimWithoutANameShowsTheUsageAndTheDimensions() {
        assertEquals(List.of("[TPS Reforged] Usage: /tpsr dim <dimension>", DIMENSIONS), test.run("tpsr dim"));
    }

    @Test
    void dimFindsByIdPathOrDisplayNameAndCompletesTheVisibleNames() {
        // The full id, the id path, the display name and the lower-case display name with its
        // space all find End.
        for (String query : List.of("minecraft:the_end", "the_end", "End", "the end")) {
            assertTrue(test.run("tpsr dim " + query).get(0).startsWith("End : Mean tick time: "), query);
        }
        // A leading slash is accepted, and a display name may contain spaces.
        assertTrue(test.run("/tpsr dim The Mines").get(0).startsWith("The Mines : "));
        assertTrue(test.run("tpsr dim secret").get(0).startsWith("Secret : "));
        assertEquals(List.of("[TPS Reforged] Dimension not found: moon", DIMENSIONS), test.run("tpsr dim moon"));

        // The tab asks for completions. Only Nether starts with n, and each match offers both its
        // display name and its id.
        assertEquals(List.of("Nether", "minecraft:the_nether"), test.run("tpsr dim n\t"));
        // An empty prefix offers every visible dimension in list order, and the hidden Secret is
        // left out.
        assertEquals(List.of("Nether", "minecraft:the_nether", "Overworld", "minecraft:overworld", "The Mines", "mymod:mines", "End", "minecraft:the_end"),
                test.run("tpsr dim \t"));
    }

    @Test
    void toggleSendsTheActionBarEverySecondUntilToggledOffAndNeedsAPlayer() throws Exception {
        assertEquals(List.of("[Steve] [TPS Reforged] TPS in the action bar enabled."), test.run("as Steve tpsr toggle"));
        List<String> actionBar = test.tick(40);
        // The action bar is sent once a second, so 40 ticks give two messages.
        assertEquals(2, actionBar.size());
        assertTrue(actionBar.get(0).matches("\\[Steve action bar] TPS: \\d+\\.\\d{3} \\| 5s: \\d+\\.\\d{3} \\| MSPT: \\d+\\.\\d{3}"), actionBar.get(0));

        assertEquals(List.of("[Steve] [TPS Reforged] TPS in the action bar disabled."), test.run("as Steve tpsr toggle"));
        assertEquals(List.of(), test.tick(40));
        // Run from the console, with no player, the command is refused.
        assertEquals(List.of("Only a player can use this command."), test.run("tpsr toggle"));
    }

    @Test
    void statusTellsAPlayerWhetherTheActionBarIsOn() {
        assertEquals(List.of("[Steve] [TPS Reforged] TPS in the action bar is disabled."), test.run("as Steve tpsr status"));
        assertEquals(List.of("Only a player can use this command."), test.run("tpsr status"));
    }

    @Test
    void reloadAppliesTheEditedConfigAndALevel0PlayerCannotReloadOrTestTheWebhook() throws Exception {
        String original = Files.readString(test.configFile);
        // Only the prefix changes, so the reply itself shows that the new file was read.
        test.writeConfig(original.replace("\"[TPS Reforged] \"", "\"[Edited] \""));
        try {
            assertEquals(List.of("[Edited] Config reloaded."), test.run("tpsr reload"));
            // A node Steve may not use is treated as absent, so he gets the unknown-command reply
            // rather than a permission error.
            assertEquals(List.of("[Steve] Unknown or incomplete command: tpsr reload"), test.run("as Steve tpsr reload"));
            assertEquals(List.of("[Steve] Unknown or incomplete command: tpsr webhook test"), test.run("as Steve tpsr webhook test"));
        } finally {
            test.writeConfig(original);
            test.run("tpsr reload");
        }
    }

    @Test
    void webhookStatusShowsTheWebhookSettings() {
        // This config has no discordWebhook section, so the defaults show.
        assertEquals(List.of("[TPS Reforged] Discord webhook:", " - Enabled: disabled", " - URL set: disabled", " - Embeds: enabled",
                " - Alert cooldown: 300s", " - Last alert: never"), test.run("tpsr webhook status"));
    }

    @Test
    void alertsStatusShowsTheAlertSettingsAndState() {
        // Run as Steve to show that a level 0 player may view this, and his tag is stripped before
        // comparing.
        assertEquals(List.of("[TPS Reforged] Performance alerts:", " - Enabled: enabled", " - Check interval: 10s",
                " - Bad checks before an alert: 3", " - Bad checks in a row: 0", " - Current level: None",
                " - Overall warning: TPS < 18.0 / MSPT > 50.0", " - Overall critical: TPS < 14.0 / MSPT > 75.0",
                " - Dimension alerts: enabled"), test.run("as Steve tpsr alerts status").stream().map(line -> line.replace("[Steve] ", "")).toList());
    }

    @Test
    void helpListsEveryCommand() {
        List<String> lines = test.run("tpsr help");
        // The output is a header and eight commands; index 2 is the second command and index 8 the
        // last.
        assertEquals(9, lines.size());
        assertEquals("[TPS Reforged] Commands:", lines.get(0));
        assertEquals(" - /tpsr dim <dimension>: Shows the mean tick time and TPS of one dimension", lines.get(2));
        assertEquals(" - /tpsr alerts status: Shows the performance alert settings and state", lines.get(8));
    }
}
