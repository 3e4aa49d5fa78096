package net.fabricmc.loader.api;

import java.nio.file.Path;

import standin.StandInServer;

/** Stand-in for Fabric Loader's FabricLoader: the config folder is config/ in the stand-in server's folder. */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return () -> StandInServer.gameDir().resolve("config");
    }

    Path getConfigDir();
}
