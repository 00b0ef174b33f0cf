// Stand-in for the host's net.minecraftforge.fml.ModList.
package net.minecraftforge.fml;

import java.util.Set;

public class ModList {
    /** The mods present, as Forge lists them: the host, this mod, and the libraries stubs/ holds (GeckoLib, Better Combat, Player Animator). */
    private static final ModList INSTANCE = new ModList(Set.of("minecraft", "forge", "mhr", "geckolib", "bettercombat", "playeranimator"));
    private final Set<String> loaded;

    private ModList(Set<String> loaded) {
        this.loaded = loaded;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modid) {
        return loaded.contains(modid);
    }
}
