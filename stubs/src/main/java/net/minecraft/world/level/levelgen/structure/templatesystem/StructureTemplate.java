// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: blocks (with block entity data) and entities copied from a box of a level, saved/loaded as structure NBT (size, palette, blocks, entities) and placed back with a mirror and rotation.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.NumericTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    private record BlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}

    private record EntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {}

    private final List<BlockInfo> blocks = new ArrayList<>();
    private final List<EntityInfo> entities = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    /** Copies the box at origin of the given size; blocks of type ignore are left out, and entities too unless withEntities. */
    public void m_163802_(Level level, BlockPos origin, Vec3i size, boolean withEntities, Block ignore) { // fillFromWorld
        blocks.clear();
        entities.clear();
        this.size = size;
        if (size.m_123341_() < 1 || size.m_123342_() < 1 || size.m_123343_() < 1) return;
        for (int x = 0; x < size.m_123341_(); x++) {
            for (int y = 0; y < size.m_123342_(); y++) {
                for (int z = 0; z < size.m_123343_(); z++) {
                    BlockPos at = origin.m_7918_(x, y, z);
                    BlockState state = level.m_8055_(at);
                    if (ignore != null && state.m_60713_(ignore)) continue;
                    BlockEntity blockEntity = level.m_7702_(at);
                    CompoundTag nbt = null;
                    if (blockEntity != null) {
                        nbt = blockEntity.m_187480_();
                        nbt.m_128473_("x");
                        nbt.m_128473_("y");
                        nbt.m_128473_("z");
                    }
                    blocks.add(new BlockInfo(new BlockPos(x, y, z), state, nbt));
                }
            }
        }
        if (!withEntities) return;
        AABB box = new AABB(origin.m_123341_(), origin.m_123342_(), origin.m_123343_(), origin.m_123341_() + size.m_123341_(),
                origin.m_123342_() + size.m_123342_(), origin.m_123343_() + size.m_123343_());
        for (Entity entity : level.m_6249_(null, box, entity -> !(entity instanceof Player))) {
            CompoundTag nbt = new CompoundTag();
            if (!entity.m_20223_(nbt)) continue;
            nbt.m_128473_("UUID");
            Vec3 relative = new Vec3(entity.m_20185_() - origin.m_123341_(), entity.m_20186_() - origin.m_123342_(),
                    entity.m_20189_() - origin.m_123343_());
            BlockPos blockPos = new BlockPos(entity.m_20183_().m_123341_() - origin.m_123341_(),
                    entity.m_20183_().m_123342_() - origin.m_123342_(), entity.m_20183_().m_123343_() - origin.m_123343_());
            entities.add(new EntityInfo(relative, blockPos, nbt));
        }
    }

    public Vec3i m_163801_() { // getSize
        return size;
    }

    public Vec3i m_163808_(Rotation rotation) { // getSize(rotation): x and z swap on quarter turns
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                ? new Vec3i(size.m_123343_(), size.m_123342_(), size.m_123341_()) : size;
    }

    /** Mirrors, then turns pos about pivot (both relative to the template's corner). */
    public static BlockPos m_74593_(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) { // transform
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.m_123341_();
        int pz = pivot.m_123343_();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> new BlockPos(x, y, z);
        };
    }

    private static Vec3 transform(Vec3 pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = pos.f_82479_;
        double z = pos.f_82481_;
        if (mirror == Mirror.LEFT_RIGHT) z = 1.0D - z;
        else if (mirror == Mirror.FRONT_BACK) x = 1.0D - x;
        int px = pivot.m_123341_();
        int pz = pivot.m_123343_();
        return switch (rotation) {
            case CLOCKWISE_90 -> new Vec3(px + pz + 1 - z, pos.f_82480_, pz - px + x);
            case COUNTERCLOCKWISE_90 -> new Vec3(px - pz + z, pos.f_82480_, px + pz + 1 - x);
            case CLOCKWISE_180 -> new Vec3(px + px + 1 - x, pos.f_82480_, pz + pz + 1 - z);
            default -> new Vec3(x, pos.f_82480_, z);
        };
    }

    /** The corner to place from so that the mirrored and turned template's lowest corner lands on pos. */
    public BlockPos m_74583_(BlockPos pos, Mirror mirror, Rotation rotation) { // getZeroPositionWithTransform
        BlockPos min = minCorner(mirror, rotation, BlockPos.f_121853_);
        return pos.m_7918_(-min.m_123341_(), -min.m_123342_(), -min.m_123343_());
    }

    private BlockPos minCorner(Mirror mirror, Rotation rotation, BlockPos pivot) {
        BlockPos a = m_74593_(BlockPos.f_121853_, mirror, rotation, pivot);
        BlockPos b = m_74593_(new BlockPos(Math.max(0, size.m_123341_() - 1), Math.max(0, size.m_123342_() - 1),
                Math.max(0, size.m_123343_() - 1)), mirror, rotation, pivot);
        return new BlockPos(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()));
    }

    public BoundingBox m_74633_(StructurePlaceSettings settings, BlockPos pos) { // getBoundingBox
        BlockPos a = m_74593_(BlockPos.f_121853_, settings.mirror, settings.rotation, settings.pivot);
        BlockPos b = m_74593_(new BlockPos(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1),
                settings.mirror, settings.rotation, settings.pivot);
        return new BoundingBox(pos.m_123341_() + a.m_123341_(), pos.m_123342_() + a.m_123342_(), pos.m_123343_() + a.m_123343_(),
                pos.m_123341_() + b.m_123341_(), pos.m_123342_() + b.m_123342_(), pos.m_123343_() + b.m_123343_());
    }

    /** Places every block (and the entities unless the settings ignore them); false when the template holds nothing. */
    public boolean m_230328_(ServerLevel level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random,
            int flags) { // placeInWorld
        // As in Minecraft, an empty template gives false, but this stub runs no structure
        // processors, leaves the pivot and random arguments unused, clips nothing to a box and
        // sends no neighbour updates.
        if (blocks.isEmpty() && entities.isEmpty()) return false;
        for (BlockInfo info : blocks) {
            BlockPos target = pos.m_121955_(m_74593_(info.pos, settings.mirror, settings.rotation, settings.pivot));
            BlockState state = info.state.m_60717_(settings.rotation);
            if (!settings.keepLiquids && state.getFluidState().m_76178_() && !level.m_6425_(target).m_76178_()) continue;
            level.m_7731_(target, state, flags);
            if (info.nbt != null) {
                BlockEntity blockEntity = level.m_7702_(target);
                if (blockEntity != null) {
                    blockEntity.m_142466_(info.nbt.m_6426_());
                    blockEntity.m_6596_();
                }
            }
        }
        if (!settings.ignoreEntities) {
            for (EntityInfo info : entities) {
                Vec3 at = transform(info.pos, settings.mirror, settings.rotation, settings.pivot);
                Entity entity = EntityType.m_20645_(info.nbt.m_6426_(), level, loaded -> loaded);
                if (entity == null) continue;
                // Turns the yaw a quarter per rotation step and ignores the mirror, where
                // Minecraft asks the entity itself to rotate and mirror.
                float yaw = entity.m_146908_() + 90.0F * settings.rotation.ordinal();
                entity.m_7678_(pos.m_123341_() + at.f_82479_, pos.m_123342_() + at.f_82480_, pos.m_123343_() + at.f_82481_, yaw,
                        entity.m_146909_());
                level.m_7967_(entity);
            }
        }
        return true;
    }

    public CompoundTag m_74618_(CompoundTag tag) { // save
        List<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> ids = new HashMap<>();
        ListTag blockList = new ListTag();
        for (BlockInfo info : blocks) {
            Integer id = ids.get(info.state);
            if (id == null) {
                id = palette.size();
                ids.put(info.state, id);
                palette.add(info.state);
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128365_("pos", intList(info.pos.m_123341_(), info.pos.m_123342_(), info.pos.m_123343_()));
            entry.m_128405_("state", id);
            if (info.nbt != null) entry.m_128365_("nbt", info.nbt.m_6426_());
            blockList.add(entry);
        }
        ListTag paletteList = new ListTag();
        for (BlockState state : palette) paletteList.add(NbtUtils.m_129202_(state));
        ListTag entityList = new ListTag();
        for (EntityInfo info : entities) {
            CompoundTag entry = new CompoundTag();
            ListTag position = new ListTag();
            position.add(DoubleTag.valueOf(info.pos.f_82479_));
            position.add(DoubleTag.valueOf(info.pos.f_82480_));
            position.add(DoubleTag.valueOf(info.pos.f_82481_));
            entry.m_128365_("pos", position);
            entry.m_128365_("blockPos", intList(info.blockPos.m_123341_(), info.blockPos.m_123342_(), info.blockPos.m_123343_()));
            entry.m_128365_("nbt", info.nbt.m_6426_());
            entityList.add(entry);
        }
        tag.m_128365_("size", intList(size.m_123341_(), size.m_123342_(), size.m_123343_()));
        tag.m_128365_("palette", paletteList);
        tag.m_128365_("blocks", blockList);
        tag.m_128365_("entities", entityList);
        // A fixed DataVersion is written here, where Minecraft writes the running game's data
        // version.
        tag.m_128405_("DataVersion", 3465);
        return tag;
    }

    public void m_246595_(Registry<Block> blockLookup, CompoundTag tag) { // load
        blocks.clear();
        entities.clear();
        ListTag sizeList = tag.m_128437_("size", 3);
        size = sizeList.size() >= 3 ? new Vec3i(sizeList.m_128763_(0), sizeList.m_128763_(1), sizeList.m_128763_(2)) : new Vec3i(0, 0, 0);
        // Reads only the single "palette" list; Minecraft also accepts a "palettes" list of
        // alternative palettes.
        ListTag paletteList = tag.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteList.size(); i++) palette.add(NbtUtils.m_247651_(blockLookup, paletteList.m_128728_(i)));
        ListTag blockList = tag.m_128437_("blocks", 10);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag entry = blockList.m_128728_(i);
            ListTag position = entry.m_128437_("pos", 3);
            int state = entry.m_128451_("state");
            // Entries with a short position or a state index outside the palette are dropped here,
            // where Minecraft falls back to air for an unknown index.
            if (position.size() < 3 || state < 0 || state >= palette.size()) continue;
            blocks.add(new BlockInfo(new BlockPos(position.m_128763_(0), position.m_128763_(1), position.m_128763_(2)), palette.get(state),
                    entry.m_128425_("nbt", 10) ? entry.m_128469_("nbt") : null));
        }
        ListTag entityList = tag.m_128437_("entities", 10);
        for (int i = 0; i < entityList.size(); i++) {
            CompoundTag entry = entityList.m_128728_(i);
            ListTag position = entry.m_128437_("pos", 6);
            ListTag blockPos = entry.m_128437_("blockPos", 3);
            if (position.size() < 3 || blockPos.size() < 3) continue;
            entities.add(new EntityInfo(
                    new Vec3(number(position, 0), number(position, 1), number(position, 2)),
                    new BlockPos(blockPos.m_128763_(0), blockPos.m_128763_(1), blockPos.m_128763_(2)), entry.m_128469_("nbt")));
        }
    }

    private static double number(ListTag list, int index) {
        return list.get(index) instanceof NumericTag numeric ? numeric.getAsDouble() : 0.0D;
    }

    private static ListTag intList(int x, int y, int z) {
        ListTag list = new ListTag();
        list.add(IntTag.valueOf(x));
        list.add(IntTag.valueOf(y));
        list.add(IntTag.valueOf(z));
        return list;
    }
}
