// Stand-in for the Fabric loader's FabricLoader: the game directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private volatile Path gameDir = Path.of("").toAbsolutePath();

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return gameDir; }

    /** Set by the host. */
    public void setGameDir(Path dir) { gameDir = dir.toAbsolutePath(); }
}
