/*
 * Starts a server that has no current config but has a legacy config/tpsreforged.json and a modded
 * dimension. It checks that the new file takes the legacy prefix, fills in the other defaults and
 * adds the dimension's name and order entry. It then deletes both files and checks that a reload
 * writes plain defaults.
 */
package com.vallatia.tpsreforged;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void loadingTakesOverTheLegacyConfigAddsNewDimensionsAndOtherwiseWritesDefaults() throws Exception {
        // A null config writes no current file, so loading has only the legacy file to take over.
        TestServer test = new TestServer("start", null, List.of("mymod:deep_dark-caves"));
        Path legacy = test.folder.resolve("config/tpsreforged.json");
        Files.createDirectories(legacy.getParent());
        Files.writeString(legacy, "{\"prefix\": \"[Legacy] \"}");
        test.start();

        JsonObject config = JsonParser.parseString(Files.readString(test.configFile)).getAsJsonObject();
        assertEquals("[Legacy] ", config.get("prefix").getAsString());
        assertEquals(10, config.getAsJsonObject("alerts").get("checkIntervalSeconds").getAsInt());
        assertEquals("Deep Dark Caves", config.getAsJsonObject("dimensionDisplayNames").get("mymod:deep_dark-caves").getAsString());
        assertTrue(config.getAsJsonObject("dimensions").get("dimensionOrder").toString().contains("mymod:deep_dark-caves"));

        Files.delete(legacy);
        Files.delete(test.configFile);
        // With neither file present, the reload writes defaults, and the modded dimension still
        // gets its generated name.
        assertEquals(List.of("[TPS Reforged] Config reloaded."), test.run("tpsr reload"));
        config = JsonParser.parseString(Files.readString(test.configFile)).getAsJsonObject();
        assertEquals("[TPS Reforged] ", config.get("prefix").getAsString());
        assertEquals(2, config.getAsJsonObject("permissions").get("reloadPermissionLevel").getAsInt());
        assertEquals("", config.getAsJsonObject("discordWebhook").get("url").getAsString());
        assertEquals("Deep Dark Caves", config.getAsJsonObject("dimensionDisplayNames").get("mymod:deep_dark-caves").getAsString());
    }
}
