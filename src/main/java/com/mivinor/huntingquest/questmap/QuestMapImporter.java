package com.mivinor.huntingquest.questmap;

import com.mivinor.huntingquest.HuntingQuest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Turns saved worlds into library maps and keeps each world's copy of them in step. An imported
 * map is the dimension hunting_quest:quest_map_<id>; its terrain is the region data of the source
 * world, kept in the library under <id>/terrain and copied into every world that loads it.
 */
public final class QuestMapImporter {
    /**
     * The subfolders that hold a dimension's chunks, entities and points of interest. Only these
     * are copied; level.dat, player data and the like stay behind.
     */
    private static final List<String> TERRAIN_FOLDERS = List.of("region", "entities", "poi");
    /**
     * The import screen sends up to 256 characters; longer folder names are refused rather than
     * cut, so a truncated path can never point somewhere else.
     */
    private static final int MAX_FOLDER_LENGTH = 256;
    private static final Pattern REGION_FILE = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    private static final String DATAPACK = "hunting_quest_maps";

    private QuestMapImporter() {}

    /**
     * value is the sanitized map id on success and a readable reason on failure.
     */
    public record ImportResult(boolean success, String value) {}

    /**
     * Imports every world folder in importRoot that no library map names as its source yet. Runs
     * in the mod constructor, so any failure is logged and swallowed.
     */
    public static void autoImportAvailable() {
        try {
            Path root = importRoot();
            if (!Files.isDirectory(root)) return;
            Set<String> imported = new LinkedHashSet<>();
            QuestMapStore.maps().forEach(map -> imported.add(map.sourceFolder));
            List<Path> folders;
            try (Stream<Path> paths = Files.list(root)) {
                folders = paths.filter(path -> Files.isDirectory(path.resolve("region"))).sorted().toList();
            }
            for (Path folder : folders) {
                String name = folder.getFileName().toString();
                if (imported.contains(name)) continue;
                ImportResult result = importMap(null, name, name);
                if (result.success()) {
                    HuntingQuest.LOGGER.info("Imported quest map {} from {}", result.value(), folder);
                } else {
                    HuntingQuest.LOGGER.warn("Skipped quest map folder {}: {}", folder, result.value());
                }
            }
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to import available quest maps", exception);
        }
    }

    /**
     * A world's dimensions are fixed before any server event fires, so the datapack declaring the
     * library maps has to be in place before the world starts. Each world that prepareWorld has
     * seen is refreshed here; worlds that no longer exist are skipped. Never throws.
     */
    public static void preinstallKnownWorldDatapacks() {
        try {
            for (Path world : knownWorlds()) {
                if (Files.isDirectory(world)) writeDatapack(world.resolve("datapacks"));
            }
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to install quest map datapacks into known worlds", exception);
        }
    }

