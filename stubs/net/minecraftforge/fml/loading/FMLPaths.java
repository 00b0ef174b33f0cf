// Stand-in for the host's net.minecraftforge.fml.loading.FMLPaths.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Relative to the game directory, which is the host's working directory. */
    public Path get() {
        return Path.of(relative).toAbsolutePath();
    }
}
