// Stand-in for the host's net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber.
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Finds the mod's @Mod.EventBusSubscriber classes and registers each on its bus, for this side only. */
public final class AutomaticEventSubscriber {
    private AutomaticEventSubscriber() {
    }

    /** Scans the classes in modClass's package tree, from the directory or jar modClass was loaded from. */
    public static void inject(Class<?> modClass, String modid) {
        String prefix = modClass.getPackageName().replace('.', '/') + "/";
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                inject(modClass.getClassLoader(), modid, classNames(root, root.resolve(prefix)));
            } else {
                try (FileSystem jar = FileSystems.newFileSystem(root)) {
                    Path jarRoot = jar.getPath("/");
                    inject(modClass.getClassLoader(), modid, classNames(jarRoot, jarRoot.resolve(prefix)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> classNames(Path root, Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.map(p -> root.relativize(p).toString())
                    .filter(name -> name.endsWith(".class"))
                    .map(name -> name.substring(0, name.length() - 6).replace('/', '.').replace('\\', '.'))
                    .sorted().toList();
        }
    }

    private static void inject(ClassLoader loader, String modid, List<String> classNames) throws IOException {
        for (String name : classNames) {
            Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
            Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !modid.equals(sub.modid())) continue;
            if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            sub.bus().bus().get().register(type);
        }
    }
}
