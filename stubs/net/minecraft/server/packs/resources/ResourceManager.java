// Stand-in for the host's net.minecraft.server.packs.resources.ResourceManager.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation location);

    default BufferedReader m_215597_(ResourceLocation location) throws IOException {
        Optional<Resource> resource = m_213713_(location);
        if (resource.isEmpty()) throw new FileNotFoundException(location.toString());
        return resource.get().m_215508_();
    }
}
