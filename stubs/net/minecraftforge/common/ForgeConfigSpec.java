// Stand-in for the host's net.minecraftforge.common.ForgeConfigSpec: values with defaults and ranges, kept in a TOML file through night-config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private Path file;
    private FileTime read;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() {
        return file != null;
    }

    /**
     * Reads the file, writing it with the defaults and comments first if it is missing; a value missing, of the
     * wrong type or out of range is set back to its default in the file, as Forge corrects it.
     */
    public synchronized void load(Path file) {
        this.file = file;
        // Forge's spec reads no files; its config tracker loads the file and hands the values to
        // the spec, which this method does on its own.
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build()) {
            Files.createDirectories(file.toAbsolutePath().getParent());
            if (Files.exists(file)) config.load();
            boolean corrected = !Files.exists(file);
            for (ConfigValue<?> value : values) {
                corrected |= value.read(config.get(value.path));
                config.set(value.path, value.written());
                if (value.comment != null) config.setComment(value.path, value.comment);
            }
            sectionComments.forEach(config::setComment);
            if (corrected) config.save();
            read = Files.getLastModifiedTime(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Forge watches the file, so an edit reaches the values. */
    private synchronized void reloadIfChanged() {
        try {
            if (file != null && Files.exists(file) && !Files.getLastModifiedTime(file).equals(read)) load(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Only defineInRange and defineEnum exist here; Forge's builder also has define, defineList,
     * translation and worldRestart, among others.
     */
    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public Builder push(String path) {
            section.add(path);
            if (comment != null) sectionComments.put(List.copyOf(section), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V define(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        private String commented(String line) {
            return comment == null ? line : comment + "\n" + line;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return path;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return define(new IntValue(path(path), commented("Range: " + min + " ~ " + max), defaultValue, v -> v >= min && v <= max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return define(new DoubleValue(path(path), commented("Range: " + min + " ~ " + max), defaultValue, v -> v >= min && v <= max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return define(new EnumValue<>(path(path), commented("Allowed Values: " + java.util.Arrays.toString(defaultValue.getDeclaringClass().getEnumConstants())), defaultValue));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
            values.forEach(value -> value.spec = spec);
            return spec;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final String comment;
        private final T defaultValue;
        private final Function<Object, T> parse;
        private ForgeConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, String comment, T defaultValue, Function<Object, T> parse) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.parse = parse;
            this.value = defaultValue;
        }

        /** Takes the file's value; true when it had to fall back to the default. */
        boolean read(Object raw) {
            T parsed = raw == null ? null : parse.apply(raw);
            value = parsed == null ? defaultValue : parsed;
            return parsed == null;
        }

        Object written() {
            return value instanceof Enum<?> e ? e.name() : value;
        }

        public T get() {
            // Checks the file's modification time on every read, where Forge reloads from a
            // watcher thread.
            if (spec != null) spec.reloadIfChanged();
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        public void save() {
            if (spec == null || spec.file == null) return;
            try (CommentedFileConfig config = CommentedFileConfig.builder(spec.file).sync().preserveInsertionOrder().build()) {
                config.load();
                config.set(path, written());
                config.save();
                spec.read = Files.getLastModifiedTime(spec.file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public T getDefault() {
            return defaultValue;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue, Predicate<Integer> valid) {
            super(path, comment, defaultValue, raw -> raw instanceof Number n && n.doubleValue() == n.intValue() && valid.test(n.intValue()) ? n.intValue() : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String comment, double defaultValue, Predicate<Double> valid) {
            super(path, comment, defaultValue, raw -> raw instanceof Number n && valid.test(n.doubleValue()) ? n.doubleValue() : null);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, String comment, T defaultValue) {
            super(path, comment, defaultValue, raw -> {
                for (T constant : defaultValue.getDeclaringClass().getEnumConstants()) if (constant.name().equals(raw.toString())) return constant;
                return null;
            });
        }
    }
}
