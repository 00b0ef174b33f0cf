// Stand-in for the host's net.minecraft.server.packs.resources.ResourceManager.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation location);

    /** Lists the resources under the folder whose ids pass the filter. */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);

    default BufferedReader m_215597_(ResourceLocation location) throws IOException {
        Optional<Resource> resource = m_213713_(location);
        if (resource.isEmpty()) throw new FileNotFoundException(location.toString());
        return resource.get().m_215508_();
    }
}
