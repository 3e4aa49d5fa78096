package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * Stand-in for a Fabric dedicated server, which cannot be had here: it loads the mods named in
 * fabric.mod.json, fires the command registration and the server start, ticks its worlds and runs
 * console lines. Everything the game would show is written to the output as plain text.
 */
public final class StandInServer extends MinecraftServer {
    private static Path gameDir = Path.of(".");

    private final Consumer<String> output;
    private final List<class_3218> worlds = new ArrayList<>();
    private final Map<String, Long> lagMillis = new HashMap<>();
    private final class_3324 playerManager = new class_3324();
    private final Map<String, class_2168> playerSources = new LinkedHashMap<>();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final class_2168 console;

    /** The folder is set for the whole process: the mod reads its config folder once. */
    public StandInServer(Path folder, List<String> extraDimensions, Map<String, Integer> players, Consumer<String> output) {
        gameDir = folder;
        this.output = output;
        this.console = new class_2168(this, null, 4, output);
        List<String> dimensions = new ArrayList<>(List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"));
        dimensions.addAll(extraDimensions);
        for (String dimension : dimensions) {
            worlds.add(new class_3218(new class_5321<>(new class_2960(dimension))));
        }
        players.forEach((name, level) -> {
            class_3222 player = new class_3222(name, output);
            playerManager.method_14571().add(player);
            playerSources.put(name, new class_2168(this, player, level, output));
        });
    }

    public static Path gameDir() {
        return gameDir;
    }

    /** Loads the mods as Fabric Loader does, then starts the server as the game does. */
    public void start() throws Exception {
        Gson gson = new Gson();
        JsonObject mod;
        try (Reader reader = resource("fabric.mod.json")) {
            mod = gson.fromJson(reader, JsonObject.class);
        }
        try (Reader reader = resource("assets/" + mod.get("id").getAsString() + "/lang/en_us.json")) {
            gson.fromJson(reader, JsonObject.class).entrySet()
                    .forEach(entry -> class_5250.LANGUAGE.put(entry.getKey(), entry.getValue().getAsString()));
        }
        // Only "main" entrypoints given as strings run here; Fabric Loader also takes objects with
        // a "value" and runs the "server" entrypoints.
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {
        }, class_2170.class_5364.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        output.accept("Server started: " + worlds.size() + " worlds, players " + playerSources.keySet());
    }

    private static Reader resource(String path) {
        InputStream stream = StandInServer.class.getClassLoader().getResourceAsStream(path);
        if (stream == null) {
            throw new IllegalStateException("Missing resource " + path);
        }
        return new InputStreamReader(stream, StandardCharsets.UTF_8);
    }

    /** One server tick; each world's tick work is a wait of its lag. */
    public void tick() throws InterruptedException {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (class_3218 world : worlds) {
            ServerTickEvents.START_WORLD_TICK.invoker().onStartTick(world);
            Thread.sleep(lagMillis.getOrDefault(world.method_27983().method_29177().toString(), 0L));
            ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(world);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /**
     * Runs one console line: "lag <dimension> <ms>", "stop", "as <player> <command>", or a
     * command run as the console. A line that ends in a Tab lists completions instead. Returns
     * false once the server should stop.
     */
    public boolean handle(String line) {
        boolean complete = line.endsWith("\t");
        String text = complete ? line.substring(0, line.length() - 1).stripLeading() : line.strip();
        String[] words = text.split(" ");
        if (!complete && text.equals("stop")) {
            output.accept("Stopping the server");
            return false;
        }
        if (!complete && words[0].equals("lag") && words.length == 3) {
            String dimension = new class_2960(words[1]).toString();
            try {
                lagMillis.put(dimension, Long.parseLong(words[2]));
                output.accept("Lag of " + dimension + " set to " + words[2] + " ms");
            } catch (NumberFormatException exception) {
                output.accept("Not a number of milliseconds: " + words[2]);
            }
            return true;
        }
        class_2168 source = console;
        if (words[0].equals("as") && words.length > 2) {
            source = playerSources.get(words[1]);
            if (source == null) {
                output.accept("No player named " + words[1]);
                return true;
            }
            text = text.substring(words[0].length() + words[1].length() + 2);
        }
        if (text.startsWith("/")) {
            text = text.substring(1);
        }
        try {
            if (complete) {
                dispatcher.getCompletionSuggestions(dispatcher.parse(text, source)).join().getList().forEach(output);
            } else if (!text.isEmpty()) {
                dispatcher.execute(text, source);
            }
        } catch (CommandSyntaxException exception) {
            source.method_9213(class_2561.method_43470(exception.getMessage()));
        }
        return true;
    }

    @Override
    public class_3324 method_3760() {
        return playerManager;
    }

    @Override
    public Iterable<class_3218> method_3738() {
        return worlds;
    }

    /**
     * Arguments: "--dimension <id>" adds a world, "--player <name>[:<level>]" an online player
     * (none given: Steve at level 0). The server's folder is run/.
     */
    public static void main(String[] args) throws Exception {
        List<String> dimensions = new ArrayList<>();
        Map<String, Integer> players = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--dimension")) {
                dimensions.add(args[i + 1]);
            } else if (args[i].equals("--player")) {
                String[] player = args[i + 1].split(":");
                players.put(player[0], player.length > 1 ? Integer.parseInt(player[1]) : 0);
            }
        }
        if (players.isEmpty()) {
            players.put("Steve", 0);
        }
        StandInServer server = new StandInServer(Path.of("run"), dimensions, players, System.out::println);
        server.start();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // The console is gone: stop as on end of input.
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        // 20 ticks a second; a late tick is not caught up, so lag lowers the TPS as in the game.
        long nextTick = System.nanoTime();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!server.handle(line)) {
                    return;
                }
            }
            server.tick();
            // The game runs missed ticks back to back unless more than two seconds behind; here
            // they are dropped.
            nextTick = Math.max(nextTick + 50_000_000L, System.nanoTime());
            Thread.sleep(Math.max(0L, (nextTick - System.nanoTime()) / 1_000_000L));
        }
    }
}
