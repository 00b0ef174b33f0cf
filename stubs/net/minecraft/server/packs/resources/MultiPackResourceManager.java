// Stand-in for the host's net.minecraft.server.packs.resources.MultiPackResourceManager: the packs are the class path's directories, read under the pack type's folder.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager {
    private final String root;

    public MultiPackResourceManager(PackType type) {
        this.root = type.directory();
    }

    /**
     * A lookup takes the first class path root holding the file; the host takes the top pack
     * holding it.
     */
    @Override public Optional<Resource> m_213713_(ResourceLocation location) {
        return Optional.ofNullable(MultiPackResourceManager.class.getResource("/" + root + "/" + location.m_135827_() + "/" + location.m_135815_()))
                .map(url -> new Resource(url::openStream));
    }

    @Override public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        try {
            for (URL url : Collections.list(MultiPackResourceManager.class.getClassLoader().getResources(root))) {
                // Roots in jars are skipped here; the host also reads zipped packs.
                if (!url.getProtocol().equals("file")) continue;
                Path base = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(base)) {
                    files.filter(Files::isRegularFile).forEach(file -> {
                        String[] parts = base.relativize(file).toString().replace('\\', '/').split("/", 2);
                        if (parts.length < 2 || !parts[1].startsWith(folder + "/")) return;
                        ResourceLocation id = new ResourceLocation(parts[0], parts[1]);
                        if (filter.test(id)) found.put(id, new Resource(() -> Files.newInputStream(file)));
                    });
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Couldn't list " + root + " files", e);
        }
        return found;
    }
}
