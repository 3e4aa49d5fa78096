package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.server.MinecraftServer;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Stand-in for Minecraft's ServerCommandSource (class_2168): the console (no player, level 4) or
 * a player with a permission level. The console's lines go to the stand-in server's output.
 */
public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;
    private final Consumer<String> console;

    public class_2168(MinecraftServer server, class_3222 player, int level, Consumer<String> console) {
        this.server = server;
        this.player = player;
        this.level = level;
        this.console = console;
    }

    /** getServer */
    public MinecraftServer method_9211() {
        return server;
    }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored, unlike the game, which also sends the feedback to other
        // operators when it is true.
        send(feedback.get());
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        send(message);
    }

    /** getPlayerOrThrow */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    /** hasPermissionLevel */
    public boolean method_9259(int level) {
        return this.level >= level;
    }

    private void send(class_2561 message) {
        if (player != null) {
            player.method_7353(message, false);
        } else {
            console.accept(message.getString());
        }
    }
}
