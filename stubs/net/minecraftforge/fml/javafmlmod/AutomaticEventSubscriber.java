// Stand-in for the host's net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber.
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.io.InputStream;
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
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/** Finds the mod's @Mod.EventBusSubscriber classes and registers each on its bus, for this side only. */
public final class AutomaticEventSubscriber {
    private AutomaticEventSubscriber() {
    }

    /** Scans the classes in modClass's package tree, from the directory or jar modClass was loaded from. */
    public static void inject(Class<?> modClass, String modid) {
        // Only classes under modClass's package are scanned here, while Forge scans every class in
        // the mod file.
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
            if (!annotated(loader, name)) continue;
            Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
            Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
            // A subscriber that names no modid gives "" here and is skipped; Forge instead counts
            // it for the mod whose file holds it.
            if (sub == null || !modid.equals(sub.modid())) continue;
            if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            sub.bus().bus().get().register(type);
        }
    }

    /** As Forge's scan of the mod file, reads the annotation from the class bytes, so classes that aren't subscribers (mixins) don't load. */
    private static boolean annotated(ClassLoader loader, String name) throws IOException {
        boolean[] found = {false};
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    found[0] |= descriptor.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;");
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        }
        return found[0];
    }
}