    /**
     * folder is resolved inside importRoot and may not leave it. id falls back to the folder name;
     * either way it is sanitized like every manifest id, and an id already in the library
     * (built-in maps included) is refused. The new dimension is declared in every known world and
     * in the server's own world, and is loaded from the next start.
     */
    public static ImportResult importMap(MinecraftServer server, String folder, String id) {
        if (folder == null || folder.isBlank()) return new ImportResult(false, "no folder given");
        Path source = sourceFolder(folder);
        if (source == null) return new ImportResult(false, "unsafe folder: " + folder);
        if (!Files.isDirectory(source)) return new ImportResult(false, "folder not found: " + folder);
        int[] bounds = regionBounds(source.resolve("region"));
        if (bounds == null) return new ImportResult(false, "no region files in " + folder);

        QuestMapManifest manifest = new QuestMapManifest();
        manifest.id = id == null || id.isBlank() ? source.getFileName().toString() : id;
        manifest.displayName = source.getFileName().toString();
        manifest.sanitize();
        // Dots are allowed in ids, but an id made of them would resolve outside the library.
        if (manifest.id.startsWith(".")) return new ImportResult(false, "invalid map id: " + manifest.id);
        Path target = QuestMapStore.libraryRoot().resolve(manifest.id);
        if (QuestMapStore.find(manifest.id).isPresent() || Files.exists(target)) {
            return new ImportResult(false, "map id already exists: " + manifest.id);
        }
        manifest.builtIn = false;
        manifest.enabled = true;
        manifest.sourceFolder = importRoot().relativize(source).toString().replace('\\', '/');
        manifest.dimension = "hunting_quest:quest_map_" + manifest.id;
        manifest.minX = bounds[0];
        manifest.minZ = bounds[1];
        manifest.maxX = bounds[2];
        manifest.maxZ = bounds[3];

        try {
            for (String name : TERRAIN_FOLDERS) copyTree(source.resolve(name), target.resolve("terrain").resolve(name));
            if (Files.isRegularFile(source.resolve("icon.png"))) {
                Files.copy(source.resolve("icon.png"), target.resolve("icon.png"));
            }
            writeRevision(target);
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to copy quest map {} from {}", manifest.id, source, exception);
            deleteTree(target);
            return new ImportResult(false, "copy failed: " + exception.getMessage());
        }
        // map.json is written last, so a failed copy never leaves a half-imported map in the list.
        if (!QuestMapStore.save(manifest)) {
            deleteTree(target);
            return new ImportResult(false, "unable to save map " + manifest.id);
        }
        preinstallKnownWorldDatapacks();
        if (server != null) {
            try {
                writeDatapack(server.m_129843_(LevelResource.f_78180_));
            } catch (Exception exception) {
                HuntingQuest.LOGGER.error("Unable to install the quest map datapack for {}", manifest.id, exception);
            }
        }
        return new ImportResult(true, manifest.id);
    }

    /**
     * Runs before the levels load, so terrain copied here is what the map dimensions read. A map
     * is (re)installed when the world holds no copy yet, a reset was queued, or the library
     * terrain changed since the copy was made. Failures are logged per map.
     */
    public static void prepareWorld(MinecraftServer server) {
        if (server == null) return;
        Path world = worldRoot(server);
        try {
            remember(world);
            writeDatapack(server.m_129843_(LevelResource.f_78180_));
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to register {} for quest maps", world, exception);
        }
        for (QuestMapManifest map : QuestMapStore.maps()) {
            if (map.builtIn) continue;
            String revision = readRevision(QuestMapStore.libraryRoot().resolve(map.id));
            if (revision == null || revision.equals(installedRevision(server, map))) continue;
            install(server, map, revision);
        }
    }

