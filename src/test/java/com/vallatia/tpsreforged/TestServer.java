/*
 * Gives each test class a server in its own folder under target/test-servers. The folder is wiped
 * first, the config is optionally written before the server is built, and every printed line is
 * collected in output. run and tick clear output first and return a copy, so each call gives only
 * the lines it caused.
 */
package com.vallatia.tpsreforged;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import standin.StandInServer;

/** The stand-in server in a fresh folder under target/, with what it prints collected. */
final class TestServer {
    final Path folder;
    final Path configFile;
    final List<String> output = Collections.synchronizedList(new ArrayList<>());
    final StandInServer server;

    TestServer(String name, String configJson, List<String> extraDimensions) throws Exception {
        folder = Path.of("target", "test-servers", name);
        if (Files.exists(folder)) {
            try (Stream<Path> paths = Files.walk(folder)) {
                // Reverse order puts every child ahead of its folder, so each folder is empty by
                // the time it is deleted.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
        configFile = folder.resolve("config/TPS Reforged/tpsreforged.json");
        if (configJson != null) {
            writeConfig(configJson);
        }
        // Steve is the one player, at permission level 0.
        server = new StandInServer(folder, extraDimensions, Map.of("Steve", 0), output::add);
    }

    TestServer start() throws Exception {
        server.start();
        return this;
    }

    void writeConfig(String json) throws IOException {
        Files.createDirectories(configFile.getParent());
        Files.writeString(configFile, json);
    }

    /** Types a console line and gives back what was printed. */
    List<String> run(String line) {
        output.clear();
        server.handle(line);
        // This returns a copy, so the next clear does not empty the list already handed back.
        return List.copyOf(output);
    }

    List<String> tick(int ticks) throws InterruptedException {
        output.clear();
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
        return List.copyOf(output);
    }
}
