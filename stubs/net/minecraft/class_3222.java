package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Stand-in for Minecraft's ServerPlayerEntity (class_3222). What the game would show the player
 * is written as plain text to the stand-in server's output, behind the player's name.
 */
public class class_3222 {
    private final String name;
    private final Consumer<String> output;

    public class_3222(String name, Consumer<String> output) {
        this.name = name;
        this.output = output;
    }

    /** getUuid: the offline-mode UUID of the name. */
    public UUID method_5667() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** sendMessage; true shows it in the action bar. */
    public void method_7353(class_2561 message, boolean actionBar) {
        output.accept((actionBar ? "[" + name + " action bar] " : "[" + name + "] ") + message.getString());
    }
}
