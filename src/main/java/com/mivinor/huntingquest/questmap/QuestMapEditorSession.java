/*
 * Runs a per-player quest map editing session on the server, from reservation and terrain
 * preparation through draft authoring to saving or cancelling. begin records the player's origin,
 * game mode, inventory and a JSON draft of the manifest under one persistent-data tag, reserves
 * the map runtime, and either finishes at once or queues a PendingPreparation that tick advances
 * by building built-in terrain in slices. While editing, the authoring methods read the draft,
 * change it, write it back through updateDraft and keep placed blocks and preview entities in step
 * with it. finish saves the draft and restores the player, while the cancel paths discard it and
 * ask the runtime to reset.
 */
package com.mivinor.huntingquest.questmap;

import com.mivinor.huntingquest.HuntingQuest;
import com.mivinor.huntingquest.network.QuestLoadingStage;
import com.mivinor.huntingquest.network.QuestProgressPacket;
import com.mivinor.huntingquest.quest.QuestManager;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public final class QuestMapEditorSession {
    /**
     * Key of the compound in the player's persistent data that holds the whole session; its
     * presence is what isEditing treats as an active edit.
     */
    private static final String TAG = "HuntingQuestMapEditor";
    /**
     * Block budget passed to QuestBuiltInTerrain.buildSome for each pending preparation on each
     * tick call.
     */
    private static final int TERRAIN_BLOCKS_PER_TICK = 4096;
    /**
     * Pending preparations keyed by player UUID, so a player has at most one; entries leave
     * through tick, completePreparation, failPreparation or cancel.
     */
    private static final Map<UUID, PendingPreparation> PREPARATIONS = new HashMap<>();

    private QuestMapEditorSession() {
    }

    /**
     * Checks run in a fixed order and each failure returns false before anything changes. The
     * runtime is reserved only after the manifest and dimension resolve, and the player's state is
     * written only after the reservation succeeds.
     */
    public static boolean begin(ServerPlayer player, String mapId) {
        if (player == null || player.f_8924_ == null) {
            return false;
        }
        if (isEditing(player)) {
            HuntingQuest.LOGGER.warn("Cannot edit quest map {}: player {} is already editing {}", mapId,
                player.m_36316_().getName(), mapId(player));
            return false;
        }
        if (QuestManager.isPlayerInQuestWorkflow(player)) {
            HuntingQuest.LOGGER.warn("Cannot edit quest map {}: player {} is in a quest workflow", mapId,
                player.m_36316_().getName());
            return false;
        }
        QuestMapState state = QuestMapRuntime.status(player.f_8924_, mapId);
        if (state != QuestMapState.AVAILABLE) {
            HuntingQuest.LOGGER.warn("Cannot edit quest map {}: runtime state is {}", mapId, state);
            return false;
        }
        // A manifest whose dimension string does not parse as a resource location is rejected
        // together with a missing manifest.
        QuestMapManifest map = QuestMapStore.find(mapId).orElse(null);
        ResourceLocation mapDimensionId = map == null ? null : ResourceLocation.m_135820_(map.dimension);
        if (map == null || mapDimensionId == null) {
            HuntingQuest.LOGGER.warn("Cannot edit quest map {}: manifest or dimension is invalid", mapId);
            return false;
        }
        ResourceKey<Level> mapDimension = ResourceKey.m_135785_(Registries.f_256858_, mapDimensionId);
        ServerLevel level = player.f_8924_.m_129880_(mapDimension);
        if (level == null) {
            HuntingQuest.LOGGER.warn("Cannot edit quest map {}: dimension {} is not loaded", mapId, mapDimensionId);
            return false;
        }
        // A fresh session id ties the runtime reservation, the persistent tag and the
        // PendingPreparation together, so matches can tell a stale preparation from the current
        // one.
        UUID sessionId = UUID.randomUUID();
        if (!QuestMapRuntime.reserve(player.f_8924_, map.id, sessionId)) {
            HuntingQuest.LOGGER.warn("Cannot edit quest map {}: failed to reserve its runtime", mapId);
            return false;
        }
        CompoundTag data = new CompoundTag();
        data.m_128359_("map", map.id);
        data.m_128362_("session", sessionId);
        // Origin dimension, position, rotation, game mode, hotbar slot and inventory are stored
        // before the mode switch and the tool install, so cancel, finish and failPreparation can
        // put them back.
        data.m_128359_("dimension", player.m_284548_().m_46472_().m_135782_().toString());
        data.m_128347_("x", player.m_20185_());
        data.m_128347_("y", player.m_20186_());
        data.m_128347_("z", player.m_20189_());
        data.m_128350_("yaw", player.m_146908_());
        data.m_128350_("pitch", player.m_146909_());
        data.m_128359_("game_mode", player.f_8941_.m_9290_().m_46405_());
        data.m_128405_("selected_slot", player.m_150109_().f_35977_);
        data.m_128365_("inventory", player.m_150109_().m_36026_(new ListTag()));
        // The draft is a one-element JSON list of the manifest; draftMap reads back the first
        // element.
        data.m_128359_("draft", QuestMapJson.write(List.of(map)));
        // Stays true until completePreparation clears it; finish refuses and matches requires it
        // while it is set.
        data.m_128379_("preparing", true);
        player.getPersistentData().m_128365_(TAG, data);
        player.m_143403_(GameType.CREATIVE);
        QuestMapEditorTools.install(player);
        PendingPreparation preparation = new PendingPreparation(player.m_20148_(), map.id, sessionId);
        PREPARATIONS.put(player.m_20148_(), preparation);
        // Sends an initial zero progress update before any terrain work.
        sendProgress(player, 0.0F, 0, 1);
        HuntingQuest.LOGGER.info("Started preparing quest map {} for editor {}", map.id,
            player.m_36316_().getName());
        // Maps that are not built-in, or built-in maps whose terrain is already ready, complete in
        // this call; otherwise tick builds the terrain over later ticks.
        if (!map.builtIn || QuestBuiltInTerrain.isReady(level, map)) {
            completePreparation(player, preparation, map, level);
        }
        return true;
    }

    /**
     * Advances every pending preparation once per call, removing entries through the iterator so
     * the map can be changed while it is walked.
     */
    public static void tick(MinecraftServer server) {
        Iterator<PendingPreparation> iterator = PREPARATIONS.values().iterator();
        while (iterator.hasNext()) {
            PendingPreparation preparation = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(preparation.playerId);
            // A player who is offline, or whose tag no longer matches this preparation's session
            // and map, has the entry dropped and its runtime reset without touching the player.
            if (player == null || !matches(player, preparation)) {
                iterator.remove();
                QuestMapRuntime.requestReset(server, preparation.mapId, preparation.sessionId);
                continue;
            }
            QuestMapManifest map = QuestMapStore.find(preparation.mapId).orElse(null);
            ResourceLocation dimension = map == null ? null : ResourceLocation.m_135820_(map.dimension);
            ServerLevel level = dimension == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
            // A manifest that disappeared, lost its dimension or was disabled during preparation
            // fails it, which also restores the player.
            if (map == null || level == null || !map.enabled) {
                iterator.remove();
                failPreparation(player, preparation, "manifest or dimension became unavailable");
                continue;
            }
            if (map.builtIn && !QuestBuiltInTerrain.isReady(level, map)) {
                QuestBuiltInTerrain.BuildProgress progress = QuestBuiltInTerrain.buildSome(level, map,
                    TERRAIN_BLOCKS_PER_TICK);
                // Progress runs from 0.05 to 0.95 over the build. Example: current 2048 of total
                // 8192 gives 0.05 + 0.9 × 0.25 = 0.275. Math.max keeps a zero total from dividing
                // by zero.
                float value = 0.05F + 0.9F * progress.current() / Math.max(1.0F, progress.total());
                sendProgress(player, value, progress.current(), progress.total());
                // Buckets are tenths of the build, so the log line appears about once per 10%.
                // Example: 2048 of 8192 gives bucket 2, logged only if bucket 2 has not been
                // logged yet.
                int bucket = progress.current() * 10 / Math.max(1, progress.total());
                if (bucket > preparation.loggedProgressBucket) {
                    preparation.loggedProgressBucket = bucket;
                    HuntingQuest.LOGGER.info("Preparing built-in quest map {} for editor: {}/{} blocks", map.id,
                        progress.current(), progress.total());
                }
                // An incomplete build keeps the entry for the next tick; a complete one falls
                // through to completion in this same call.
                if (!progress.complete()) {
                    continue;
                }
            }
            iterator.remove();
            completePreparation(player, preparation, map, level);
        }
    }

    /**
     * Returns false and leaves the player in the editor when no session exists, preparation is
     * still running, the origin dimension is missing or saving fails. The player is restored only
     * after a successful save.
     */
    public static boolean finish(ServerPlayer player) {
        if (!isEditing(player) || player.f_8924_ == null) {
            return false;
        }
        // A copy is taken because the tag is removed before the stored values are used to restore
        // the player.
        CompoundTag data = player.getPersistentData().m_128469_(TAG).m_6426_();
        if (data.m_128471_("preparing")) {
            return false;
        }
        ServerLevel returnLevel = returnLevel(player, data);
        if (returnLevel == null) {
            HuntingQuest.LOGGER.warn("Cannot finish editing quest map {} for {}: return dimension {} is unavailable",
                data.m_128461_("map"), player.m_36316_().getName(), data.m_128461_("dimension"));
            return false;
        }
        QuestMapManifest map = draftMap(player);
        // Camp blocks, placed structures and resources and preview entities are removed from the
        // world before the draft is saved.
        removeEditorAuthoringVisuals(player.m_284548_(), map);
        removeEditorPreviews(player.m_284548_(), data.m_128461_("map"));
        // Built-in maps skip the edited-template save and go straight to QuestMapStore.save;
        // short-circuiting means the store save runs only if the template save succeeded.
        boolean saved = map != null
            && (map.builtIn || QuestMapImporter.saveEditedTemplate(player.f_8924_, map))
            && QuestMapStore.save(map);
        if (!saved) {
            return false;
        }
        // A failed runtime commit is only logged; the map is already saved, so the player is still
        // returned.
        if (!QuestMapRuntime.commitEditing(player.f_8924_, data.m_128461_("map"), data.m_128342_("session"))) {
            HuntingQuest.LOGGER.warn("Map {} was saved but its editor runtime could not be committed", data.m_128461_("map"));
        }
        player.getPersistentData().m_128473_(TAG);
        restoreInventory(player, data);
        player.m_143403_(GameType.m_46402_(data.m_128461_("game_mode"), GameType.SURVIVAL));
        returnToOrigin(player, data, returnLevel);
        return true;
    }

    /**
     * Persistent data outlives a logout, so a player who logs in still carrying the tag has the
     * edit cancelled and their saved state restored.
     */
    public static void recoverOnLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isEditing(player)) {
            cancel(player);
        }
    }

    /**
     * Cancels an active edit when the player disconnects, restoring the saved gameplay state.
     */
    public static void cancelOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isEditing(player)) {
            cancel(player);
        }
    }

    /**
     * Cancels an active edit when the player moves to a dimension other than the edited map's.
     */
    public static void cancelOnDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Moves into the edited map's own dimension keep the session; any other destination, or a
        // manifest that no longer resolves, cancels it.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isEditing(player)) {
            return;
        }
        QuestMapManifest map = QuestMapStore.find(mapId(player)).orElse(null);
        ResourceLocation mapDimension = map == null ? null : ResourceLocation.m_135820_(map.dimension);
        if (mapDimension == null || !event.getTo().m_135782_().equals(mapDimension)) {
            cancel(player);
        }
    }

    /**
     * Discards the draft: drops any pending preparation, asks the runtime to reset, removes the
     * tag and restores inventory, game mode and position. If the origin dimension cannot be
     * resolved, the player is restored but not moved.
     */
    private static void cancel(ServerPlayer player) {
        if (!isEditing(player) || player.f_8924_ == null) {
            return;
        }
        // Copied before the tag is removed, as in finish.
        CompoundTag data = player.getPersistentData().m_128469_(TAG).m_6426_();
        PREPARATIONS.remove(player.m_20148_());
        release(player, data);
        player.getPersistentData().m_128473_(TAG);
        restoreInventory(player, data);
        player.m_143403_(GameType.m_46402_(data.m_128461_("game_mode"), GameType.SURVIVAL));
        returnToOrigin(player, data, returnLevel(player, data));
    }

    private static void release(ServerPlayer player, CompoundTag data) {
        // Reset is requested only when the tag carries a session id.
        if (data.m_128403_("session")) {
            QuestMapRuntime.requestReset(player.f_8924_, data.m_128461_("map"), data.m_128342_("session"));
        }
    }

    public static boolean isEditing(ServerPlayer player) {
        // Checks that the tag exists and is a compound, so a key of another type does not count as
        // a session.
        return player != null && player.getPersistentData().m_128425_(TAG, 10);
    }

    public static String mapId(ServerPlayer player) {
        // Returns an empty string rather than null when no session is active.
        return isEditing(player) ? player.getPersistentData().m_128469_(TAG).m_128461_("map") : "";
    }

    public static boolean cancelEditing(ServerPlayer player) {
        if (!isEditing(player)) {
            return false;
        }
        cancel(player);
        return true;
    }

    /**
     * Parses the stored JSON on every call, so each caller gets its own manifest. Changes to it
     * are lost unless passed to updateDraft.
     */
    public static QuestMapManifest draftMap(ServerPlayer player) {
        if (!isEditing(player)) {
            return null;
        }
        String json = player.getPersistentData().m_128469_(TAG).m_128461_("draft");
        List<QuestMapManifest> maps = QuestMapJson.read(json);
        // An empty parse result yields null, which the authoring methods treat as no session.
        return maps.isEmpty() ? null : maps.get(0);
    }

    /**
     * Refuses a manifest whose id differs from the session's map, so one session cannot overwrite
     * its draft with another map. The manifest is sanitized before it is serialized.
     */
    public static boolean updateDraft(ServerPlayer player, QuestMapManifest map) {
        if (!isEditing(player) || map == null || !map.id.equals(mapId(player))) {
            return false;
        }
        map.sanitize();
        player.getPersistentData().m_128469_(TAG).m_128359_("draft", QuestMapJson.write(List.of(map)));
        return true;
    }

    /**
     * The camp is placed at the clicked block, while the player spawn is taken from the block the
     * player stands on, both with the player's current rotation.
     */
    public static boolean setCampPoint(ServerPlayer player, BlockPos camp) {
        QuestMapManifest map = draftMap(player);
        if (!validEditorPoint(player, map, camp)) {
            return false;
        }
        QuestMapPoint campPoint = point("camp", camp, player, false);
        Direction campFacing = player.m_6350_();
        BlockPos arrival = player.m_20183_();
        // The old camp's blocks are removed before the new camp is built, using the stored yaw to
        // recover the facing it was built with.
        if (map.campPoint != null) {
            removeEditorCamp(player.m_284548_(), BlockPos.m_274561_(map.campPoint.x, map.campPoint.y, map.campPoint.z),
                Direction.m_122364_(map.campPoint.yaw));
        }
        map.campPoint = campPoint;
        map.playerSpawn = point("player_spawn", arrival, player, false);
        buildEditorCamp(player.m_284548_(), camp, campFacing);
        boolean saved = updateDraft(player, map);
        if (saved) {
            player.m_5661_(Component.m_237110_("message.hunting_quest.map.camp_saved", camp.m_123341_(), camp.m_123342_(), camp.m_123343_()), true);
        }
        return saved;
    }

    /**
     * Rejects unknown entity ids, types that fail the type's m_20654_ check, points outside the
     * map or another dimension, and drafts already holding 64 entity points.
     */
    public static boolean addEntityPoint(ServerPlayer player, BlockPos pos, String entityId) {
        QuestMapManifest map = draftMap(player);
        ResourceLocation id = ResourceLocation.m_135820_(entityId == null ? "" : entityId);
        EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (!validEditorPoint(player, map, pos) || type == null || !type.m_20654_() || map.entityPoints.size() >= 64) {
            return false;
        }
        QuestMapEntityPoint point = new QuestMapEntityPoint();
        // Ids are numbered from the list size, so the first point is entity_target_1.
        point.id = "entity_target_" + (map.entityPoints.size() + 1);
        point.entity = id.toString();
        // X and Z are centred on the block by adding 0.5, and Y stays on the block's floor.
        point.x = pos.m_123341_() + 0.5D;
        point.y = pos.m_123342_();
        point.z = pos.m_123343_() + 0.5D;
        point.yaw = player.m_146908_();
        point.pitch = player.m_146909_();
        point.sanitize();
        map.entityPoints.add(point);
        if (!updateDraft(player, map)) {
            return false;
        }
        // The preview is spawned only after the draft update succeeded.
        spawnEditorPreview(player.m_284548_(), map.id, point, type);
        player.m_5661_(Component.m_237110_("message.hunting_quest.map.entity_point_added", type.m_20676_()), true);
        return true;
    }

    /**
     * Searches the camp, target points, entity points and resource and structure placements for
     * the closest item within squared distance 64, which is 8 blocks since distanceToPlacement
     * returns dx² + dy² + dz².
     */
    public static boolean removeNearestAuthoringPoint(ServerPlayer player, BlockPos pos) {
        QuestMapManifest map = draftMap(player);
        if (map == null) {
            return false;
        }
        Object nearest = null;
        double best = 64.0D;
        if (map.campPoint != null) {
            double distance = BlockPos.m_274561_(map.campPoint.x, map.campPoint.y, map.campPoint.z).m_123331_(pos);
            // The camp uses <= while the later checks use <, so the camp is kept on an exact tie
            // and at exactly distance 64.
            if (distance <= best) {
                best = distance;
                nearest = map.campPoint;
            }
        }
        for (QuestMapPoint point : map.objectivePoints) {
            double distance = BlockPos.m_274561_(point.x, point.y, point.z).m_123331_(pos);
            if (distance < best) {
                best = distance;
                nearest = point;
            }
        }
        for (QuestMapEntityPoint point : map.entityPoints) {
            double distance = BlockPos.m_274561_(point.x, point.y, point.z).m_123331_(pos);
            if (distance < best) {
                best = distance;
                nearest = point;
            }
        }
        // Placements are measured to the nearest cell of their footprint, not to their origin, so
        // standing inside one gives distance 0.
        for (QuestMapResourcePlacement placement : map.resourcePlacements) {
            double distance = distanceToPlacement(pos, BlockPos.m_274561_(placement.x, placement.y, placement.z),
                placement.sizeX, placement.sizeY, placement.sizeZ, placement.rotation);
            if (distance < best) {
                best = distance;
                nearest = placement;
            }
        }
        for (QuestMapStructurePlacement placement : map.structurePlacements) {
            double distance = distanceToPlacement(pos, new BlockPos(placement.x, placement.y, placement.z),
                placement.sizeX, placement.sizeY, placement.sizeZ, placement.rotation);
            if (distance < best) {
                best = distance;
                nearest = placement;
            }
        }
        if (nearest == null) {
            return false;
        }
        // The camp is matched by identity first, since it is also a QuestMapPoint and would
        // otherwise be taken for a target. Removing it also clears the player spawn that
        // setCampPoint set with it.
        if (nearest == map.campPoint) {
            removeEditorCamp(player.m_284548_(), BlockPos.m_274561_(map.campPoint.x, map.campPoint.y, map.campPoint.z),
                Direction.m_122364_(map.campPoint.yaw));
            map.campPoint = null;
            map.playerSpawn = null;
        } else if (nearest instanceof QuestMapPoint objective) {
            map.objectivePoints.remove(objective);
        } else if (nearest instanceof QuestMapEntityPoint entityPoint) {
            map.entityPoints.remove(entityPoint);
        } else if (nearest instanceof QuestMapResourcePlacement removedResource) {
            QuestResourceTemplateLibrary.removePlacedBlocks(player.m_284548_(), removedResource);
            map.resourcePlacements.remove(removedResource);
        } else if (nearest instanceof QuestMapStructurePlacement removedStructure) {
            QuestMapStructureAuthoring.removePlacedBlocks(player.m_284548_(), removedStructure);
            map.structurePlacements.remove(removedStructure);
        }
        // Previews carry no link to individual points, so all of the map's previews are removed
        // and spawned again from the changed draft.
        removeEditorPreviews(player.m_284548_(), map.id);
        respawnEditorPreviews(player.m_284548_(), map);
        boolean saved = updateDraft(player, map);
        if (saved) {
            player.m_5661_(Component.m_237115_("message.hunting_quest.map.authoring_point_removed"), true);
        }
        return saved;
    }

    /**
     * Places five blocks around the centre: the centre block, one block a step from it on the side
     * opposite side, and three blocks two steps ahead, two steps toward side and two steps behind.
     */
    private static void buildEditorCamp(ServerLevel level, BlockPos center, Direction facing) {
        Direction side = facing.m_122427_();
        place(level, center, Blocks.f_50683_.m_49966_());
        place(level, center.m_121945_(side.m_122424_()), Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, facing.m_122424_()));
        place(level, center.m_5484_(facing, 2), Blocks.f_50724_.m_49966_());
        place(level, center.m_5484_(side, 2), Blocks.f_50081_.m_49966_());
        // The banner rotation is the facing value times four, masked to stay within 0–15.
        place(level, center.m_5484_(facing.m_122424_(), 2), Blocks.f_50428_.m_49966_().m_61124_(BannerBlock.f_49007_, (facing.m_122416_() * 4) & 15));
    }

    /**
     * Visits the same five positions as buildEditorCamp and removes each only if it still holds
     * the block that was placed there.
     */
    private static void removeEditorCamp(ServerLevel level, BlockPos center, Direction facing) {
        Direction side = facing.m_122427_();
        removeEditorCampBlock(level, center, Blocks.f_50683_);
        removeEditorCampBlock(level, center.m_121945_(side.m_122424_()), Blocks.f_50087_);
        removeEditorCampBlock(level, center.m_5484_(facing, 2), Blocks.f_50724_);
        removeEditorCampBlock(level, center.m_5484_(side, 2), Blocks.f_50081_);
        removeEditorCampBlock(level, center.m_5484_(facing.m_122424_(), 2), Blocks.f_50428_);
    }

    /**
     * Returns the squared distance from point to the placement's box. An odd rotation swaps the X
     * and Z sizes, and sizes below 1 count as 1. Example: origin (10,64,10), sizes 5×3×2, rotation
     * 1 give X 10–11 and Z 10–14; point (14,64,12) gives dx 3 and total 9.
     */
    private static double distanceToPlacement(BlockPos point, BlockPos origin, int sizeX, int sizeY, int sizeZ, int rotation) {
        boolean swap = (rotation & 1) != 0;
        int x = swap ? sizeZ : sizeX;
        int z = swap ? sizeX : sizeZ;
        int minX = origin.m_123341_();
        int minY = origin.m_123342_();
        int minZ = origin.m_123343_();
        int maxX = minX + Math.max(1, x) - 1;
        int maxY = minY + Math.max(1, sizeY) - 1;
        int maxZ = minZ + Math.max(1, z) - 1;
        int dx = point.m_123341_() < minX ? minX - point.m_123341_() : Math.max(0, point.m_123341_() - maxX);
        int dy = point.m_123342_() < minY ? minY - point.m_123342_() : Math.max(0, point.m_123342_() - maxY);
        int dz = point.m_123343_() < minZ ? minZ - point.m_123343_() : Math.max(0, point.m_123343_() - maxZ);
        return dx * (double) dx + dy * (double) dy + dz * (double) dz;
    }

    /**
     * A block of another type is left untouched. Each removal is recorded with the runtime before
     * the change.
     */
    private static void removeEditorCampBlock(ServerLevel level, BlockPos pos, Block expected) {
        if (!level.m_8055_(pos).m_60713_(expected)) {
            return;
        }
        QuestMapRuntime.record(level, pos);
        level.m_7471_(pos, false);
    }

    private static void place(ServerLevel level, BlockPos pos, BlockState state) {
        // Every placed position is recorded with the runtime before the block changes.
        QuestMapRuntime.record(level, pos);
        level.m_7731_(pos, state, Block.f_152395_);
    }

    private static void spawnEditorPreview(ServerLevel level, String mapId, QuestMapEntityPoint point, EntityType<?> type) {
        Entity entity = type.m_20615_(level);
        // Types that return no entity are skipped without error.
        if (entity == null) {
            return;
        }
        entity.m_7678_(point.x, point.y, point.z, point.yaw, point.pitch);
        entity.m_20331_(true);
        entity.m_20225_(true);
        entity.m_20242_(true);
        entity.getPersistentData().m_128379_("HuntingQuestMapEditorPreview", true);
        entity.getPersistentData().m_128359_("HuntingQuestMapId", mapId);
        if (entity instanceof Mob mob) {
            mob.m_21557_(true);
        }
        level.m_7967_(entity);
    }

    private static void removeEditorPreviews(ServerLevel level, String mapId) {
        // Only entities carrying both the marker and this map's id are removed, so other maps'
        // previews and normal entities stay.
        for (Entity entity : level.m_8583_()) {
            if (entity.getPersistentData().m_128471_("HuntingQuestMapEditorPreview")
                && mapId.equals(entity.getPersistentData().m_128461_("HuntingQuestMapId"))) {
                entity.m_146870_();
            }
        }
    }

    private static void respawnEditorPreviews(ServerLevel level, QuestMapManifest map) {
        for (QuestMapPoint point : map.objectivePoints) {
            spawnGenericEditorPreview(level, map.id, point);
        }
        for (QuestMapEntityPoint point : map.entityPoints) {
            // Points whose entity id no longer resolves to a registered type get no preview.
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(point.entity));
            if (type != null) {
                spawnEditorPreview(level, map.id, point, type);
            }
        }
    }

    /**
     * Refuses a point outside the map, a 65th target, or one within 2 blocks of an existing
     * target.
     */
    public static boolean addTargetPoint(ServerPlayer player, BlockPos pos) {
        QuestMapManifest map = draftMap(player);
        if (!validEditorPoint(player, map, pos) || map.objectivePoints.size() >= 64) {
            return false;
        }
        for (QuestMapPoint existing : map.objectivePoints) {
            if (BlockPos.m_274561_(existing.x, existing.y, existing.z).m_123314_(pos, 2.0D)) {
                return false;
            }
        }
        // Targets keep whole block coordinates; spawnGenericEditorPreview adds 0.5 only when it
        // places the marker.
        QuestMapPoint point = point("target", pos, player, false);
        map.objectivePoints.add(point);
        boolean saved = updateDraft(player, map);
        if (saved) {
            spawnGenericEditorPreview(player.m_284548_(), map.id, point);
        }
        if (saved) {
            player.m_5661_(Component.m_237110_("message.hunting_quest.map.target_added", map.objectivePoints.size()), true);
        }
        return saved;
    }

    /**
     * Uses one fixed entity type with a translated name as the marker for every target point; the
     * coordinates are centred on the block.
     */
    private static void spawnGenericEditorPreview(ServerLevel level, String mapId, QuestMapPoint point) {
        Entity entity = EntityType.f_20492_.m_20615_(level);
        if (entity == null) {
            return;
        }
        entity.m_7678_(point.x + 0.5D, point.y, point.z + 0.5D, point.yaw, point.pitch);
        entity.m_6593_(Component.m_237115_("entity.hunting_quest.map.generic_target_marker"));
        entity.m_20340_(true);
        entity.m_20331_(true);
        entity.m_20225_(true);
        entity.m_20242_(true);
        entity.getPersistentData().m_128379_("HuntingQuestMapEditorPreview", true);
        entity.getPersistentData().m_128359_("HuntingQuestMapId", mapId);
        if (entity instanceof Mob mob) {
            mob.m_21557_(true);
        }
        level.m_7967_(entity);
    }

    /**
     * Removes the closest target only if its squared distance is at most 64, so a target 8 blocks
     * away is still removed and one 9 away is not.
     */
    public static boolean removeNearestTargetPoint(ServerPlayer player, BlockPos pos) {
        QuestMapManifest map = draftMap(player);
        if (map == null || map.objectivePoints.isEmpty()) {
            return false;
        }
        QuestMapPoint nearest = map.objectivePoints.stream()
            .min(Comparator.comparingDouble(point -> BlockPos.m_274561_(point.x, point.y, point.z).m_123331_(pos)))
            .orElse(null);
        if (nearest == null || BlockPos.m_274561_(nearest.x, nearest.y, nearest.z).m_123331_(pos) > 64.0D) {
            return false;
        }
        map.objectivePoints.remove(nearest);
        removeEditorPreviews(player.m_284548_(), map.id);
        respawnEditorPreviews(player.m_284548_(), map);
        boolean saved = updateDraft(player, map);
        if (saved) {
            player.m_5661_(Component.m_237110_("message.hunting_quest.map.target_removed", map.objectivePoints.size()), true);
        }
        return saved;
    }

    /**
     * Copies the block coordinates and the player's current rotation into a new point; callers in
     * this class pass surface false.
     */
    private static QuestMapPoint point(String id, BlockPos pos, ServerPlayer player, boolean surface) {
        QuestMapPoint point = new QuestMapPoint();
        point.id = id;
        point.x = pos.m_123341_();
        point.y = pos.m_123342_();
        point.z = pos.m_123343_();
        point.yaw = player.m_146908_();
        point.pitch = player.m_146909_();
        point.surface = surface;
        return point;
    }

    /**
     * Besides null checks and the map bounds, the player's current dimension must equal the
     * manifest's dimension string.
     */
    private static boolean validEditorPoint(ServerPlayer player, QuestMapManifest map, BlockPos pos) {
        return player != null && map != null && pos != null && map.contains(pos)
            && player.m_284548_().m_46472_().m_135782_().toString().equals(map.dimension);
    }

    private static void restoreInventory(ServerPlayer player, CompoundTag data) {
        // Only runs when an inventory list is stored; the current inventory is cleared first so
        // loaded items replace it instead of merging.
        if (data.m_128425_("inventory", 9)) {
            player.m_150109_().m_6211_();
            player.m_150109_().m_36035_(data.m_128437_("inventory", 10));
            // The stored slot is clamped to the hotbar range 0–8; for example 12 becomes 8 and -1
            // becomes 0.
            player.m_150109_().f_35977_ = Math.max(0, Math.min(8, data.m_128451_("selected_slot")));
            player.f_36095_.m_38946_();
        }
    }

    private static ServerLevel returnLevel(ServerPlayer player, CompoundTag data) {
        ResourceLocation dimension = ResourceLocation.m_135820_(data.m_128461_("dimension"));
        return dimension == null ? null : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
    }

    private static void returnToOrigin(ServerPlayer player, CompoundTag data, ServerLevel level) {
        if (level == null) {
            return;
        }
        // Load the origin chunk before teleporting back into it.
        level.m_6325_((int) Math.floor(data.m_128459_("x")) >> 4, (int) Math.floor(data.m_128459_("z")) >> 4);
        // Position and rotation are restored from the values stored in begin.
        player.m_8999_(level, data.m_128459_("x"), data.m_128459_("y"), data.m_128459_("z"), data.m_128457_("yaw"), data.m_128457_("pitch"));
        // Clears any motion carried over from before the teleport.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
    }

    /**
     * Removes world blocks placed for the camp and for every resource and structure placement in
     * the draft; entity previews are removed separately.
     */
    private static void removeEditorAuthoringVisuals(ServerLevel level, QuestMapManifest map) {
        if (level == null || map == null) {
            return;
        }
        if (map.campPoint != null) {
            removeEditorCamp(level, BlockPos.m_274561_(map.campPoint.x, map.campPoint.y, map.campPoint.z), Direction.m_122364_(map.campPoint.yaw));
        }
        for (QuestMapResourcePlacement placement : map.resourcePlacements) {
            QuestResourceTemplateLibrary.removePlacedBlocks(level, placement);
        }
        for (QuestMapStructurePlacement placement : map.structurePlacements) {
            QuestMapStructureAuthoring.removePlacedBlocks(level, placement);
        }
    }

    private static BlockPos editorEntryPoint(QuestMapPoint point) {
        return BlockPos.m_274561_(point.x, point.y, point.z);
    }

    /**
     * Runs both from begin and from tick. It removes the pending entry first and then stops if the
     * tag no longer matches, so a stale preparation never moves the player.
     */
    private static void completePreparation(ServerPlayer player, PendingPreparation preparation, QuestMapManifest map, ServerLevel level) {
        PREPARATIONS.remove(player.m_20148_());
        if (!matches(player, preparation)) {
            return;
        }
        // Without a player spawn in the draft, the player enters at the bootstrap point in the
        // middle of the map bounds.
        QuestMapPoint spawn = map.playerSpawn == null ? editorBootstrapPoint(map) : map.playerSpawn;
        BlockPos destination = editorEntryPoint(spawn);
        // A runtime that cannot be activated fails the preparation, which resets it and returns
        // the player.
        if (!QuestMapRuntime.activate(level, map.id, preparation.sessionId, destination)) {
            failPreparation(player, preparation, "runtime activation failed");
            return;
        }
        CompoundTag data = player.getPersistentData().m_128469_(TAG);
        // Cleared before teleporting, which lets finish proceed and makes later matches calls fail
        // for this preparation.
        data.m_128379_("preparing", false);
        player.m_8999_(level, destination.m_123341_() + 0.5D, destination.m_123342_(),
            destination.m_123343_() + 0.5D, spawn.yaw, spawn.pitch);
        player.m_20256_(Vec3.f_82478_);
        // Previews come from the stored draft, not from the manifest passed in.
        QuestMapManifest draft = draftMap(player);
        if (draft != null) {
            respawnEditorPreviews(level, draft);
        }
        HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), QuestProgressPacket.finished());
        HuntingQuest.LOGGER.info("Finished preparing quest map {} and teleported editor {} to {}", map.id,
            player.m_36316_().getName(), destination);
    }

    /**
     * The sums are widened to long so that large bounds cannot overflow int. Example: minX -100
     * and maxX 300 give x 100.0; y is always 80.
     */
    private static QuestMapPoint editorBootstrapPoint(QuestMapManifest map) {
        QuestMapPoint point = new QuestMapPoint();
        point.id = "editor_bootstrap";
        point.x = (map.minX + (long) map.maxX) / 2.0D;
        point.y = 80.0D;
        point.z = (map.minZ + (long) map.maxZ) / 2.0D;
        point.surface = true;
        return point;
    }

    /**
     * Undoes begin for a preparation: drops the entry, resets the runtime, removes the tag and
     * restores inventory, game mode and position, then tells the client the preparation failed.
     */
    private static void failPreparation(ServerPlayer player, PendingPreparation preparation, String reason) {
        PREPARATIONS.remove(player.m_20148_());
        QuestMapRuntime.requestReset(player.f_8924_, preparation.mapId, preparation.sessionId);
        CompoundTag data = player.getPersistentData().m_128469_(TAG).m_6426_();
        player.getPersistentData().m_128473_(TAG);
        restoreInventory(player, data);
        player.m_143403_(GameType.m_46402_(data.m_128461_("game_mode"), GameType.SURVIVAL));
        returnToOrigin(player, data, returnLevel(player, data));
        HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), QuestProgressPacket.failed());
        HuntingQuest.LOGGER.warn("Failed preparing quest map {} for editor {}: {}", preparation.mapId,
            player.m_36316_().getName(), reason);
    }

    /**
     * True only while the tag is still preparing and its session and map equal this preparation's,
     * so a cancelled or restarted edit does not match.
     */
    private static boolean matches(ServerPlayer player, PendingPreparation preparation) {
        if (!isEditing(player)) {
            return false;
        }
        CompoundTag data = player.getPersistentData().m_128469_(TAG);
        return data.m_128471_("preparing") && data.m_128403_("session")
            && data.m_128342_("session").equals(preparation.sessionId)
            && data.m_128461_("map").equals(preparation.mapId);
    }

    private static void sendProgress(ServerPlayer player, float progress, int current, int total) {
        HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
            QuestProgressPacket.update(progress, QuestLoadingStage.GENERATING_QUEST_MAP, current, total));
    }

    /**
     * Queue entry for one preparation. The ids are fixed at creation, and only the logged progress
     * bucket changes.
     */
    private static final class PendingPreparation {
        private final UUID playerId;
        private final String mapId;
        private final UUID sessionId;
        /**
         * Starts at -1 so that bucket 0 is logged on the first build tick.
         */
        private int loggedProgressBucket = -1;

        private PendingPreparation(UUID playerId, String mapId, UUID sessionId) {
            this.playerId = playerId;
            this.mapId = mapId;
            this.sessionId = sessionId;
        }
    }
}
