package net.minecraft.server;

import net.minecraft.class_3218;
import net.minecraft.class_3324;

/** Stand-in for Minecraft's MinecraftServer (intermediary names); the stand-in server extends it. */
public abstract class MinecraftServer {
    /** getPlayerManager */
    public abstract class_3324 method_3760();

    /** getWorlds */
    public abstract Iterable<class_3218> method_3738();
}