    /**
     * Built-in maps are generated, so there is nothing to put back and the answer is true. While
     * the map's level is loaded its files cannot be swapped, so the reset is queued by forgetting
     * the installed revision and prepareWorld reinstalls the terrain on the next start.
     */
    public static boolean resetInstalledWorld(MinecraftServer server, QuestMapManifest map) {
        if (server == null || map == null) return false;
        if (map.builtIn) return true;
        String revision = readRevision(QuestMapStore.libraryRoot().resolve(map.id));
        if (revision == null) return false;
        ResourceLocation dimension = ResourceLocation.m_135820_(map.dimension);
        if (dimension == null) return false;
        if (server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension)) == null) {
            return install(server, map, revision);
        }
        try {
            Files.deleteIfExists(installedRecord(server, map));
            return true;
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to queue the reset of quest map {}", map.id, exception);
            return false;
        }
    }

    /**
     * Saves every level first so the region files hold the edits, then replaces the library
     * terrain with this world's copy. The copy goes to a staging folder and the old terrain is
     * removed only once it is complete, so a failed copy leaves the library as it was.
     */
    public static boolean saveEditedTemplate(MinecraftServer server, QuestMapManifest map) {
        if (server == null || map == null) return false;
        Path installed = installedFolder(server, map);
        if (installed == null || !Files.isDirectory(installed.resolve("region"))) return false;
        Path library = QuestMapStore.libraryRoot().resolve(map.id);
        Path staging = library.resolve("terrain.tmp");
        try {
            server.m_129885_(true, true, true);
            deleteTree(staging);
            for (String name : TERRAIN_FOLDERS) copyTree(installed.resolve(name), staging.resolve(name));
            deleteTree(library.resolve("terrain"));
            Files.move(staging, library.resolve("terrain"));
            // This world already holds the new terrain, so it is recorded as installed and not
            // copied back over itself on the next start; other worlds pick it up then.
            writeInstalledRevision(server, map, writeRevision(library));
            return true;
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to save edited quest map {}", map.id, exception);
            deleteTree(staging);
            return false;
        }
    }

    /**
     * The folder that import paths are confined to, beside the map library.
     */
    private static Path importRoot() {
        return QuestMapStore.libraryRoot().resolveSibling("import");
    }

    /**
     * Null when the name is too long, not a path, or leads outside importRoot, through ".." or a
     * symbolic link alike. A folder that does not exist is returned as is for the caller to report.
     */
    private static Path sourceFolder(String folder) {
        if (folder.length() > MAX_FOLDER_LENGTH) return null;
        try {
            Path root = importRoot();
            Path path = root.resolve(folder.trim()).normalize();
            if (!path.startsWith(root) || path.equals(root)) return null;
            if (!Files.exists(path)) return path;
            // The link check compares real paths, but the normalized one is kept so sourceFolder
            // stays relative to importRoot as the player wrote it.
            Path real = path.toRealPath();
            Path realRoot = root.toRealPath();
            return real.startsWith(realRoot) && !real.equals(realRoot) ? path : null;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Block bounds {minX, minZ, maxX, maxZ} covering every region file; a region is 512 blocks
     * square. Y keeps the manifest default. Null when there are no region files.
     */
    private static int[] regionBounds(Path region) {
        if (!Files.isDirectory(region)) return null;
        int[] bounds = null;
        try (Stream<Path> files = Files.list(region)) {
            for (Path file : files.toList()) {
                Matcher matcher = REGION_FILE.matcher(file.getFileName().toString());
                if (!matcher.matches() || !Files.isRegularFile(file)) continue;
                int x = Integer.parseInt(matcher.group(1)) * 512;
                int z = Integer.parseInt(matcher.group(2)) * 512;
                if (bounds == null) bounds = new int[]{x, z, x + 511, z + 511};
                bounds[0] = Math.min(bounds[0], x);
                bounds[1] = Math.min(bounds[1], z);
                bounds[2] = Math.max(bounds[2], x + 511);
                bounds[3] = Math.max(bounds[3], z + 511);
            }
        } catch (Exception exception) {
            HuntingQuest.LOGGER.warn("Unable to read region files in {}", region, exception);
            return null;
        }
        return bounds;
    }

    /**
     * Clears the world's copy before copying, so chunks the library no longer has do not linger.
     * The revision is recorded last; a failed copy is retried on the next start.
     */
    private static boolean install(MinecraftServer server, QuestMapManifest map, String revision) {
        Path installed = installedFolder(server, map);
        if (installed == null) return false;
        Path terrain = QuestMapStore.libraryRoot().resolve(map.id).resolve("terrain");
        try {
            for (String name : TERRAIN_FOLDERS) {
                deleteTree(installed.resolve(name));
                copyTree(terrain.resolve(name), installed.resolve(name));
            }
            writeInstalledRevision(server, map, revision);
            return true;
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to install quest map {} into {}", map.id, installed, exception);
            return false;
        }
    }

    /**
     * Where the world keeps the dimension's chunks: dimensions/<namespace>/<path>.
     */
    private static Path installedFolder(MinecraftServer server, QuestMapManifest map) {
        ResourceLocation dimension = ResourceLocation.m_135820_(map.dimension);
        return dimension == null ? null
                : worldRoot(server).resolve("dimensions").resolve(dimension.m_135827_()).resolve(dimension.m_135815_());
    }

    /**
     * Rewrites the pack from scratch, so maps removed from the library stop being declared. Only
     * imported maps are listed; the built-in dimensions ship inside the mod.
     */
    private static void writeDatapack(Path datapacks) throws Exception {
        Path pack = datapacks.resolve(DATAPACK);
        deleteTree(pack);
        Files.createDirectories(pack);
        Files.writeString(pack.resolve("pack.mcmeta"),
                "{\"pack\":{\"pack_format\":15,\"description\":\"Hunting Quest imported maps\"}}", StandardCharsets.UTF_8);
        for (QuestMapManifest map : QuestMapStore.maps()) {
            ResourceLocation dimension = ResourceLocation.m_135820_(map.dimension);
            if (map.builtIn || dimension == null) continue;
            Path file = pack.resolve("data").resolve(dimension.m_135827_()).resolve("dimension")
                    .resolve(dimension.m_135815_() + ".json");
            Files.createDirectories(file.getParent());
            // The terrain comes from the copied region files; chunks the source world never saved
            // stay empty instead of being generated.
            Files.writeString(file, "{\"type\":\"minecraft:overworld\",\"generator\":{\"type\":\"minecraft:flat\","
                    + "\"settings\":{\"biome\":\"minecraft:plains\",\"layers\":[]}}}", StandardCharsets.UTF_8);
        }
    }

    private static Path worldRoot(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
    }

    private static Path knownWorldsFile() {
        return QuestMapStore.libraryRoot().resolveSibling("known_worlds.txt");
    }

    private static List<Path> knownWorlds() throws Exception {
        Path file = knownWorldsFile();
        if (!Files.isRegularFile(file)) return List.of();
        List<Path> worlds = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank()) worlds.add(Path.of(line.trim()));
        }
        return worlds;
    }

    private static void remember(Path world) throws Exception {
        Set<Path> worlds = new LinkedHashSet<>(knownWorlds());
        if (!worlds.add(world)) return;
        Files.createDirectories(knownWorldsFile().getParent());
        Files.write(knownWorldsFile(), worlds.stream().map(Path::toString).toList(), StandardCharsets.UTF_8);
    }

    /**
     * A new random revision marks the library terrain as changed for every world that holds an
     * older copy.
     */
    private static String writeRevision(Path library) throws Exception {
        String revision = UUID.randomUUID().toString();
        Files.createDirectories(library.resolve("terrain"));
        Files.writeString(library.resolve("terrain").resolve("revision.txt"), revision, StandardCharsets.UTF_8);
        return revision;
    }

    private static String readRevision(Path library) {
        return read(library.resolve("terrain").resolve("revision.txt"));
    }

    private static Path installedRecord(MinecraftServer server, QuestMapManifest map) {
        return worldRoot(server).resolve("data").resolve("hunting_quest").resolve("installed_maps")
                .resolve(map.id + ".txt");
    }

    private static String installedRevision(MinecraftServer server, QuestMapManifest map) {
        return read(installedRecord(server, map));
    }

    private static void writeInstalledRevision(MinecraftServer server, QuestMapManifest map, String revision)
            throws Exception {
        Path record = installedRecord(server, map);
        Files.createDirectories(record.getParent());
        Files.writeString(record, revision, StandardCharsets.UTF_8);
    }

    private static String read(Path file) {
        try {
            return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8).trim() : null;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * A missing source copies nothing, since a world need not have every terrain folder.
     */
    private static void copyTree(Path source, Path target) throws Exception {
        if (!Files.isDirectory(source)) return;
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : paths.toList()) {
                Path destination = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(destination);
                else Files.copy(path, destination);
            }
        }
    }

    private static void deleteTree(Path path) {
        if (!Files.exists(path)) return;
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse order deletes files before the directories that contain them.
            for (Path file : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(file);
        } catch (Exception exception) {
            HuntingQuest.LOGGER.warn("Unable to delete {}", path, exception);
        }
    }
}
