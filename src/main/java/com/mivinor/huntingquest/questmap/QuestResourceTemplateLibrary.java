/*
 * Stores cuboid selections from the quest map editor as named structure-template files in the
 * config directory, lists them, and stamps them into the draft quest map. save reads the editor
 * tool's two corners, checks the volume and the draft map, captures a StructureTemplate, strips
 * air entries and writes a compound holding the display name and the template. place loads that
 * compound, checks that the rotated footprint fits the draft map, records every destination
 * through QuestMapRuntime before writing blocks, then appends a QuestMapResourcePlacement to the
 * draft. removePlacedBlocks recomputes the same destinations from the stored origin and rotation
 * and restores the recorded blocks, so it depends on place having recorded them first.
 */
package com.mivinor.huntingquest.questmap;

import com.mivinor.huntingquest.HuntingQuest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.fml.loading.FMLPaths;

public final class QuestResourceTemplateLibrary {
    /**
     * Upper bound on the selected box's block count: 40×40×40 = 64000 passes, while 41×41×41 =
     * 68921 is rejected.
     */
    private static final int MAX_VOLUME = 65536;

    private QuestResourceTemplateLibrary() {
    }

    /**
     * Lists every .nbt file in the library directory and returns entries sorted case-insensitively
     * by display name. A missing directory gives an empty list, and a file that fails to read is
     * logged and skipped so the other files are still listed.
     */
    public static List<Entry> list() {
        if (!Files.isDirectory(root())) return List.of();
        List<Entry> result = new ArrayList<>();
        try (Stream<Path> files = Files.list(root())) {
            files.filter(path -> path.getFileName().toString().endsWith(".nbt")).forEach(path -> {
                try {
                    CompoundTag root = NbtIo.m_128937_(path.toFile());
                    // Only a trailing ".nbt" is stripped, so "ore.vein.nbt" gives the id
                    // "ore.vein".
                    String id = path.getFileName().toString().replaceFirst("\\.nbt$", "");
                    result.add(new Entry(id, root.m_128461_("name")));
                } catch (Exception readException) {
                    HuntingQuest.LOGGER.warn("Unable to read resource template {}", path, readException);
                }
            });
        } catch (Exception exception) {
            HuntingQuest.LOGGER.warn("Unable to scan resource template library", exception);
        }
        return result.stream().sorted(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * Returns false without any message when a check fails; the selection is cleared and the
     * player notified only after the file is written.
     */
    public static boolean save(ServerPlayer player, ItemStack tool, String name) {
        if (!QuestMapEditorSession.isEditing(player) || !QuestMapEditorToolItem.hasSelection(tool)) return false;
        BlockPos first = QuestMapEditorToolItem.first(tool);
        BlockPos second = QuestMapEditorToolItem.second(tool);
        BlockPos min = min(first, second);
        BlockPos max = max(first, second);
        // The long cast makes the whole product long. Corners (0,0,0) and (9,4,9) give 10 × 5 × 10
        // = 500.
        long volume = (long) (max.m_123341_() - min.m_123341_() + 1) * (max.m_123342_() - min.m_123342_() + 1)
                * (max.m_123343_() - min.m_123343_() + 1);
        QuestMapManifest map = QuestMapEditorSession.draftMap(player);
        // Only the two corners are tested against the draft map.
        if (map == null || !map.contains(min) || !map.contains(max) || volume > MAX_VOLUME) return false;

        String displayName = name == null ? "" : name.trim();
        if (displayName.isBlank()) return false;
        // The trimmed name is cut to at most 80 characters before the id is derived from it.
        if (displayName.length() > 80) displayName = displayName.substring(0, 80);
        // Example: "Iron Vein #2" lowercases to "iron vein #2", becomes "iron_vein__2", then
        // "iron_vein_2". Different names that map to the same id target the same file.
        String id = displayName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_").replaceAll("_+", "_");
        // A name made only of symbols, such as "###", collapses to "_" and gets a random
        // eight-character id instead.
        if (id.isBlank() || id.replace("_", "").isBlank()) id = "resource_" + UUID.randomUUID().toString().substring(0, 8);

        StructureTemplate template = new StructureTemplate();
        // Inclusive extents, matching the volume computed above.
        Vec3i size = new Vec3i(max.m_123341_() - min.m_123341_() + 1, max.m_123342_() - min.m_123342_() + 1, max.m_123343_() - min.m_123343_() + 1);
        template.m_163802_(player.m_284548_(), min, size, false, Blocks.f_50454_);
        CompoundTag templateTag = template.m_74618_(new CompoundTag());
        // Air is dropped so that placing never overwrites terrain with air and only real blocks
        // are recorded; a selection that is all air is refused below.
        removeAir(templateTag);
        if (templateTag.m_128437_("blocks", 10).isEmpty()) return false;

        // place, size, previewTemplate and removePlacedBlocks all read this layout.
        CompoundTag saved = new CompoundTag();
        saved.m_128359_("name", displayName);
        saved.m_128365_("template", templateTag);
        try {
            Files.createDirectories(root());
            NbtIo.m_128944_(saved, root().resolve(id + ".nbt").toFile());
            QuestMapEditorToolItem.clearSelection(tool);
            player.m_5661_(Component.m_237110_("message.hunting_quest.map.resource_saved", displayName), true);
            return true;
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to save resource template {}", id, exception);
            return false;
        }
    }

    /**
     * Returns the template's stored, unrotated size. A missing file, a failed read or a list
     * shorter than three gives {1, 1, 1}, so callers always get three values.
     */
    public static int[] size(String id) {
        try {
            CompoundTag root = NbtIo.m_128937_(file(id).toFile());
            ListTag size = root.m_128469_("template").m_128437_("size", 3);
            return size.size() >= 3 ? new int[]{size.m_128763_(0), size.m_128763_(1), size.m_128763_(2)} : new int[]{1, 1, 1};
        } catch (Exception ignored) {
            return new int[]{1, 1, 1};
        }
    }

    /**
     * Returns a copy of the stored template for previewing. Templates with more than 8192 block
     * entries, and any read failure, give an empty compound rather than null.
     */
    public static CompoundTag previewTemplate(String id) {
        try {
            CompoundTag root = NbtIo.m_128937_(file(id).toFile());
            CompoundTag result = root.m_128469_("template").m_6426_();
            return result.m_128437_("blocks", 10).size() <= 8192 ? result : new CompoundTag();
        } catch (Exception ignored) {
            return new CompoundTag();
        }
    }

    public static boolean place(ServerPlayer player, String id, BlockPos origin) {
        return place(player, id, origin, Rotation.NONE);
    }

    /**
     * Returns false if the player is not editing, the file is missing, the footprint leaves the
     * draft map, placement fails or any exception occurs.
     */
    public static boolean place(ServerPlayer player, String id, BlockPos origin, Rotation rotation) {
        if (!QuestMapEditorSession.isEditing(player)) return false;
        Path file = file(id);
        if (!Files.isRegularFile(file)) return false;
        try {
            CompoundTag root = NbtIo.m_128937_(file.toFile());
            CompoundTag templateTag = root.m_128469_("template");
            StructureTemplate template = new StructureTemplate();
            template.m_246595_(player.m_284548_().m_9598_().m_255025_(Registries.f_256747_), templateTag);
            // Blocks are written, and destinations recorded, from this rotation-adjusted zero
            // position. The unshifted origin is the one used for bounds checks and stored in the
            // placement.
            BlockPos placementOrigin = template.m_74583_(origin, Mirror.NONE, rotation);
            // Size after rotation; origin (10,64,10) with a size of (5,2,3) gives max (14,65,12).
            BlockPos size = new BlockPos(template.m_163808_(rotation));
            QuestMapManifest map = QuestMapEditorSession.draftMap(player);
            BlockPos max = origin.m_7918_(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1);
            if (map == null || !map.contains(origin) || !map.contains(max)) return false;
            // Recording happens before placement so that removePlacedBlocks can later put the
            // original blocks back.
            for (BlockPos pos : destinations(templateTag, placementOrigin, rotation)) {
                QuestMapRuntime.record(player.m_284548_(), pos);
            }
            boolean placed = template.m_230328_(
                    player.m_284548_(),
                    placementOrigin,
                    placementOrigin,
                    new StructurePlaceSettings().m_74392_(true).m_74379_(rotation),
                    RandomSource.m_216327_(),
                    Block.f_152395_
            );
            if (!placed) return false;

            // id and template are both set to the file id, and the rotation is stored as its
            // ordinal, which removePlacedBlocks decodes.
            QuestMapResourcePlacement placement = new QuestMapResourcePlacement();
            placement.id = id;
            placement.template = id;
            placement.x = origin.m_123341_();
            placement.y = origin.m_123342_();
            placement.z = origin.m_123343_();
            placement.sizeX = size.m_123341_();
            placement.sizeY = size.m_123342_();
            placement.sizeZ = size.m_123343_();
            placement.rotation = rotation.ordinal();
            map.resourcePlacements.add(placement);
            // The draft is changed in place and then handed back to the session.
            QuestMapEditorSession.updateDraft(player, map);
            return true;
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to place resource template {}", id, exception);
            return false;
        }
    }

    /**
     * Reloads the template file, so the file must still exist. Failures are logged, and any blocks
     * already restored stay restored.
     */
    public static void removePlacedBlocks(ServerLevel level, QuestMapResourcePlacement placement) {
        // Falls back to placement.id when no template id is stored.
        String id = placement.template == null || placement.template.isBlank() ? placement.id : placement.template;
        try {
            CompoundTag root = NbtIo.m_128937_(file(id).toFile());
            CompoundTag templateTag = root.m_128469_("template");
            StructureTemplate template = new StructureTemplate();
            template.m_246595_(level.m_9598_().m_255025_(Registries.f_256747_), templateTag);
            BlockPos origin = BlockPos.m_274561_(placement.x, placement.y, placement.z);
            // The mask keeps the index within the four rotations; a stored 5 becomes 1.
            Rotation rotation = Rotation.values()[placement.rotation & 3];
            // Only the positions the template wrote were recorded when placing, so only those are
            // put back.
            for (BlockPos pos : destinations(templateTag, template.m_74583_(origin, Mirror.NONE, rotation), rotation)) {
                QuestMapRuntime.restoreRecordedBlock(level, pos);
            }
        } catch (Exception exception) {
            HuntingQuest.LOGGER.warn("Unable to remove resource placement {}", id, exception);
        }
    }

    /**
     * Keeps copies of block entries whose palette name is not air-like; a state index outside the
     * palette yields "", which is kept. Entities are removed from the template as well.
     */
    private static void removeAir(CompoundTag template) {
        ListTag palette = template.m_128437_("palette", 10);
        ListTag blocks = template.m_128437_("blocks", 10);
        ListTag kept = new ListTag();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            int state = block.m_128451_("state");
            String name = state >= 0 && state < palette.size() ? palette.m_128728_(state).m_128461_("Name") : "";
            if (!name.endsWith(":air") && !"minecraft:cave_air".equals(name) && !"minecraft:void_air".equals(name)) {
                kept.add(block.m_6426_());
            }
        }
        template.m_128365_("blocks", kept);
        template.m_128473_("entities");
    }

    /**
     * Maps each block's relative pos through the rotation about the zero pivot, then offsets it by
     * origin; entries with fewer than three coordinates are skipped. These must match the
     * positions the template writes, or records and restores go to the wrong blocks.
     */
    private static List<BlockPos> destinations(CompoundTag template, BlockPos origin, Rotation rotation) {
        List<BlockPos> result = new ArrayList<>();
        ListTag blocks = template.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            ListTag pos = blocks.m_128728_(i).m_128437_("pos", 3);
            if (pos.size() >= 3) result.add(origin.m_121955_(StructureTemplate.m_74593_(new BlockPos(
                    pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)), Mirror.NONE, rotation, BlockPos.f_121853_)));
        }
        return result;
    }

    /**
     * Returns the zero position when the size list has fewer than three values.
     */
    private static BlockPos size(CompoundTag template) {
        ListTag size = template.m_128437_("size", 3);
        return size.size() >= 3 ? new BlockPos(size.m_128763_(0), size.m_128763_(1), size.m_128763_(2)) : BlockPos.f_121853_;
    }

    /**
     * Component-wise, so the corners may come in any order: (5,70,-2) and (1,64,3) give (1,64,-2)
     * here and (5,70,3) from max.
     */
    private static BlockPos min(BlockPos a, BlockPos b) {
        return new BlockPos(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()));
    }

    private static BlockPos max(BlockPos a, BlockPos b) {
        return new BlockPos(Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }

    /**
     * <config>/hunting_quest/resources, made absolute and normalized.
     */
    private static Path root() {
        return FMLPaths.CONFIGDIR.get().resolve("hunting_quest").resolve("resources").toAbsolutePath().normalize();
    }

    /**
     * Every character other than letters, digits, '_', '.' and '-' becomes '_', so slashes cannot
     * add path segments. A null id maps to ".nbt", and uppercase letters are kept, unlike the ids
     * save derives.
     */
    private static Path file(String id) {
        String safe = id == null ? "" : id.replaceAll("[^a-zA-Z0-9_.-]", "_");
        return root().resolve(safe + ".nbt");
    }

    /**
     * id is the file name without ".nbt"; name is the stored display name.
     */
    public record Entry(String id, String name) {
    }
}
