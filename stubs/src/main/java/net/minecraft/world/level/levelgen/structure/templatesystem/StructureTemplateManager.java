// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: structure templates by id, read from the world's generated/<namespace>/structures/<path>.nbt, else from data/<namespace>/structures/<path>.nbt on the classpath.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Path generated;
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new HashMap<>();

    public StructureTemplateManager(Path generated) {
        this.generated = generated;
    }

    /** The ids of the templates saved in the world. */
    public Stream<ResourceLocation> m_230355_() { // listTemplates
        List<ResourceLocation> ids = new ArrayList<>();
        // Lists only the world's generated folder; Minecraft's list also takes templates from the
        // loaded data packs.
        if (!Files.isDirectory(generated)) return ids.stream();
        try (Stream<Path> namespaces = Files.list(generated)) {
            for (Path namespace : namespaces.toList()) {
                Path structures = namespace.resolve("structures");
                if (!Files.isDirectory(structures)) continue;
                try (Stream<Path> files = Files.walk(structures)) {
                    for (Path file : files.filter(path -> path.toString().endsWith(".nbt")).sorted().toList()) {
                        String path = structures.relativize(file).toString().replace('\\', '/');
                        ids.add(new ResourceLocation(namespace.getFileName().toString(), path.substring(0, path.length() - 4)));
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return ids.stream();
    }

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) { // get
        return cache.computeIfAbsent(id, this::read);
    }

    private Optional<StructureTemplate> read(ResourceLocation id) {
        try {
            Path file = generated.resolve(id.m_135827_()).resolve("structures").resolve(id.m_135815_() + ".nbt");
            // The tag is loaded as is, with none of the data-version upgrade that Minecraft
            // applies to older saved templates.
            if (Files.isRegularFile(file)) return Optional.of(load(NbtIo.m_128937_(file.toFile())));
            String resource = "data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
            try (InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(resource)) {
                return in == null ? Optional.empty() : Optional.of(load(NbtIo.m_128928_(in)));
            }
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    private static StructureTemplate load(CompoundTag tag) {
        StructureTemplate template = new StructureTemplate();
        template.m_246595_(BuiltInRegistries.BLOCK, tag);
        return template;
    }
}
