/*
 * Journals the original blocks and entities of quest maps played in a live world, so each map's
 * region can be rolled back later. One RuntimeState per map is held in STATES and mirrored to a
 * runtime.nbt file; when the in-memory journal grows large, batches of block entries are moved to
 * numbered files in a spill directory beside it. A map moves from reserve (state created and
 * written) to activate (entities inside the bounds snapshotted, boundary enforced) to record calls
 * (first original state per position kept). requestReset or recover then sets it resetting, and
 * tick restores the journal within a per-tick budget once the dimension has no players, fixes up
 * entities and deletes the files. commitEditing drops the journal without restoring, and every
 * public method is synchronized on the class, so STATES and all states are only touched under that
 * lock.
 */
package com.mivinor.huntingquest.questmap;

import com.mivinor.huntingquest.HuntingQuest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class QuestMapRuntime {
    /**
     * Upper bound on restore steps per resetting map per tick; for example, 10,000 in-memory
     * entries need at least 40 ticks (10,000 / 256, rounded up), more if the time budget runs out
     * first.
     */
    private static final int RESTORE_BLOCKS_PER_TICK = 256;
    /**
     * Wall-clock budget of 4 ms per map per tick for restore work, checked before each step
     * together with the step count.
     */
    private static final long RESTORE_BUDGET_NANOS = 4_000_000L;
    /**
     * A state that is not resetting is flushed on its own only after this many ticks and only if
     * dirty; calls such as reserve, activate and requestReset flush at once.
     */
    private static final int SAVE_INTERVAL_TICKS = 20;
    /**
     * When this many entries sit in memory, record spills one batch, leaving 4,096 in memory; if
     * the spill write fails, the entries stay and the spill is tried again on the next record.
     */
    private static final int SPILL_THRESHOLD = 8_192;
    private static final int SPILL_BATCH_SIZE = 4_096;

    /**
     * Keyed by manifest id, so a map has at most one runtime at a time; reserve refuses when an
     * entry or a runtime file already exists.
     */
    private static final Map<String, RuntimeState> STATES = new HashMap<>();

    private QuestMapRuntime() {}

    /**
     * Refuses disabled maps and maps that already have a runtime in memory or on disk, so a
     * journal left by a crash must first be handled by recover or requestReset.
     */
    public static synchronized boolean reserve(MinecraftServer server, String mapId, UUID sessionId) {
        Optional<QuestMapManifest> manifest = QuestMapStore.find(mapId);
        if (manifest.isEmpty() || server == null || sessionId == null) return false;
        QuestMapManifest map = manifest.get();
        if (!map.enabled || STATES.containsKey(map.id) || Files.exists(runtimeFile(server, map.id))) return false;
        // A null dimension id rejects the reservation before any state is created.
        ResourceLocation dimensionId = ResourceLocation.m_135820_(map.dimension);
        if (dimensionId == null) return false;
        RuntimeState state = new RuntimeState(map, ResourceKey.m_135785_(Registries.f_256858_, dimensionId),
                sessionId, runtimeDirectory(server, map.id).resolve("spill"));
        // flush writes only dirty states, so the new state is marked dirty to force the first
        // write.
        state.dirty = true;
        STATES.put(map.id, state);
        flush(server, state);
        // flush logs rather than throws on failure, so the file is checked here; the entry is
        // withdrawn when it was not written, keeping every in-memory reservation backed by a file.
        if (!Files.isRegularFile(runtimeFile(server, map.id))) {
            STATES.remove(map.id);
            return false;
        }
        return true;
    }

    /**
     * Needs a reserved (not yet active, not resetting) state of the same session in this level's
     * dimension, with the fallback point inside the bounds; the state may be loaded from disk if
     * it is not in memory.
     */
    public static synchronized boolean activate(ServerLevel level, String mapId, UUID sessionId, BlockPos fallback) {
        Optional<QuestMapManifest> manifest = QuestMapStore.find(mapId);
        if (manifest.isEmpty() || level == null || sessionId == null) return false;
        QuestMapManifest map = manifest.get();
        RuntimeState state = STATES.get(map.id);
        if (state == null) state = load(level.m_7654_(), map).orElse(null);
        if (state == null || state.active || state.resetting || !state.sessionId.equals(sessionId)
                || !state.dimension.equals(level.m_46472_()) || !state.contains(fallback)) return false;
        state.fallback = Vec3.m_82539_(fallback);
        // The box is clamped to the level's height, so each entity is tested again with the
        // half-open contains check before it joins the baseline.
        AABB bounds = entityScanArea(level, state);
        for (Entity entity : level.m_6249_(null, bounds, entity -> true)) {
            if (entity != null && state.contains(entity.m_20182_())) {
                state.baselineEntities.add(entity.m_20148_());
                // Players join the baseline UUIDs but get no snapshot; a snapshot is kept only
                // when the entity's save call returns true, and only such entities are respawned
                // by restoreBaselineEntities.
                if (!(entity instanceof Player) && !entity.m_20159_()) {
                    CompoundTag snapshot = new CompoundTag();
                    if (entity.m_20223_(snapshot)) state.baselineEntitySnapshots.put(entity.m_20148_(), snapshot);
                }
            }
        }
        state.active = true;
        state.dirty = true;
        // Put again because the state may have come from load rather than from STATES.
        STATES.put(map.id, state);
        flush(level.m_7654_(), state);
        return true;
    }

    /**
     * Reads the block and its block entity tag as they are now, so callers must call this before
     * the block changes.
     */
    public static synchronized void record(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level == null || pos == null ? null : level.m_7702_(pos);
        record(level, pos, level == null || pos == null ? null : level.m_8055_(pos),
                blockEntity == null ? null : blockEntity.m_187480_());
    }

    public static synchronized void record(ServerLevel level, BlockPos pos, BlockState originalState,
            CompoundTag originalBlockEntity) {
        RuntimeState state = runtime(level, pos);
        // Resetting states ignore records, so the block changes made by restore itself are never
        // journaled.
        if (state == null || state.resetting || pos == null || originalState == null || !state.contains(pos)) return;
        long key = pos.m_121878_();
        // recordedPositions keeps every key ever journaled, including spilled ones, so only the
        // first original state of a position survives even after its entry has left memory.
        if (!state.recordedPositions.add(key)) return;
        state.blocks.put(key, new SavedBlock(originalState,
                originalBlockEntity == null ? null : originalBlockEntity.m_6426_()));
        state.dirty = true;
        // Spilling here keeps memory bounded: each time the map reaches 8,192 entries, half of
        // them go to disk.
        if (state.blocks.size() >= SPILL_THRESHOLD) spill(state);
    }

    /**
     * Restores one position to its journaled state and reports whether a snapshot existed; the
     * entry stays in the journal, so a later reset writes it again.
     */
    public static synchronized boolean restoreRecordedBlock(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        long key = pos.m_121878_();
        RuntimeState state = runtime(level, pos);
        // A snapshot spilled to disk is read back into memory, file by file, until it is found.
        while (state != null && !state.blocks.containsKey(key) && loadNextSpill(level, state)) {
            state.spillRestoreQueue.forEach(block -> state.blocks.put(block.packedPos, block.saved));
            state.spillRestoreQueue.clear();
            state.dirty = true;
            // The merged entries are flushed into runtime.nbt before finishCurrentSpill deletes
            // their spill file, so a crash between the two steps cannot lose them; the queue was
            // cleared above, which finishCurrentSpill requires before deleting.
            flush(level.m_7654_(), state);
            finishCurrentSpill(state);
        }
        SavedBlock saved = state == null ? null : state.blocks.get(key);
        if (saved == null) {
            // Positions without a snapshot were never changed under this journal, so they are
            // left as they are.
            return false;
        }
        restore(level, key, saved);
        return true;
    }

    /**
     * A null sessionId skips the session check. With no journal, or only a reservation, the
     * installed world is reset by the importer and any journal is deleted; an active map is only
     * marked resetting here, and tick does the rollback, so true means the reset has started.
     */
    public static synchronized boolean requestReset(MinecraftServer server, String mapId, UUID sessionId) {
        Optional<QuestMapManifest> manifest = QuestMapStore.find(mapId);
        if (manifest.isEmpty()) return false;
        QuestMapManifest map = manifest.get();
        RuntimeState state = STATES.get(map.id);
        if (state == null) state = load(server, map).orElse(null);
        if (state != null && sessionId != null && !state.sessionId.equals(sessionId)) return false;
        if (state == null) return QuestMapImporter.resetInstalledWorld(server, map);
        if (!state.active) {
            deleteRuntime(server, map.id);
            STATES.remove(map.id);
            return QuestMapImporter.resetInstalledWorld(server, map);
        }
        state.resetting = true;
        state.dirty = true;
        STATES.put(map.id, state);
        flush(server, state);
        return true;
    }

    /**
     * Deletes the journal without restoring anything, so every change made during the session
     * stays in the world.
     */
    public static synchronized boolean commitEditing(MinecraftServer server, String mapId, UUID sessionId) {
        QuestMapManifest map = QuestMapStore.find(mapId).orElse(null);
        if (map == null || server == null || sessionId == null) return false;
        RuntimeState state = STATES.get(map.id);
        if (state == null) state = load(server, map).orElse(null);
        if (state == null || !state.sessionId.equals(sessionId)) return false;
        deleteRuntime(server, map.id);
        STATES.remove(map.id);
        return true;
    }

    /**
     * Rebuilds STATES from disk: reservations that never became active are discarded, and every
     * active journal is forced into resetting so tick rolls it back.
     */
    public static synchronized void recover(MinecraftServer server) {
        STATES.clear();
        for (QuestMapManifest map : QuestMapStore.maps()) {
            Optional<RuntimeState> loaded = load(server, map);
            if (loaded.isEmpty()) continue;
            RuntimeState state = loaded.get();
            if (!state.active) {
                deleteRuntime(server, map.id);
                continue;
            }
            state.resetting = true;
            state.dirty = true;
            STATES.put(map.id, state);
            flush(server, state);
        }
    }

    public static synchronized void tick(MinecraftServer server) {
        Iterator<RuntimeState> states = STATES.values().iterator();
        while (states.hasNext()) {
            RuntimeState state = states.next();
            ServerLevel level = server.m_129880_(state.dimension);
            if (level == null) continue;
            // States that are not resetting only keep players inside active maps and save
            // periodically; ticksSinceSave keeps counting while the state is clean.
            if (!state.resetting) {
                if (state.active) enforceBoundary(level, state);
                state.ticksSinceSave++;
                if (state.ticksSinceSave >= SAVE_INTERVAL_TICKS && state.dirty) flush(server, state);
                continue;
            }
            // Restoring waits until the dimension has no players at all, so nobody is moved or
            // hurt by blocks changing around them.
            if (!level.m_6907_().isEmpty()) continue;

            long deadline = System.nanoTime() + RESTORE_BUDGET_NANOS;
            int attempts = RESTORE_BLOCKS_PER_TICK;
            while (attempts-- > 0 && System.nanoTime() < deadline) {
                // Built once from the in-memory keys when restoring begins; entries from spill
                // files are restored from spillRestoreQueue instead.
                if (state.restoreQueue == null) state.restoreQueue = new ArrayDeque<>(state.blocks.keySet());
                if (!state.restoreQueue.isEmpty()) {
                    long packed = state.restoreQueue.removeFirst();
                    restore(level, packed, state.blocks.get(packed));
                    continue;
                }
                // Once memory is drained, spill files are processed one at a time: the finished
                // file is deleted before the next is read, and a false result means no files
                // remain.
                if (state.spillRestoreQueue == null || state.spillRestoreQueue.isEmpty()) {
                    finishCurrentSpill(state);
                    if (!loadNextSpill(level, state)) break;
                }
                // A loaded file can be empty or unreadable while more files remain, so the loop
                // moves on; each such pass still uses one attempt.
                if (state.spillRestoreQueue == null || state.spillRestoreQueue.isEmpty()) continue;
                RestorableBlock next = state.spillRestoreQueue.removeFirst();
                restore(level, next.packedPos, next.saved);
            }

            // Finished only when both queues are empty and no spill files are left; otherwise the
            // work continues next tick.
            if ((state.restoreQueue != null && !state.restoreQueue.isEmpty())
                    || (state.spillRestoreQueue != null && !state.spillRestoreQueue.isEmpty())
                    || !state.spillFiles.isEmpty()) continue;
            finishCurrentSpill(state);

            // Block restoring comes first, then created entities are removed and baseline ones
            // respawned, and the journal is deleted last so a crash before then restarts the reset
            // from disk.
            removeCreatedEntities(level, state);
            restoreBaselineEntities(level, state);
            deleteRuntime(server, state.mapId);
            // Removal goes through the iterator, which keeps the loop over STATES valid.
            states.remove();
        }
    }

    /**
     * Clean states are skipped inside flush, so this writes only what changed since the last save.
     */
    public static synchronized void flushAll(MinecraftServer server) {
        for (RuntimeState state : STATES.values()) flush(server, state);
    }

    /**
     * Looks only at the first state registered for the level's dimension; reserved and active
     * states count as recording, resetting ones do not.
     */
    public static synchronized boolean isRecording(ServerLevel level) {
        RuntimeState state = runtime(level, null);
        return state != null && !state.resetting;
    }

    public static synchronized QuestMapState status(MinecraftServer server, String mapId) {
        Optional<QuestMapManifest> manifest = QuestMapStore.find(mapId);
        if (manifest.isEmpty() || !manifest.get().enabled) return QuestMapState.DISABLED;
        RuntimeState state = STATES.get(manifest.get().id);
        // A journal on disk is loaded to report its state but is not added to STATES.
        if (state == null && server != null) state = load(server, manifest.get()).orElse(null);
        if (state == null) return QuestMapState.AVAILABLE;
        if (state.resetting) return QuestMapState.RESETTING;
        return state.active ? QuestMapState.ACTIVE : QuestMapState.RESERVED;
    }

    private static RuntimeState runtime(ServerLevel level, BlockPos pos) {
        if (level == null) return null;
        for (RuntimeState state : STATES.values()) {
            // Maps may share a dimension, so a position reaches the state whose bounds hold it; a
            // null position takes the first state of the dimension.
            if (state.dimension.equals(level.m_46472_()) && (pos == null || state.contains(pos))) return state;
        }
        return null;
    }

    /**
     * A null entry, such as a key with no in-memory snapshot, is skipped; the block entity tag is
     * applied to whatever block entity exists after the block is set.
     */
    private static void restore(ServerLevel level, long packed, SavedBlock saved) {
        if (saved == null) return;
        BlockPos pos = BlockPos.m_122022_(packed);
        level.m_7731_(pos, saved.state, 3);
        if (saved.blockEntityTag != null) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity != null) {
                blockEntity.m_142466_(saved.blockEntityTag.m_6426_());
                blockEntity.m_6596_();
            }
        }
    }

    /**
     * The entities are gathered into a separate list before any is removed. Players and every
     * baseline UUID are spared, including entities that restoreBaselineEntities will replace next.
     */
    private static void removeCreatedEntities(ServerLevel level, RuntimeState state) {
        AABB bounds = entityScanArea(level, state);
        List<Entity> entities = new ArrayList<>(level.m_6249_(null, bounds, entity -> true));
        for (Entity entity : entities) {
            if (!(entity instanceof Player) && state.contains(entity.m_20182_()) && !state.baselineEntities.contains(entity.m_20148_())) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Any live entity with the baseline UUID is removed and a new one is built from the activation
     * snapshot, so moved, changed or killed baseline entities all come back as they were; a
     * failure is logged and the other entities are still handled.
     */
    private static void restoreBaselineEntities(ServerLevel level, RuntimeState state) {
        for (Map.Entry<UUID, CompoundTag> entry : state.baselineEntitySnapshots.entrySet()) {
            Entity current = level.m_8791_(entry.getKey());
            if (current != null) current.m_146870_();
            try {
                Entity restored = EntityType.m_20645_(entry.getValue().m_6426_(), level, entity -> entity);
                if (restored != null) level.m_47205_(restored);
            } catch (RuntimeException exception) {
                HuntingQuest.LOGGER.warn("Unable to restore baseline entity {} for quest map {}", entry.getKey(),
                        state.mapId, exception);
            }
        }
    }

    /**
     * Each tick, a player's position is remembered while it is inside the map, and a known player
     * found outside is sent back to the last inside position with its motion cleared.
     */
    private static void enforceBoundary(ServerLevel level, RuntimeState state) {
        for (ServerPlayer player : level.m_6907_()) {
            // lastSafePositions is never written by flush, so after a reload a player is held in
            // only once seen inside the map again.
            if (state.contains(player.m_20182_())) {
                state.lastSafePositions.put(player.m_20148_(), player.m_20182_());
            } else if (state.lastSafePositions.containsKey(player.m_20148_())) {
                // Only players seen inside the map are kept in it; any other player in the
                // dimension may belong to another map there, or to none.
                Vec3 safe = state.lastSafePositions.getOrDefault(player.m_20148_(), state.fallback);
                player.m_8999_(level, safe.f_82479_, safe.f_82480_, safe.f_82481_, player.m_146908_(),
                        player.m_146909_());
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0.0f;
            }
        }
    }

    /**
     * Takes the first batch of entries in HashMap iteration order, so a spill file holds an
     * arbitrary set of positions rather than a region.
     */
    private static void spill(RuntimeState state) {
        int size = Math.min(SPILL_BATCH_SIZE, state.blocks.size());
        if (size <= 0) return;
        CompoundTag root = new CompoundTag();
        ListTag blocks = new ListTag();
        List<Long> spilled = new ArrayList<>(size);
        for (Map.Entry<Long, SavedBlock> entry : state.blocks.entrySet()) {
            blocks.add(encode(entry.getKey(), entry.getValue()));
            spilled.add(entry.getKey());
            if (spilled.size() >= size) break;
        }
        root.m_128365_("blocks", blocks);
        // The batch number is zero-padded to eight digits so that file-name order equals batch
        // order when loadSpillIndex sorts; for example, batch 12 becomes 00000012.nbt.
        Path file = state.spillDirectory.resolve(String.format("%08d.nbt", state.nextBatch++));
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(state.spillDirectory);
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                NbtIo.m_128941_(root, output);
            }
            try {
                // The file is written under a .tmp name and then moved into place, so
                // loadSpillIndex, which lists only names ending in .nbt, never sees a half-written
                // batch.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
            state.spillFiles.add(file);
            // Entries leave memory only after their file exists; until the next flush they sit in
            // both runtime.nbt and the spill file, and both hold the same saved state.
            for (Long key : spilled) state.blocks.remove(key);
            state.dirty = true;
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to spill quest map journal {}", state.mapId, exception);
        }
    }

    /**
     * Takes the oldest remaining spill file off the list and puts its entries into
     * spillRestoreQueue. On a read error the file is still dropped from the list, the queue stays
     * empty and currentSpillFile is not set for it. Returns true while there is work now or more
     * files remain, so callers step past empty files.
     */
    private static boolean loadNextSpill(ServerLevel level, RuntimeState state) {
        if (state.spillFiles.isEmpty()) return false;
        Path file = state.spillFiles.remove(0);
        ArrayDeque<RestorableBlock> queue = new ArrayDeque<>();
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            CompoundTag root = NbtIo.m_128928_(input);
            ListTag blocks = root == null ? new ListTag() : root.m_128437_("blocks", 10);
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag entry = blocks.m_128728_(i);
                queue.addLast(new RestorableBlock(entry.m_128454_("pos"), decode(level, entry)));
            }
            state.currentSpillFile = file;
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to restore quest map spill {}", file, exception);
        }
        state.spillRestoreQueue = queue;
        return !queue.isEmpty() || !state.spillFiles.isEmpty();
    }

    /**
     * Deletes the current spill file only after its queue is drained, so a crash part-way through
     * a batch leaves the file for loadSpillIndex to find again.
     */
    private static void finishCurrentSpill(RuntimeState state) {
        if (state.currentSpillFile == null || (state.spillRestoreQueue != null && !state.spillRestoreQueue.isEmpty())) return;
        try {
            Files.deleteIfExists(state.currentSpillFile);
        } catch (Exception exception) {
            HuntingQuest.LOGGER.warn("Unable to delete restored quest map spill {}", state.currentSpillFile, exception);
        }
        state.currentSpillFile = null;
    }

    /**
     * Entries carry the packed position under pos, the block state under state, and block_entity
     * only when the block had one, which decode tests before reading.
     */
    private static CompoundTag encode(long packed, SavedBlock saved) {
        CompoundTag entry = new CompoundTag();
        entry.m_128356_("pos", packed);
        entry.m_128365_("state", NbtUtils.m_129202_(saved.state));
        if (saved.blockEntityTag != null) entry.m_128365_("block_entity", saved.blockEntityTag.m_6426_());
        return entry;
    }

    private static SavedBlock decode(ServerLevel level, CompoundTag entry) {
        // The block state is read against the level's block registry, which is why decoding needs
        // a ServerLevel and load fails when the dimension is not loaded.
        BlockState state = NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), entry.m_128469_("state"));
        CompoundTag blockEntity = entry.m_128425_("block_entity", 10)
                ? entry.m_128469_("block_entity").m_6426_() : null;
        return new SavedBlock(state, blockEntity);
    }

    /**
     * Writes the whole state except spilled entries, which live in their own files, and except the
     * restore queues, safe positions and batch counter.
     */
    private static void flush(MinecraftServer server, RuntimeState state) {
        if (server == null || state == null || !state.dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128359_("map", state.mapId);
        root.m_128359_("dimension", state.dimension.m_135782_().toString());
        root.m_128362_("session", state.sessionId);
        root.m_128379_("active", state.active);
        root.m_128379_("resetting", state.resetting);
        root.m_128405_("min_x", state.minX);
        root.m_128405_("min_y", state.minY);
        root.m_128405_("min_z", state.minZ);
        root.m_128405_("max_x", state.maxX);
        root.m_128405_("max_y", state.maxY);
        root.m_128405_("max_z", state.maxZ);
        root.m_128347_("fallback_x", state.fallback.f_82479_);
        root.m_128347_("fallback_y", state.fallback.f_82480_);
        root.m_128347_("fallback_z", state.fallback.f_82481_);
        ListTag blocks = new ListTag();
        state.blocks.forEach((packed, saved) -> blocks.add(encode(packed, saved)));
        root.m_128365_("blocks", blocks);
        ListTag entities = new ListTag();
        state.baselineEntities.forEach(uuid -> entities.add(StringTag.m_129297_(uuid.toString())));
        root.m_128365_("baseline_entities", entities);
        ListTag baselineSnapshots = new ListTag();
        state.baselineEntitySnapshots.values().forEach(snapshot -> baselineSnapshots.add(snapshot.m_6426_()));
        root.m_128365_("baseline_entity_snapshots", baselineSnapshots);
        Path file = runtimeFile(server, state.mapId);
        // The temporary file has a fixed name in the map's directory and is moved over
        // runtime.nbt, so a failed write leaves the previous file as it was.
        Path temporary = file.resolveSibling("runtime.nbt.tmp");
        try {
            Files.createDirectories(file.getParent());
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                NbtIo.m_128941_(root, output);
            }
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // dirty is cleared only after a successful move, so a failed write is tried again at
            // the next flush.
            state.dirty = false;
            state.ticksSinceSave = 0;
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to persist quest map runtime {}", state.mapId, exception);
        }
    }

    /**
     * Returns empty when there is no file, the dimension or session is missing, the dimension's
     * level is not loaded, or reading throws.
     */
    private static Optional<RuntimeState> load(MinecraftServer server, QuestMapManifest map) {
        Path file = runtimeFile(server, map.id);
        if (!Files.isRegularFile(file)) return Optional.empty();
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            CompoundTag root = NbtIo.m_128928_(input);
            ResourceLocation dimensionId = ResourceLocation.m_135820_(root.m_128461_("dimension"));
            if (dimensionId == null || !root.m_128403_("session")) return Optional.empty();
            RuntimeState state = new RuntimeState(map, ResourceKey.m_135785_(Registries.f_256858_, dimensionId),
                    root.m_128342_("session"), runtimeDirectory(server, map.id).resolve("spill"));
            // Bounds and fallback saved in the file take precedence over the manifest; when
            // missing, the manifest values set by the constructor remain.
            if (root.m_128425_("min_x", 3)) {
                state.minX = root.m_128451_("min_x");
                state.minY = root.m_128451_("min_y");
                state.minZ = root.m_128451_("min_z");
                state.maxX = root.m_128451_("max_x");
                state.maxY = root.m_128451_("max_y");
                state.maxZ = root.m_128451_("max_z");
            }
            if (root.m_128425_("fallback_x", 6)) {
                state.fallback = new Vec3(root.m_128459_("fallback_x"), root.m_128459_("fallback_y"),
                        root.m_128459_("fallback_z"));
            }
            state.resetting = root.m_128471_("resetting");
            state.active = root.m_128471_("active");
            ListTag blocks = root.m_128437_("blocks", 10);
            ServerLevel level = server.m_129880_(state.dimension);
            if (level == null) return Optional.empty();
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag entry = blocks.m_128728_(i);
                long packed = entry.m_128454_("pos");
                state.blocks.put(packed, decode(level, entry));
                state.recordedPositions.add(packed);
            }
            // Must run after the in-memory entries are loaded, so recordedPositions covers both
            // runtime.nbt and the spill files before recording resumes.
            loadSpillIndex(state);
            ListTag entities = root.m_128437_("baseline_entities", 8);
            for (int i = 0; i < entities.size(); i++) {
                try {
                    state.baselineEntities.add(UUID.fromString(entities.m_128778_(i)));
                } catch (IllegalArgumentException ignored) {
                    // Malformed UUID entries are skipped.
                }
            }
            ListTag snapshots = root.m_128437_("baseline_entity_snapshots", 10);
            for (int i = 0; i < snapshots.size(); i++) {
                CompoundTag snapshot = snapshots.m_128728_(i).m_6426_();
                // Each snapshot is keyed by its own UUID and that UUID is added to the baseline
                // set as well, so a snapshot without one is dropped.
                if (snapshot.m_128403_("UUID")) {
                    UUID uuid = snapshot.m_128342_("UUID");
                    state.baselineEntities.add(uuid);
                    state.baselineEntitySnapshots.put(uuid, snapshot);
                }
            }
            return Optional.of(state);
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to load quest map runtime {}", map.id, exception);
            return Optional.empty();
        }
    }

    private static Path runtimeFile(MinecraftServer server, String mapId) {
        return runtimeDirectory(server, mapId).resolve("runtime.nbt");
    }

    /**
     * Everything for one map sits in a single directory under the world's data folder, so
     * deleteRuntime removes runtime.nbt and all spill files together.
     */
    private static Path runtimeDirectory(MinecraftServer server, String mapId) {
        return server.m_129843_(LevelResource.f_78182_).resolve("data").resolve("hunting_quest")
                .resolve("runtime_maps").resolve(mapId);
    }

    private static void deleteRuntime(MinecraftServer server, String mapId) {
        try {
            Path runtime = runtimeDirectory(server, mapId);
            if (!Files.exists(runtime)) return;
            try (Stream<Path> files = Files.walk(runtime)) {
                // Paths are deleted in reverse order so files and subdirectories go before the
                // directories that hold them; errors are logged, not thrown.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(file);
            }
        } catch (Exception exception) {
            HuntingQuest.LOGGER.warn("Unable to delete runtime for quest map {}", mapId, exception);
        }
    }

    /**
     * Y is clamped to the level's height range, with the values swapped when the map lies fully
     * outside it so the box stays valid. The maximum sides extend by one so blocks at maxX, maxY
     * and maxZ are covered, matching contains(Vec3).
     */
    private static AABB entityScanArea(ServerLevel level, RuntimeState state) {
        int lower = Math.max(level.m_141937_(), state.minY);
        int upper = Math.min(level.m_151558_() - 1, state.maxY);
        if (upper < lower) {
            int old = lower;
            lower = upper;
            upper = old;
        }
        return new AABB(state.minX, lower, state.minZ, state.maxX + 1.0, upper + 1.0, state.maxZ + 1.0);
    }

    /**
     * Rebuilds the spill list after a reload, sorted by name and so by batch order, and reads
     * every file to mark its positions as recorded. nextBatch becomes the file count; for example,
     * files 00000000 to 00000002 make the next batch 00000003.
     */
    private static void loadSpillIndex(RuntimeState state) {
        if (!Files.isDirectory(state.spillDirectory)) return;
        try (Stream<Path> files = Files.list(state.spillDirectory)) {
            List<Path> known = files
                    .filter(path -> path.getFileName().toString().endsWith(".nbt"))
                    .sorted().toList();
            state.spillFiles.addAll(known);
            state.nextBatch = known.size();
            for (Path file : known) {
                try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                    CompoundTag root = NbtIo.m_128928_(input);
                    ListTag blocks = root == null ? new ListTag() : root.m_128437_("blocks", 10);
                    for (int i = 0; i < blocks.size(); i++) state.recordedPositions.add(blocks.m_128728_(i).m_128454_("pos"));
                }
            }
        } catch (Exception exception) {
            HuntingQuest.LOGGER.error("Unable to index quest map spill journal {}", state.mapId, exception);
        }
    }

    /**
     * Journal and progress of one map. blocks holds in-memory original states by packed position,
     * spillFiles lists batches still on disk, and restoreQueue stays null until resetting begins;
     * currentSpillFile is the batch whose entries spillRestoreQueue is restoring.
     */
    private static final class RuntimeState {
        private final String mapId;
        private final ResourceKey<Level> dimension;
        private final UUID sessionId;
        private final Map<Long, SavedBlock> blocks = new HashMap<>();
        private final Set<Long> recordedPositions = new HashSet<>();
        private final Set<UUID> baselineEntities = new HashSet<>();
        private final Map<UUID, CompoundTag> baselineEntitySnapshots = new HashMap<>();
        private final Map<UUID, Vec3> lastSafePositions = new HashMap<>();
        private final Path spillDirectory;
        private final List<Path> spillFiles = new ArrayList<>();
        private ArrayDeque<Long> restoreQueue;
        private ArrayDeque<RestorableBlock> spillRestoreQueue;
        private Path currentSpillFile;
        private int minX;
        private int minY;
        private int minZ;
        private int maxX;
        private int maxY;
        private int maxZ;
        private Vec3 fallback;
        private boolean resetting;
        private boolean active;
        private boolean dirty;
        private int ticksSinceSave;
        private int nextBatch;

        /**
         * Bounds come from the manifest. Without a player spawn, the fallback is the bounds'
         * horizontal centre, two blocks above minY but never below y = 2; for example, x 0 to 10,
         * y 60 to 80 and z -4 to 4 give (5, 62, 0).
         */
        private RuntimeState(QuestMapManifest map, ResourceKey<Level> dimension, UUID sessionId, Path spillDirectory) {
            this.mapId = map.id;
            this.dimension = dimension;
            this.sessionId = sessionId;
            this.spillDirectory = spillDirectory;
            this.minX = map.minX;
            this.minY = map.minY;
            this.minZ = map.minZ;
            this.maxX = map.maxX;
            this.maxY = map.maxY;
            this.maxZ = map.maxZ;
            QuestMapPoint spawn = map.playerSpawn;
            this.fallback = spawn == null
                    ? new Vec3((minX + maxX) * 0.5, Math.max(minY + 2.0, 2.0), (minZ + maxZ) * 0.5)
                    : new Vec3(spawn.x, spawn.y, spawn.z);
        }

        /**
         * Block positions are tested inclusively on all six bounds.
         */
        private boolean contains(BlockPos pos) {
            return pos != null && pos.m_123341_() >= minX && pos.m_123341_() <= maxX
                    && pos.m_123342_() >= minY && pos.m_123342_() <= maxY
                    && pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ;
        }

        /**
         * Entity positions use half-open bounds, so with maxX = 10 an x of 10.99 is inside and
         * 11.0 is outside, matching the whole block at maxX.
         */
        private boolean contains(Vec3 pos) {
            return pos != null && pos.f_82479_ >= minX && pos.f_82479_ < maxX + 1.0
                    && pos.f_82480_ >= minY && pos.f_82480_ < maxY + 1.0
                    && pos.f_82481_ >= minZ && pos.f_82481_ < maxZ + 1.0;
        }
    }

    /**
     * A block's original state plus its block entity tag, which is null when the block had none.
     */
    private record SavedBlock(BlockState state, CompoundTag blockEntityTag) {}

    /**
     * Pairs a spilled entry with its packed position, since spilled entries are restored from a
     * queue rather than looked up in the blocks map.
     */
    private record RestorableBlock(long packedPos, SavedBlock saved) {}
}
