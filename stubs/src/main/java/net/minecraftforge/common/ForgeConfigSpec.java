// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec: a spec of typed values with defaults, read from a TOML file (night-config).
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlFormat;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedConfig loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Reads the file (creating it when missing), puts the default in for every missing or mistyped value, and saves any correction. */
    public void load(Path file) {
        // This spec reads and writes the file itself, while in Forge the mod config system loads
        // the file and hands the config to the spec.
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .onFileNotFound(FileNotFoundAction.CREATE_EMPTY).preserveInsertionOrder().sync().build()) {
            config.load();
            boolean corrected = false;
            for (ConfigValue<?> value : values) {
                Object raw = config.get(value.path);
                if (!value.defaultValue.getClass().isInstance(raw)) {
                    config.set(value.path, value.defaultValue);
                    corrected = true;
                }
                if (value.comment != null && !value.comment.equals(config.getComment(value.path))) {
                    config.setComment(value.path, value.comment);
                    corrected = true;
                }
            }
            if (corrected) {
                config.save();
            }
            loaded = config;
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String pendingComment;

        public Builder push(String section) {
            currentPath.add(section);
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        /**
         * Only boolean values can be defined in this stub, while Forge's builder also defines
         * ints, longs, doubles, enums, strings and lists.
         */
        public BooleanValue define(String name, boolean defaultValue) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            BooleanValue value = new BooleanValue(List.copyOf(path), defaultValue, pendingComment);
            pendingComment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values));
            values.forEach(value -> value.spec = spec);
            return spec;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public T get() {
            if (spec == null || spec.loaded == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return spec.loaded.get(path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }
    }
}
