/*
 * Runs the server side of hunting and gathering quests, from the start request to the trip home. A
 * start request may first pass a pre-start dialogue or a group invite. A QuestSearch then advances
 * one stage per server tick until it finds a destination; on success, targets are adopted or
 * spawned, a camp is built, members are moved, and all of them share one QuestSession through
 * ACTIVE_QUESTS. The END-phase tick handler drives every timed piece of state in a fixed order. A
 * session ends by completion, failure, abandonment or its last online member leaving, and each
 * member then gets a PendingReturn that waits, lets one owner clean the shared area, preloads the
 * origin chunks and sends the player back.
 */
package com.mivinor.huntingquest.quest;

import com.mivinor.huntingquest.HuntingQuest;
import com.mivinor.huntingquest.dialogue.DialogueCategory;
import com.mivinor.huntingquest.dialogue.DialogueRuntime;
import com.mivinor.huntingquest.network.QuestCinematicPacket;
import com.mivinor.huntingquest.network.QuestCompletionPacket;
import com.mivinor.huntingquest.network.QuestInvitePacket;
import com.mivinor.huntingquest.network.QuestLoadingStage;
import com.mivinor.huntingquest.network.QuestNoticePacket;
import com.mivinor.huntingquest.network.QuestPreStartDialoguePacket;
import com.mivinor.huntingquest.network.QuestProgressPacket;
import com.mivinor.huntingquest.network.QuestTargetPacket;
import com.mivinor.huntingquest.questmap.QuestBuiltInTerrain;
import com.mivinor.huntingquest.questmap.QuestMapEntityPoint;
import com.mivinor.huntingquest.questmap.QuestMapManifest;
import com.mivinor.huntingquest.questmap.QuestMapPoint;
import com.mivinor.huntingquest.questmap.QuestMapRuntime;
import com.mivinor.huntingquest.questmap.QuestMapStore;
import com.mivinor.huntingquest.questmap.QuestMapStructurePlacement;
import com.mivinor.huntingquest.questmap.QuestMapSurface;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Every piece of quest state lives in the static maps below. Most are keyed by player UUID;
 * PENDING_INVITES is keyed by invite id and QUEST_SEARCHES by leader UUID. The event handlers and
 * tick processors read and change only these maps, so everything except the QUEST_RECOVERY tag
 * stored on the player is held in memory.
 */
public class QuestManager {
    /**
     * Keys that markQuestTarget writes into a target mob's persistent data: the quest flag, the
     * owning player's UUID, and whether the quest spawned the mob. That last key decides in
     * cleanupQuestTargets whether the mob is removed or only released.
     */
    private static final String QUEST_MOB = "HuntingQuestMob";
    private static final String QUEST_OWNER = "HuntingQuestOwner";
    private static final String QUEST_SPAWNED = "HuntingQuestSpawned";
    /**
     * Keyed by leader UUID only. Other members are found by scanning each search's member list, as
     * hasQuestState and removePlayerFromSearches do.
     */
    private static final Map<UUID, QuestSearch> QUEST_SEARCHES = new HashMap<>();
    /**
     * Every member of a session maps to its own ActiveQuest, and each wraps the same QuestSession
     * instance. Sessions are therefore shared by identity, and uniqueSessions removes duplicates
     * before any per-session work.
     */
    private static final Map<UUID, ActiveQuest> ACTIVE_QUESTS = new HashMap<>();
    /**
     * processPendingReturns skips entries whose player is not found online, but keeps them instead
     * of removing them.
     */
    private static final Map<UUID, PendingReturn> PENDING_RETURNS = new HashMap<>();
    private static final Map<UUID, PendingStabilization> PENDING_STABILIZATIONS = new HashMap<>();
    private static final Map<UUID, PendingQuestIntro> PENDING_INTROS = new HashMap<>();
    private static final Map<UUID, PendingQuestInvite> PENDING_INVITES = new HashMap<>();
    /**
     * Holds the task copy while the pre-start dialogue is open; continueQuestAfterDialogue
     * consumes it.
     */
    private static final Map<UUID, PendingQuestAcceptance> PENDING_ACCEPTANCES = new HashMap<>();
    /**
     * Remaining ticks of each player's abandon confirmation window, counted down once per server
     * tick.
     */
    private static final Map<UUID, Integer> PENDING_ABANDON_CONFIRMS = new HashMap<>();
    /**
     * Players who reached MAX_QUEST_DEATHS. The failure itself is applied on their next respawn,
     * not at death.
     */
    private static final Set<UUID> PENDING_DEATH_FAILURES = new HashSet<>();
    /**
     * Remaining protection ticks per player. protectPlayer merges with max, so a shorter request
     * never cuts an existing grace period.
     */
    private static final Map<UUID, Integer> PROTECTED_PLAYERS = new HashMap<>();
    /**
     * Group mode is kept in memory only and reads as false (solo) for players who never toggled
     * it.
     */
    private static final Map<UUID, Boolean> GROUP_MODES = new HashMap<>();
    private static final int POST_TELEPORT_STABILIZE_TICKS = 60;
    /**
     * Sums to 160 ticks. Stabilization refreshes protection with this value every tick and once
     * more when it ends, so a player keeps 160 ticks of protection after the settle phase
     * finishes.
     */
    private static final int PROTECTION_GRACE_TICKS = POST_TELEPORT_STABILIZE_TICKS + 40 + 20 + 40;
    private static final int ABANDON_CONFIRM_TICKS = 100;
    private static final int MAX_QUEST_DEATHS = 3;
    /**
     * The battlefield is every block within 96 blocks of the session centre, compared as squared
     * distance, and also no more than 32 blocks above or below the centre's y.
     */
    private static final int BATTLEFIELD_RADIUS = 96;
    private static final int BATTLEFIELD_HEIGHT = 32;
    /**
     * 24 blocks, stored squared (576) so it can be compared with squared distances directly.
     */
    private static final double TARGET_GLOW_CLEAR_DISTANCE_SQR = 24.0 * 24.0;
    /**
     * TEMP_SUPPLY marks camp chest stacks in their item tag so they can be removed from
     * inventories and from dropped items. QUEST_RECOVERY names the compound kept in the player's
     * persistent data until the player is returned.
     */
    private static final String TEMP_SUPPLY = "HuntingQuestTemporarySupply";
    private static final String QUEST_RECOVERY = "HuntingQuestRecovery";

    /**
     * Flips the stored flag. Because the default is false, the first call for a player turns group
     * mode on; the player is told the new mode.
     */
    public static void toggleGroupMode(ServerPlayer player) {
        boolean enabled = !GROUP_MODES.getOrDefault(player.m_20148_(), false);
        GROUP_MODES.put(player.m_20148_(), enabled);
        player.m_5661_(Component.m_237115_(enabled ? "message.hunting_quest.group_mode" : "message.hunting_quest.solo_mode"), false);
    }

    public static boolean isGroupMode(ServerPlayer player) {
        return GROUP_MODES.getOrDefault(player.m_20148_(), false);
    }

    /**
     * Empty when the player has no active session, even if a search, return or stabilization is
     * still pending for them.
     */
    private static Optional<QuestSession> findActiveSession(ServerPlayer player) {
        ActiveQuest active = ACTIVE_QUESTS.get(player.m_20148_());
        return active == null ? Optional.empty() : Optional.of(active.session());
    }

    /**
     * Returns the first session, in ACTIVE_QUESTS iteration order, whose dimension matches and
     * whose battlefield contains the block. Where battlefields overlap, only that session records
     * the change.
     */
    private static Optional<QuestSession> findSessionForBlock(ServerLevel level, BlockPos pos) {
        for (ActiveQuest active : ACTIVE_QUESTS.values()) {
            QuestSession session = active.session();
            if (session.dimension().equals(level.m_46472_()) && session.isBattlefieldBlock(pos)) {
                return Optional.of(session);
            }
        }
        return Optional.empty();
    }

    public static void startQuest(ServerPlayer player, String questId) {
        QuestTasks.start(player, questId);
    }

    /**
     * Works with or without an active quest. Pending per-player state and search membership are
     * cleared first, so nothing keeps ticking for the player. The session path then strips
     * supplies, restores the respawn point and queues an immediate return.
     */
    public static void abandonQuest(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        PENDING_ABANDON_CONFIRMS.remove(playerId);
        PENDING_DEATH_FAILURES.remove(playerId);
        removePlayerFromSearches(player.f_8924_, playerId);
        PENDING_STABILIZATIONS.remove(playerId);
        PENDING_INTROS.remove(playerId);
        PROTECTED_PLAYERS.remove(playerId);
        ActiveQuest active = ACTIVE_QUESTS.remove(playerId);
        if (active == null) {
            player.m_5661_(Component.m_237115_("message.hunting_quest.no_active_quest"), false);
            sendTargetClear(player);
            return;
        }
        QuestSession session = active.session();
        QuestOrigin origin = session.origins().get(playerId);
        // Removing the player from origins before the online check below keeps the leaver from
        // counting as a remaining member.
        session.removeMember(playerId, player);
        sendTargetClear(player);
        cleanupTemporarySupplies(player);
        restoreRespawn(player, origin);
        player.m_5661_(Component.m_237115_("message.hunting_quest.quest_abandoned"), false);
        // The last member online takes the targets with it, as when leaving by logout or dimension.
        if (!session.hasOnlineMembers(player.f_8924_)) cleanupAbandonedSession(player.f_8924_, session);
        // A delay of 0 skips the 30-second wait. cleanupArea is set only when nobody online
        // remains. By then cleanupAbandonedSession has already cleaned the session, and
        // QuestSession.cleanupQuestArea does nothing on a second call.
        PENDING_RETURNS.put(playerId, new PendingReturn(origin, session, !session.hasOnlineMembers(player.f_8924_), 0));
        sendProgress(player, 0.03F, QuestLoadingStage.CLEANING_QUEST_AREA, 0, 1);
        if (session.hasOnlineMembers(player.f_8924_)) {
            session.broadcast(player.f_8924_, Component.m_237110_("message.hunting_quest.member_left", player.m_36316_().getName()));
        }
    }

    /**
     * Requires QuestTaskConfig.defaults() to be non-empty; its first entry is started like any
     * configured task.
     */
    public static void startTestQuest(ServerPlayer player) {
        startConfiguredQuest(player, QuestTaskConfig.defaults().get(0));
    }

    /**
     * The source is copied and sanitized, so changes made here, such as the preset-map overrides,
     * never reach the caller's config. The flow then either parks the task behind a pre-start
     * dialogue or goes straight to dispatchQuestStart.
     */
    public static void startConfiguredQuest(ServerPlayer player, QuestTaskConfig source) {
        QuestTaskConfig task = source.copy();
        task.sanitize();
        if (task.questDestinationMode() == QuestDestinationMode.PRESET_MAP) {
            QuestMapManifest map = QuestMapStore.find(task.presetMap).orElse(null);
            if (map == null || !map.enabled || !map.hasRequiredPoints()) {
                player.m_5661_(Component.m_237115_("message.hunting_quest.preset_map_invalid"), false);
                return;
            }
            // A preset map dictates the dimension. Point overrides are cleared, the structure stays
            // to pick among the map's structure placements, and a time of -1 leaves the world time
            // untouched (see applyQuestTime).
            task.dimension = map.dimension;
            task.campPoint = "";
            task.targetPoint = "";
            task.timeOfDay = -1;
        }
        // Looked up after the preset override, so for a preset map it is the map's dimension that
        // is checked.
        ServerLevel level = player.f_8924_.m_129880_(task.dimensionKey());
        if (level == null) {
            player.m_5661_(Component.m_237110_("message.hunting_quest.dimension_unavailable", task.dimension), false);
            return;
        }
        Component beforeStart = DialogueRuntime.taskComponent(player, task, QuestInlineDialogues.Phase.BEFORE_START);
        // A blank before-start text means there is no dialogue and the task starts at once.
        // Otherwise a copy waits in PENDING_ACCEPTANCES, replacing any earlier pending one for
        // this player, until the client answers.
        if (!beforeStart.getString().isBlank()) {
            PENDING_ACCEPTANCES.put(player.m_20148_(), new PendingQuestAcceptance(task.copy()));
            HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new QuestPreStartDialoguePacket(task.id, Component.m_237115_("dialogue.hunting_quest.guild_receptionist"), beforeStart));
            return;
        }
        dispatchQuestStart(player, task);
    }

    /**
     * The pending entry is removed before any check. A reply for another quest id, or a decline,
     * discards it, and the player must start again.
     */
    public static void continueQuestAfterDialogue(ServerPlayer player, String questId, boolean accepted) {
        PendingQuestAcceptance pending = PENDING_ACCEPTANCES.remove(player.m_20148_());
        if (pending == null || !pending.task.id.equals(questId) || !accepted) return;
        DialogueRuntime.completeTaskDialogue(player, pending.task, QuestInlineDialogues.Phase.BEFORE_START);
        dispatchQuestStart(player, pending.task);
    }

    /**
     * In group mode with nobody else nearby, the members list holds only the leader, so the quest
     * starts solo without an invite.
     */
    private static void dispatchQuestStart(ServerPlayer player, QuestTaskConfig task) {
        List<ServerPlayer> members = collectQuestMembers(player);
        if (GROUP_MODES.getOrDefault(player.m_20148_(), false) && members.size() > 1) {
            createQuestInvite(player, members, task);
        } else {
            beginQuestSearch(player, members, task);
        }
    }

    /**
     * Refuses if any member is already anywhere in the workflow. Each member's position, rotation
     * and respawn data are captured as a return origin before anything moves, and each gets a
     * short protection while the search runs.
     */
    private static void beginQuestSearch(ServerPlayer player, List<ServerPlayer> members, QuestTaskConfig task) {
        if (members.stream().anyMatch(QuestManager::hasQuestState)) {
            sendFailed(player);
            player.m_5661_(Component.m_237115_("message.hunting_quest.quest_already_active"), false);
            return;
        }
        Map<UUID, QuestOrigin> returnOrigins = new HashMap<>();
        for (ServerPlayer member : members) {
            cleanupTemporarySupplies(member);
            sendTargetClear(member);
            returnOrigins.put(member.m_20148_(), new QuestOrigin(member.m_284548_().m_46472_(), member.m_20182_(),
                    member.m_146908_(), member.m_146909_(), member.m_8963_(),
                    member.m_8961_(), member.m_8962_(), member.m_8964_()));
            protectPlayer(member, 40);
            sendProgress(member, 0.0F, QuestLoadingStage.PREPARING, 0, 1);
        }
        BlockPos searchOrigin = chooseQuestSearchOrigin(player, members);
        UUID sessionId = UUID.randomUUID();
        // A preset map must be reserved for this session id before the search exists. On failure
        // no search entry is added, so nothing needs to be undone.
        if (task.questDestinationMode() == QuestDestinationMode.PRESET_MAP
                && !QuestMapRuntime.reserve(player.f_8924_, task.presetMap, sessionId)) {
            for (ServerPlayer member : members) sendFailed(member);
            player.m_5661_(Component.m_237115_("message.hunting_quest.preset_map_in_use"), false);
            return;
        }
        // Stored under the leader's UUID; searchForQuestDestination starts ticking it on the next
        // server tick.
        QUEST_SEARCHES.put(player.m_20148_(), new QuestSearch(searchOrigin, returnOrigins,
                members.stream().map(Entity::m_20148_).toList(), task, sessionId));
        HuntingQuest.LOGGER.info("Starting quest {} search for {} member(s), leader {} at {} with search anchor {}",
                task.id, members.size(), player.m_36316_().getName(), player.m_20183_(), searchOrigin);
    }

    // Picks a point 4096-8192 blocks away from the group's centre, stable for the same leader and members.
    private static BlockPos chooseQuestSearchOrigin(ServerPlayer leader, List<ServerPlayer> members) {
        // The centre is summed over all members and scaled by 1/n, with n at least 1, so an empty
        // list cannot divide by zero.
        Vec3 center = Vec3.f_82478_;
        for (ServerPlayer member : members) {
            center = center.m_82549_(member.m_20182_());
        }
        center = center.m_82490_(1.0D / Math.max(1, members.size()));
        // The seed starts from the XOR of the two halves of the leader's UUID, then folds in each
        // member's UUID with a factor of 31. The order of members therefore changes the seed.
        long seed = leader.m_20148_().getMostSignificantBits() ^ leader.m_20148_().getLeastSignificantBits();
        for (ServerPlayer member : members) {
            seed = 31L * seed + member.m_20148_().getMostSignificantBits();
            seed = 31L * seed + member.m_20148_().getLeastSignificantBits();
        }
        RandomSource random = RandomSource.m_216335_(seed);
        double angle = random.m_188500_() * Math.PI * 2.0D;
        int distance = 4096 + random.m_188503_(4097);
        // Example: one member at (0, 64, 0), with an angle of 0 and a distance of 4096, gives
        // (4096, 64, 0).
        int x = Mth.m_14107_(center.f_82479_ + Math.cos(angle) * distance);
        int z = Mth.m_14107_(center.f_82481_ + Math.sin(angle) * distance);
        return new BlockPos(x, Mth.m_14107_(center.f_82480_), z);
    }

    /**
     * The leader is accepted immediately and is never sent a packet, so the count in the leader's
     * chat message excludes them. The invite stores its own copy of the task.
     */
    private static void createQuestInvite(ServerPlayer leader, List<ServerPlayer> members, QuestTaskConfig task) {
        if (members.stream().anyMatch(QuestManager::hasQuestState)) {
            sendFailed(leader);
            leader.m_5661_(Component.m_237115_("message.hunting_quest.quest_already_active"), false);
            return;
        }
        UUID inviteId = UUID.randomUUID();
        PendingQuestInvite invite = new PendingQuestInvite(leader.m_20148_(), members.stream().map(Entity::m_20148_).toList(), task);
        PENDING_INVITES.put(inviteId, invite);
        for (ServerPlayer member : members) {
            if (member.m_20148_().equals(leader.m_20148_())) {
                invite.accept(member.m_20148_());
            } else {
                HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> member),
                        new QuestInvitePacket(inviteId, leader.m_5446_(), QuestTasks.definitionFor(task)));
            }
        }
        leader.m_5661_(Component.m_237110_("message.hunting_quest.invite_sent", members.size() - 1), false);
    }

    /**
     * Ignores unknown or expired invites and players not named in them. A decline cancels the
     * whole invite for everyone. When the last acceptance arrives, the invite is removed before
     * beginQuestSearch; otherwise hasQuestState would still see each member in the invite and
     * refuse to start. Members who went offline are left out, and an offline leader drops the
     * quest silently.
     */
    public static void respondToQuestInvite(ServerPlayer player, UUID inviteId, boolean accepted) {
        PendingQuestInvite invite = PENDING_INVITES.get(inviteId);
        if (invite == null || !invite.hasMember(player.m_20148_())) return;
        ServerPlayer leader = player.f_8924_.m_6846_().m_11259_(invite.leader());
        if (!accepted) {
            PENDING_INVITES.remove(inviteId);
            player.m_5661_(Component.m_237115_("message.hunting_quest.invite_rejected_self"), false);
            if (leader != null) leader.m_5661_(Component.m_237110_("message.hunting_quest.invite_rejected", player.m_5446_()), false);
            return;
        }
        invite.accept(player.m_20148_());
        player.m_5661_(Component.m_237115_("message.hunting_quest.invite_accepted_self"), false);
        if (leader != null) leader.m_5661_(Component.m_237110_("message.hunting_quest.invite_accepted", player.m_5446_(), invite.acceptedCount(), invite.memberCount()), false);
        if (!invite.ready()) return;
        PENDING_INVITES.remove(inviteId);
        if (leader == null) return;
        List<ServerPlayer> online = invite.onlineMembers(player.f_8924_);
        if (!online.isEmpty()) beginQuestSearch(leader, online, invite.task());
    }

    /**
     * Group members are the players that m_45976_ finds in the leader's level within the area from
     * m_82400_(16.0D) around the leader's box and that pass m_6084_. The leader is appended if the
     * scan missed them, so the list is never empty.
     */
    private static List<ServerPlayer> collectQuestMembers(ServerPlayer leader) {
        if (!GROUP_MODES.getOrDefault(leader.m_20148_(), false)) {
            return List.of(leader);
        }
        AABB area = leader.m_20191_().m_82400_(16.0D);
        List<ServerPlayer> members = new ArrayList<>();
        for (ServerPlayer candidate : leader.m_284548_().m_45976_(ServerPlayer.class, area)) {
            if (candidate.m_6084_()) {
                members.add(candidate);
            }
        }
        if (!members.contains(leader)) {
            members.add(leader);
        }
        return members;
    }

    /**
     * Covers every stage from a pending invite or pre-start dialogue through search, active quest,
     * return and stabilization. Protection, abandon confirmations and death failures are not
     * checked here.
     */
    private static boolean hasQuestState(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        return QUEST_SEARCHES.values().stream().anyMatch(search -> search.hasMember(playerId))
                || PENDING_INVITES.values().stream().anyMatch(invite -> invite.hasMember(playerId))
                || ACTIVE_QUESTS.containsKey(playerId)
                || PENDING_RETURNS.containsKey(playerId)
                || PENDING_STABILIZATIONS.containsKey(playerId)
                || PENDING_INTROS.containsKey(playerId)
                || PENDING_ACCEPTANCES.containsKey(playerId);
    }

    /**
     * Null-tolerant entry point that reports whether the player is anywhere in the quest workflow.
     */
    public static boolean isPlayerInQuestWorkflow(ServerPlayer player) {
        return player != null && hasQuestState(player);
    }

    /**
     * Runs once per server tick at the END phase. All processors run before the search loop, so
     * the early return when there are no searches skips none of them. A search entry is removed
     * when its lambda returns true: on cancellation, on failure, or after a successful start.
     */
    @SubscribeEvent
    public static void searchForQuestDestination(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        processProtectionTicks(server);
        processTargetTracking(server);
        processBossBars(server);
        processPendingStabilizations(server);
        processQuestIntros(server);
        processPendingReturns(server);
        processPendingInvites(server);
        processPendingAbandonConfirmations();
        processGatherObjectives(server);
        if (QUEST_SEARCHES.isEmpty()) return;
        QUEST_SEARCHES.entrySet().removeIf(entry -> {
            // A search ends as soon as its leader is offline, even if other members are online;
            // cancel releases any preset reservation.
            ServerPlayer leader = server.m_6846_().m_11259_(entry.getKey());
            if (leader == null) {
                entry.getValue().cancel(server);
                return true;
            }
            List<ServerPlayer> members = entry.getValue().onlineMembers(server);
            if (members.isEmpty()) { entry.getValue().cancel(server); return true; }
            for (ServerPlayer member : members) {
                // Members stay protected while the search runs, renewed every tick.
                protectPlayer(member, 40);
            }
            QuestSearch search = entry.getValue();
            ServerLevel level = server.m_129880_(search.task().dimensionKey());
            if (level == null) {
                for (ServerPlayer member : members) {
                    sendFailed(member);
                    member.m_5661_(Component.m_237110_("message.hunting_quest.dimension_unavailable", search.task().dimension), false);
                }
                search.cancel(server);
                return true;
            }
            // At most one stage of work is done per tick; progress is then reported to every
            // online member.
            Optional<BlockPos> destination = search.tick(level);
            for (ServerPlayer member : members) {
                sendProgress(member, search.progress(), search.loadingStage(), search.stageCurrent(), search.stageTotal());
            }
            if (search.failed()) {
                for (ServerPlayer member : members) {
                    sendFailed(member);
                    member.m_5661_(Component.m_237115_("message.hunting_quest.no_destination"), false);
                }
                HuntingQuest.LOGGER.warn("Quest {} destination search failed for {} after {} samples, radius {}",
                        search.task().id, leader.m_36316_().getName(), search.samples(), search.radius());
                search.cancel(server);
                return true;
            }
            if (destination.isEmpty()) {
                return false;
            }
            BlockPos pos = destination.get();
            QuestTaskConfig questTask = search.task();
            BlockPos targetPos = search.targetPosition(pos);
            QuestMapManifest presetMap = questTask.questDestinationMode() == QuestDestinationMode.PRESET_MAP
                    ? QuestMapStore.find(questTask.presetMap).orElse(null) : null;
            // activate uses the reservation taken in beginQuestSearch. If it fails, members are
            // told the map is in use and the reservation is released.
            if (questTask.questDestinationMode() == QuestDestinationMode.PRESET_MAP
                    && !QuestMapRuntime.activate(level, questTask.presetMap, search.sessionId(), pos)) {
                for (ServerPlayer member : members) {
                    sendFailed(member);
                    member.m_5661_(Component.m_237115_("message.hunting_quest.preset_map_in_use"), false);
                }
                search.cancel(server);
                return true;
            }
            for (ServerPlayer member : members) sendProgress(member, 0.95F, QuestLoadingStage.PREPARING_BATTLEFIELD, 0, 1);
            // Day time and game time are captured before the override, so restoreQuestTime can
            // later put back the original day time plus the ticks that have passed.
            long originalDayTime = level.m_46468_();
            long timeAppliedAt = level.m_46467_();
            applyQuestTime(level, questTask);
            // For preset maps the target point is fixed, which changes how spawnQuestTargets
            // places targets.
            List<UUID> targetMobs = spawnQuestTargets(level, leader, targetPos, questTask,
                    questTask.questDestinationMode() == QuestDestinationMode.PRESET_MAP);
            // Only a hunt with no structure and no adopted or spawned target counts as a failure.
            // Structure hunts may start with an empty list; kills then count through the killer's
            // session in completeQuest. The time override is undone here because no session will
            // exist to undo it.
            if (questTask.questType() == QuestTasks.QuestType.HUNT && questTask.structureId().isEmpty() && targetMobs.isEmpty()) {
                restoreQuestTime(level, questTask, originalDayTime, timeAppliedAt);
                search.cancel(server);
                for (ServerPlayer member : members) {
                    sendFailed(member);
                    restoreRespawn(member, search.returnOrigins().get(member.m_20148_()));
                    member.m_5661_(Component.m_237115_("message.hunting_quest.target_spawn_failed"), false);
                }
                return true;
            }
            CampInfo camp = presetMap == null
                    ? buildTemporaryCamp(level, leader, pos)
                    : buildPresetMapCamp(level, leader, pos, search.campPosition(pos), presetMap);
            int index = 0;
            for (ServerPlayer member : members) {
                sendProgress(member, 0.97F, QuestLoadingStage.TELEPORTING, 0, 1);
                // Written before each member is moved, so a restart during the quest can still
                // send them back from the stored origin.
                persistQuestRecovery(member, search.returnOrigins().get(member.m_20148_()));
                // Spread members in rows of three around the arrival point.
                BlockPos memberPos = camp.arrivalPos().m_7918_(index % 3 - 1, 0, index / 3);
                // Example: index 0 lands one block towards negative x of the arrival point, 1
                // lands on it, 2 lands one block towards positive x, and 3 starts the next row one
                // block towards positive z.
                member.m_8999_(level, memberPos.m_123341_() + 0.5D, memberPos.m_123342_() + 0.1D, memberPos.m_123343_() + 0.5D,
                        member.m_146908_(), member.m_146909_());
                member.m_20256_(Vec3.f_82478_);
                member.f_19789_ = 0.0F;
                index++;
            }
            // One session object is shared by all members. It receives the search's own copy of
            // the origin map, which also serves as the session's member list.
            QuestSession session = new QuestSession(search.returnOrigins(), level.m_46472_(), targetMobs, camp.blocks(),
                    camp.spawnPos(), targetPos, questTask, originalDayTime, timeAppliedAt, search.sessionId());
            // Baselines are taken after arrival and before any gathering, so items already carried
            // do not count.
            session.initializeGatherProgress(members);
            // ACTIVE_QUESTS is filled only after every member has been moved. A dimension change
            // caused by the move therefore finds no active quest in cleanupPlayerChangedDimension.
            for (ServerPlayer member : members) {
                ACTIVE_QUESTS.put(member.m_20148_(), new ActiveQuest(session));
                setTemporaryCampRespawn(member, session);
            }
            for (ServerPlayer member : members) {
                // Each member settles for POST_TELEPORT_STABILIZE_TICKS before the loading screen
                // finishes and the intro is armed.
                startStabilization(member, QuestLoadingStage.STABILIZING_DESTINATION);
                member.m_5661_(Component.m_237110_("message.hunting_quest.quest_started_dynamic", questTask.titleComponent()), false);
            }
            HuntingQuest.LOGGER.info("Quest {} search succeeded for {} at {} after {} samples, radius {}",
                    search.task().id, leader.m_36316_().getName(), pos, search.samples(), search.radius());
            return true;
        });
    }

    /**
     * A negative timeOfDay leaves the clock alone. Otherwise the day time snaps to the start of
     * the current 24000-tick day plus timeOfDay, which can move the clock backwards. Example: day
     * time 30500 gives 30500 - 6500 = 24000, and a timeOfDay of 13000 sets it to 37000.
     */
    private static void applyQuestTime(ServerLevel level, QuestTaskConfig task) {
        if (task.timeOfDay < 0) {
            return;
        }
        long dayStart = level.m_46468_() - Math.floorMod(level.m_46468_(), 24000L);
        level.m_8615_(dayStart + task.timeOfDay);
    }

    /**
     * Puts back the captured day time plus the game ticks that have passed since the override,
     * clamped at zero, so the cycle goes on as if it had never been changed. Example: original
     * 30500, applied at game time 1000, now 1600, restores 31100.
     */
    private static void restoreQuestTime(ServerLevel level, QuestTaskConfig task, long originalDayTime, long appliedAtGameTime) {
        if (task.timeOfDay < 0) {
            return;
        }
        long elapsed = Math.max(0L, level.m_46467_() - appliedAtGameTime);
        level.m_8615_(originalDayTime + elapsed);
    }

    /**
     * True when a different session in the same dimension also overrides the time.
     * cleanupQuestArea then leaves the clock to that session.
     */
    private static boolean hasOtherTimedQuest(QuestSession current) {
        return ACTIVE_QUESTS.values().stream()
                .map(ActiveQuest::session)
                .distinct()
                .anyMatch(session -> session != current
                        && session.dimension().equals(current.dimension())
                        && session.task().timeOfDay >= 0);
    }

    /**
     * Each send helper addresses only the given player's connection on the mod channel.
     */
    private static void sendProgress(ServerPlayer player, float progress, QuestLoadingStage stage, int current, int total) {
        HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), QuestProgressPacket.update(progress, stage, current, total));
    }

    private static void sendFinished(ServerPlayer player) {
        HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), QuestProgressPacket.finished());
    }

    private static void sendFailed(ServerPlayer player) {
        HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), QuestProgressPacket.failed());
    }

    private static void sendTarget(ServerPlayer player, float angle) {
        HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), QuestTargetPacket.target(angle));
    }

    private static void sendTargetClear(ServerPlayer player) {
        HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), QuestTargetPacket.clear());
    }

    private static void sendNotice(ServerPlayer player, Component title, Component subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks) {
        HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new QuestNoticePacket(title, subtitle, fadeInTicks, stayTicks, fadeOutTicks));
    }

    /**
     * Starts the settle phase after a teleport. The new entry replaces any earlier one for the
     * player, and protection is raised to the full grace period.
     */
    private static void startStabilization(ServerPlayer player, QuestLoadingStage stage) {
        PENDING_STABILIZATIONS.put(player.m_20148_(), new PendingStabilization(stage));
        protectPlayer(player, PROTECTION_GRACE_TICKS);
        sendProgress(player, 0.98F, stage, 0, POST_TELEPORT_STABILIZE_TICKS);
    }

    /**
     * Offline players are dropped. Progress is sent before tick(), so the first report shows zero
     * completed ticks. After the last tick the loading screen is finished and the intro armed;
     * after a return there is no active quest, so armQuestIntro does nothing.
     */
    private static void processPendingStabilizations(MinecraftServer server) {
        if (PENDING_STABILIZATIONS.isEmpty()) {
            return;
        }
        PENDING_STABILIZATIONS.entrySet().removeIf(entry -> {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                return true;
            }
            PendingStabilization stabilization = entry.getValue();
            protectPlayer(player, PROTECTION_GRACE_TICKS);
            sendProgress(player, stabilization.progress(), stabilization.stage(),
                    stabilization.completedTicks(), POST_TELEPORT_STABILIZE_TICKS);
            if (!stabilization.tick()) {
                return false;
            }
            protectPlayer(player, PROTECTION_GRACE_TICKS);
            sendFinished(player);
            armQuestIntro(player);
            return true;
        });
    }

    /**
     * The intro records the player's position and rotation at this moment, and processQuestIntros
     * plays it once the player moves away from them. If the quest level is missing, the generic
     * target name is used instead.
     */
    private static void armQuestIntro(ServerPlayer player) {
        ActiveQuest activeQuest = ACTIVE_QUESTS.get(player.m_20148_());
        if (activeQuest == null) {
            return;
        }
        QuestSession session = activeQuest.session();
        ServerLevel level = player.f_8924_.m_129880_(session.dimension());
        Component targetName = level == null
                ? Component.m_237115_("bossbar.hunting_quest.quest_target")
                : session.targetDisplayName(level);
        PENDING_INTROS.put(player.m_20148_(), new PendingQuestIntro(player,
                Component.m_237115_("title.hunting_quest.quest_start"),
                Component.m_237110_("title.hunting_quest.quest_target", targetName)));
    }

    /**
     * Each entry loses one tick per server tick and is dropped at zero or when its player is
     * offline. At every multiple of 20 remaining ticks, mobs aimed at the player are cleared
     * again. Example: a fresh 40 becomes 39 on the first pass, clears at 20 and is dropped when it
     * would reach 0.
     */
    private static void processProtectionTicks(MinecraftServer server) {
        if (PROTECTED_PLAYERS.isEmpty()) {
            return;
        }
        PROTECTED_PLAYERS.entrySet().removeIf(entry -> {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            int ticksLeft = entry.getValue() - 1;
            if (player == null || ticksLeft <= 0) {
                return true;
            }
            entry.setValue(ticksLeft);
            if (ticksLeft % 20 == 0) {
                clearMobTargetsAround(player);
            }
            return false;
        });
    }

    /**
     * Runs for each member on every tenth tick of that player's own counter, and only while they
     * are in the session's dimension. Nearby targets lose their highlight, and the nearest living
     * target drives the compass packet; with no living target, nothing is sent.
     */
    private static void processTargetTracking(MinecraftServer server) {
        if (ACTIVE_QUESTS.isEmpty()) {
            return;
        }
        ACTIVE_QUESTS.forEach((playerId, active) -> {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null || player.f_19797_ % 10 != 0) {
                return;
            }
            QuestSession session = active.session();
            ServerLevel level = server.m_129880_(session.dimension());
            if (level == null || player.m_284548_() != level) {
                return;
            }
            session.clearTargetGlowNear(level, player.m_20182_());
            Entity target = session.nearestLivingTarget(level, player.m_20182_());
            if (target != null && target.m_6084_()) {
                if (target instanceof LivingEntity living) {
                    session.sendFallbackTargetMarker(player, level, living);
                }
                sendTarget(player, targetArrowAngle(player, target.m_20182_()));
                return;
            }
        });
    }

    // Angle of the target relative to where the player is looking, in degrees.
    private static float targetArrowAngle(ServerPlayer player, Vec3 target) {
        double dx = target.f_82479_ - player.m_20185_();
        double dz = target.f_82481_ - player.m_20189_();
        // atan2 gives the angle from the +x axis; subtracting 90 lines it up with yaw, where 0
        // faces +z. Example: with the player at yaw 0, a target straight along +z gives 90 - 90 -
        // 0 = 0, and a target along +x gives -90.
        float targetYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        return Mth.m_14177_(targetYaw - player.m_146908_());
    }

    /**
     * An intro is dropped when its player is offline or no longer in a quest. Otherwise it waits
     * until moved() is true, then plays once.
     */
    private static void processQuestIntros(MinecraftServer server) {
        if (PENDING_INTROS.isEmpty()) {
            return;
        }
        PENDING_INTROS.entrySet().removeIf(entry -> {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || !ACTIVE_QUESTS.containsKey(entry.getKey())) {
                return true;
            }
            PendingQuestIntro intro = entry.getValue();
            if (!intro.moved(player)) {
                return false;
            }
            intro.play(player);
            return true;
        });
    }

    /**
     * Visits every distinct session each tick. When the session's level is not loaded, m_7706_ is
     * called on its bar; otherwise updateBossBar refreshes it.
     */
    private static void processBossBars(MinecraftServer server) {
        for (QuestSession session : uniqueSessions()) {
            if (session.bossBar() == null) continue;
            ServerLevel level = server.m_129880_(session.dimension());
            if (level == null) {
                session.bossBar().m_7706_();
                continue;
            }
            session.updateBossBar(level, server);
        }
    }

    /**
     * contains() compares sessions by identity, since QuestSession defines no equals. Each shared
     * session therefore appears once, in ACTIVE_QUESTS iteration order.
     */
    private static List<QuestSession> uniqueSessions() {
        List<QuestSession> sessions = new ArrayList<>();
        for (ActiveQuest active : ACTIVE_QUESTS.values()) {
            if (!sessions.contains(active.session())) sessions.add(active.session());
        }
        return sessions;
    }

    /**
     * Each axis counts only when the difference exceeds 4 blocks, with negative z reported as
     * north. Example: dx 10 and dz -2 give "E"; dx 0 and dz 0 give "-".
     */
    private static String directionTo(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        String northSouth = dz < -4.0D ? "N" : dz > 4.0D ? "S" : "";
        String eastWest = dx > 4.0D ? "E" : dx < -4.0D ? "W" : "";
        String direction = northSouth + eastWest;
        return direction.isEmpty() ? "-" : direction;
    }

    /**
     * Invites expire after PendingQuestInvite.TIMEOUT_TICKS. Only the leader is told, and only
     * when online.
     */
    private static void processPendingInvites(MinecraftServer server) {
        if (PENDING_INVITES.isEmpty()) return;
        PENDING_INVITES.entrySet().removeIf(entry -> {
            PendingQuestInvite invite = entry.getValue();
            if (!invite.tick()) return false;
            ServerPlayer leader = server.m_6846_().m_11259_(invite.leader());
            if (leader != null) leader.m_5661_(Component.m_237115_("message.hunting_quest.invite_expired"), false);
            return true;
        });
    }

    /**
     * Also clears mobs aimed at the player immediately, not only on the 20-tick cadence of
     * processProtectionTicks.
     */
    private static void protectPlayer(ServerPlayer player, int ticks) {
        PROTECTED_PLAYERS.merge(player.m_20148_(), ticks, Math::max);
        clearMobTargetsAround(player);
    }

    private static boolean isProtected(ServerPlayer player) {
        return PROTECTED_PLAYERS.getOrDefault(player.m_20148_(), 0) > 0;
    }

    /**
     * Only mobs in the area from m_82400_(16.0D) whose m_5448_() is this player get m_6710_(null).
     */
    private static void clearMobTargetsAround(ServerPlayer player) {
        AABB area = player.m_20191_().m_82400_(16.0D);
        for (Mob mob : player.m_284548_().m_6443_(Mob.class, area,
                nearby -> nearby.m_5448_() == player)) {
            mob.m_6710_(null);
        }
    }

    /**
     * Does two jobs. Attacks on a protected player are cancelled unless the source is of type
     * DamageTypes.f_268724_. A server-side hit by a player on a session target triggers that
     * session's boss bar.
     */
    public static void protectQuestPlayer(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isProtected(player)
                && !event.getSource().m_276093_(DamageTypes.f_268724_)) {
            event.setCanceled(true);
            return;
        }
        if (!event.getEntity().m_9236_().f_46443_
                && event.getSource().m_7639_() instanceof ServerPlayer attacker) {
            findSessionByTarget(event.getEntity().m_20148_())
                    .ifPresent(session -> session.triggerBossBar(attacker.f_8924_));
        }
    }

    public static void cleanupPlayerLeavingQuest(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // An invite that names the leaving player is cancelled for everyone in it, and an
            // unanswered pre-start dialogue ends with the connection.
            removePlayerFromPendingInvites(player.f_8924_, player.m_20148_());
            PENDING_ACCEPTANCES.remove(player.m_20148_());
            // leavingServer is true here, so the player is moved home now, or their pending return
            // is settled before they go.
            removePlayerFromQuest(player, false, true);
        }
    }

    /**
     * Every invite naming the player is removed outright, whether they lead it or not, and its
     * other online members are told it was cancelled.
     */
    private static void removePlayerFromPendingInvites(MinecraftServer server, UUID playerId) {
        PENDING_INVITES.entrySet().removeIf(entry -> {
            PendingQuestInvite invite = entry.getValue();
            if (!invite.hasMember(playerId)) return false;
            for (ServerPlayer member : invite.onlineMembers(server)) {
                if (!member.m_20148_().equals(playerId)) {
                    member.m_5661_(Component.m_237115_("message.hunting_quest.quest_cancelled"), false);
                }
            }
            return true;
        });
    }

    /**
     * Acts only when the player holds no in-memory quest state, so a tag left by an interrupted
     * quest is handled while a live quest is untouched. An unreadable tag is dropped. Otherwise
     * the respawn point and position are restored and supplies stripped; returnPlayer also removes
     * the tag.
     */
    public static void recoverPlayerAfterServerRestart(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !hasQuestState(player)
                && player.getPersistentData().m_128425_(QUEST_RECOVERY, 10)) {
            QuestOrigin origin = readQuestRecovery(player);
            if (origin == null) {
                player.getPersistentData().m_128473_(QUEST_RECOVERY);
                return;
            }
            restoreRespawn(player, origin);
            returnPlayer(player, origin);
            cleanupTemporarySupplies(player);
            sendTargetClear(player);
            player.m_5661_(Component.m_237115_("message.hunting_quest.recovered_after_restart"), false);
            HuntingQuest.LOGGER.info("Recovered {} from an interrupted quest after restart", player.m_36316_().getName());
        }
    }

    /**
     * The tag is copied to the new player entity only for clones caused by death, so a quest death
     * does not lose the recovery data.
     */
    public static void copyQuestRecoveryOnClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) return;
        CompoundTag oldData = event.getOriginal().getPersistentData();
        if (oldData.m_128425_(QUEST_RECOVERY, 10)) {
            event.getEntity().getPersistentData().m_128365_(QUEST_RECOVERY, oldData.m_128469_(QUEST_RECOVERY).m_6426_());
        }
    }

    /**
     * Handles only main-hand, server-side clicks by a player with an active quest, in the
     * session's dimension.
     */
    public static void handleCampAbandonInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || event.getLevel().f_46443_
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ActiveQuest active = ACTIVE_QUESTS.get(player.m_20148_());
        if (active == null) {
            return;
        }
        QuestSession session = active.session();
        if (!event.getLevel().m_46472_().equals(session.dimension())) {
            return;
        }
        BlockPos pos = event.getPos();
        BlockState state = event.getLevel().m_8055_(pos);
        // The camp respawn anchor must not be used or charged.
        if (state.m_60713_(Blocks.f_50724_) && session.isCampBlock(pos)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // Other blocks are left to normal handling. Only a recorded camp position that still holds
        // the banner block starts the abandon flow.
        if (!session.isCampAbandonBlock(pos, state)) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        UUID playerId = player.m_20148_();
        PENDING_ACCEPTANCES.remove(playerId);
        // A second click on the camp banner within the confirm window abandons the quest.
        if (PENDING_ABANDON_CONFIRMS.getOrDefault(playerId, 0) > 0) {
            abandonQuest(player);
        } else {
            PENDING_ABANDON_CONFIRMS.put(playerId, ABANDON_CONFIRM_TICKS);
            player.m_5661_(Component.m_237115_("message.hunting_quest.abandon_confirm_hint"), true);
        }
    }

    /**
     * Moving into the session's dimension is ignored. Moving to any other dimension removes the
     * player from the quest without queuing a return.
     */
    public static void cleanupPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ActiveQuest active = ACTIVE_QUESTS.get(player.m_20148_());
        if (active == null || event.getTo().equals(active.session().dimension())) {
            return;
        }
        removePlayerFromQuest(player, true);
    }

    /**
     * Counts a death against the session, capped at MAX_QUEST_DEATHS. Reaching the cap only marks
     * the player; the failure runs in handleQuestPlayerRespawn.
     */
    public static void handleQuestPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_) {
            return;
        }
        ActiveQuest active = ACTIVE_QUESTS.get(player.m_20148_());
        if (active == null) {
            return;
        }
        int deaths = active.session().recordDeath(player.m_20148_());
        player.m_5661_(Component.m_237110_("message.hunting_quest.death_count",
                deaths, MAX_QUEST_DEATHS), false);
        if (deaths >= MAX_QUEST_DEATHS) {
            PENDING_DEATH_FAILURES.add(player.m_20148_());
        }
    }

    /**
     * A marked player fails the quest for the whole session. Otherwise the camp respawn point is
     * set again and the full grace protection given.
     */
    public static void handleQuestPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_) {
            return;
        }
        ActiveQuest active = ACTIVE_QUESTS.get(player.m_20148_());
        if (active == null) {
            return;
        }
        if (PENDING_DEATH_FAILURES.remove(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.hunting_quest.death_limit_reached"), false);
            failQuest(player.f_8924_, active.session());
            return;
        }
        setTemporaryCampRespawn(player, active.session());
        protectPlayer(player, PROTECTION_GRACE_TICKS);
    }

    /**
     * Records the state of the block being broken, before it changes. recordBattlefieldChange
     * keeps only the first state per position and ignores blocks outside the battlefield or
     * belonging to the camp.
     */
    public static void recordQuestBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel().m_5776_()) && event.getPlayer() instanceof ServerPlayer player) {
            findActiveSession(player).ifPresent(session -> session.recordBattlefieldChange(event.getPos(), event.getState()));
        }
    }

    /**
     * For a placement, the snapshot's replaced block is the state recorded for restoring.
     */
    public static void recordQuestBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel().m_5776_()) && event.getEntity() instanceof ServerPlayer player) {
            findActiveSession(player).ifPresent(session -> session.recordBattlefieldChange(event.getPos(), event.getBlockSnapshot().getReplacedBlock()));
        }
    }

    /**
     * Explosions are not tied to a player, so each affected block finds its session by position.
     * The state recorded is the one the block holds while the event is handled.
     */
    public static void recordQuestExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        ServerLevel level = (ServerLevel) event.getLevel();
        for (BlockPos pos : event.getAffectedBlocks()) {
            findSessionForBlock(level, pos).ifPresent(session -> session.recordBattlefieldChange(pos, level.m_8055_(pos)));
        }
    }

    private static void removePlayerFromQuest(ServerPlayer player, boolean notifyPlayer) {
        removePlayerFromQuest(player, notifyPlayer, false);
    }

    /**
     * Shared by dimension change and logout. If the player is only waiting for a return, that
     * return is settled here. If they are in a session, they leave it, and the exit of the last
     * online member cleans the session up.
     */
    private static void removePlayerFromQuest(ServerPlayer player, boolean notifyPlayer, boolean leavingServer) {
        UUID playerId = player.m_20148_();
        cleanupTemporarySupplies(player);
        PENDING_STABILIZATIONS.remove(playerId);
        PENDING_INTROS.remove(playerId);
        PENDING_ABANDON_CONFIRMS.remove(playerId);
        PENDING_DEATH_FAILURES.remove(playerId);
        PROTECTED_PLAYERS.remove(playerId);
        sendTargetClear(player);

        removePlayerFromSearches(player.f_8924_, playerId);

        ActiveQuest active = ACTIVE_QUESTS.remove(playerId);
        if (active == null) {
            // With no active quest, a queued return is resolved now instead of by the tick
            // handler. The player is moved home only when leaving the server; otherwise the
            // recovery tag is dropped and they stay where they are.
            PendingReturn pendingReturn = PENDING_RETURNS.remove(playerId);
            if (pendingReturn != null) {
                restoreRespawn(player, pendingReturn.origin());
                if (pendingReturn.cleanupArea) {
                    pendingReturn.cleanupQuestArea(player.f_8924_);
                }
                if (leavingServer) {
                    returnPlayer(player, pendingReturn.origin());
                } else {
                    player.getPersistentData().m_128473_(QUEST_RECOVERY);
                }
                if (notifyPlayer) {
                    player.m_5661_(Component.m_237115_("message.hunting_quest.quest_left"), false);
                    sendFinished(player);
                }
            }
            return;
        }
        QuestSession session = active.session();
        QuestOrigin origin = session.origins().get(playerId);
        // On logout the player is moved back to the origin at once, since this path queues no
        // pending return. After a dimension change they are left where they went.
        if (leavingServer && origin != null) {
            returnPlayer(player, origin);
        }
        session.removeMember(playerId, player);
        restoreRespawn(player, origin);
        if (!leavingServer) {
            player.getPersistentData().m_128473_(QUEST_RECOVERY);
        }
        if (notifyPlayer) {
            player.m_5661_(Component.m_237115_("message.hunting_quest.quest_left"), false);
            sendFinished(player);
        }
        // The leaver is already out of origins, so this asks whether anyone else is online.
        if (session.hasOnlineMembers(player.f_8924_)) {
            session.broadcast(player.f_8924_, Component.m_237110_("message.hunting_quest.member_left", player.m_36316_().getName()));
        } else {
            cleanupAbandonedSession(player.f_8924_, session);
        }
    }

    /**
     * Removes the player from every search that holds them. A search survives when the leaver was
     * a non-leader and members remain. When the leader or the last member leaves, the search is
     * cancelled, its reservation released and the remaining online members told.
     */
    private static void removePlayerFromSearches(MinecraftServer server, UUID playerId) {
        QUEST_SEARCHES.entrySet().removeIf(entry -> {
            QuestSearch search = entry.getValue();
            if (!search.removeMember(playerId)) return false;
            if (!entry.getKey().equals(playerId) && search.hasMembers()) return false;
            for (ServerPlayer member : search.onlineMembers(server)) {
                sendFailed(member);
                member.m_5661_(Component.m_237115_("message.hunting_quest.quest_cancelled"), false);
            }
            search.cancel(server);
            return true;
        });
    }

    /**
     * Called once no member is online, so the remaining ids belong to offline players. Their
     * entries are cleared so the session leaves ACTIVE_QUESTS entirely; then the bar, targets and
     * quest area are cleaned.
     */
    private static void cleanupAbandonedSession(MinecraftServer server, QuestSession session) {
        for (UUID memberId : session.memberIds()) {
            ACTIVE_QUESTS.remove(memberId);
            PENDING_INTROS.remove(memberId);
            PENDING_ABANDON_CONFIRMS.remove(memberId);
            PENDING_DEATH_FAILURES.remove(memberId);
        }
        if (session.bossBar() != null) {
            session.bossBar().m_7706_();
        }
        ServerLevel questLevel = server.m_129880_(session.dimension());
        if (questLevel != null) {
            cleanupQuestTargets(questLevel, session, null);
        }
        session.cleanupQuestArea(server);
    }

    /**
     * skippedTargetId is the target whose death event is being handled when completeSession calls
     * this. Quest tags are removed from each other loaded target, so keepQuestMobHostile no longer
     * treats it as a quest mob.
     */
    private static void cleanupQuestTargets(ServerLevel level, QuestSession session, UUID skippedTargetId) {
        for (UUID targetId : session.targetMobs()) {
            if (skippedTargetId != null && skippedTargetId.equals(targetId)) {
                continue;
            }
            Entity target = level.m_8791_(targetId);
            if (target == null) {
                continue;
            }
            target.m_146915_(false);
            CompoundTag data = target.getPersistentData();
            boolean spawnedByQuest = data.m_128471_(QUEST_SPAWNED);
            data.m_128473_(QUEST_MOB);
            data.m_128473_(QUEST_OWNER);
            data.m_128473_(QUEST_SPAWNED);
            // Spawned targets are removed; adopted natural mobs are only released.
            if (spawnedByQuest) {
                target.m_146870_();
            } else if (target instanceof Mob mob) {
                mob.m_6710_(null);
            }
        }
    }

    /**
     * Restores in reverse order of recording, so where a position was changed twice, such as
     * cleared and then given the chest, its earliest recorded state is written last and wins.
     * Containers are emptied before their block is replaced.
     */
    private static void cleanupCamp(MinecraftServer server, ResourceKey<Level> questDimension, List<CampBlock> campBlocks) {
        ServerLevel level = server.m_129880_(questDimension);
        if (level == null) {
            return;
        }
        List<CampBlock> reversed = new ArrayList<>(campBlocks);
        Collections.reverse(reversed);
        for (CampBlock block : reversed) {
            clearContainerContents(level, block.pos());
            level.m_7731_(block.pos(), block.oldState(), 3);
        }
    }

    private static void clearContainerContents(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof Container container) {
            for (int i = 0; i < container.m_6643_(); i++) {
                container.m_6836_(i, ItemStack.f_41583_);
            }
            blockEntity.m_6596_();
        }
    }

    /**
     * Every tick each window loses one tick, and entries that reach zero are removed. A second
     * banner click must therefore land within ABANDON_CONFIRM_TICKS of the first.
     */
    private static void processPendingAbandonConfirmations() {
        PENDING_ABANDON_CONFIRMS.entrySet().removeIf(entry -> {
            entry.setValue(entry.getValue() - 1);
            return entry.getValue() <= 0;
        });
    }

    /**
     * Uses the player's current yaw. restoreRespawn later applies the saved origin values through
     * the same m_9158_ call.
     */
    private static void setTemporaryCampRespawn(ServerPlayer player, QuestSession session) {
        player.m_9158_(session.dimension(), session.campSpawn(), player.m_146908_(), true, false);
    }

    private static void restoreRespawn(ServerPlayer player, QuestSession session) {
        restoreRespawn(player, session.origins().get(player.m_20148_()));
    }

    /**
     * A null origin leaves the respawn point unchanged.
     */
    private static void restoreRespawn(ServerPlayer player, QuestOrigin origin) {
        if (origin == null) {
            return;
        }
        player.m_9158_(origin.respawnDimension(), origin.respawnPosition(), origin.respawnAngle(), origin.respawnForced(), false);
    }

    // Stored on the player so an interrupted quest can be undone after a server restart.
    private static void persistQuestRecovery(ServerPlayer player, QuestOrigin origin) {
        if (origin == null) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("dimension", origin.dimension().m_135782_().toString());
        tag.m_128347_("x", origin.position().f_82479_);
        tag.m_128347_("y", origin.position().f_82480_);
        tag.m_128347_("z", origin.position().f_82481_);
        tag.m_128350_("y_rot", origin.yRot());
        tag.m_128350_("x_rot", origin.xRot());
        tag.m_128359_("respawn_dimension", origin.respawnDimension().m_135782_().toString());
        // A missing respawn position cannot be written, so has_respawn records whether respawn_pos
        // is present. The position is packed into a single long.
        if (origin.respawnPosition() != null) {
            tag.m_128379_("has_respawn", true);
            tag.m_128356_("respawn_pos", origin.respawnPosition().m_121878_());
        }
        tag.m_128350_("respawn_angle", origin.respawnAngle());
        tag.m_128379_("respawn_forced", origin.respawnForced());
        player.getPersistentData().m_128365_(QUEST_RECOVERY, tag);
    }

    /**
     * Both dimension ids must parse; a null from parsing makes the record unusable, and the caller
     * drops it. A respawn position is read only when has_respawn is set; otherwise it stays null.
     */
    private static QuestOrigin readQuestRecovery(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData().m_128469_(QUEST_RECOVERY);
        ResourceLocation dimensionId = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
        ResourceLocation respawnDimensionId = ResourceLocation.m_135820_(tag.m_128461_("respawn_dimension"));
        if (dimensionId == null || respawnDimensionId == null) return null;
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
        ResourceKey<Level> respawnDimension = ResourceKey.m_135785_(Registries.f_256858_, respawnDimensionId);
        BlockPos respawnPosition = tag.m_128471_("has_respawn") ? BlockPos.m_122022_(tag.m_128454_("respawn_pos")) : null;
        return new QuestOrigin(dimension, new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z")),
                tag.m_128457_("y_rot"), tag.m_128457_("x_rot"), respawnDimension, respawnPosition,
                tag.m_128457_("respawn_angle"), tag.m_128471_("respawn_forced"));
    }

    /**
     * Each entry goes through four steps: wait out its delay, spend one tick on area cleanup if
     * this return owns it, preload the origin's 7x7 chunks four per tick, then teleport and start
     * a return stabilization. Entries whose player is not found are kept untouched.
     */
    private static void processPendingReturns(MinecraftServer server) {
        if (PENDING_RETURNS.isEmpty()) {
            return;
        }
        PENDING_RETURNS.entrySet().removeIf(entry -> {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                return false;
            }
            PendingReturn pendingReturn = entry.getValue();
            // Protection is refreshed every tick while the return is pending.
            protectPlayer(player, 40);
            if (pendingReturn.waiting()) {
                pendingReturn.tickWait();
                if (pendingReturn.waiting()) {
                    // Reports once per whole second. Example: starting from 600 ticks, the first
                    // report comes at 580 and shows (580 + 19) / 20 = 29 seconds.
                    if (pendingReturn.shouldReportWait()) {
                        sendProgress(player, 0.02F, QuestLoadingStage.WAITING_RETURN,
                                pendingReturn.remainingSeconds(), PendingReturn.RETURN_DELAY_SECONDS);
                    }
                    return false;
                }
                // Returns queued with zero delay, from abandonment or failure, never enter this
                // block, so they get no message here.
                player.m_5661_(Component.m_237115_("message.hunting_quest.return_loading"), false);
                sendProgress(player, 0.03F, QuestLoadingStage.CLEANING_QUEST_AREA, 0, 1);
            }

            ServerLevel returnLevel = server.m_129880_(pendingReturn.origin().dimension());
            // With no origin level, the area is still cleaned before the entry is dropped, and the
            // player stays where they are.
            if (returnLevel == null) {
                pendingReturn.cleanupQuestArea(server);
                sendFailed(player);
                player.m_5661_(Component.m_237115_("message.hunting_quest.return_failed"), false);
                return true;
            }
            // Cleanup gets a tick of its own before preloading starts.
            if (!pendingReturn.cleanupDone()) {
                pendingReturn.cleanupQuestArea(server);
                sendProgress(player, 0.10F, QuestLoadingStage.CLEANING_QUEST_AREA, 1, 1);
                return false;
            }
            pendingReturn.preloadSomeChunks(returnLevel);
            sendProgress(player, pendingReturn.progress(), QuestLoadingStage.PRELOADING_RETURN,
                    pendingReturn.preloadedChunks(), pendingReturn.totalChunks());
            // 49 chunks at four per tick take 13 ticks.
            if (!pendingReturn.ready()) {
                return false;
            }
            sendProgress(player, 0.97F, QuestLoadingStage.RETURNING, 0, 1);
            returnPlayer(player, pendingReturn.origin());
            startStabilization(player, QuestLoadingStage.STABILIZING_RETURN);
            return true;
        });
    }

    private static Optional<BlockPos> findSafeSurface(ServerLevel level, int x, int z) {
        return findNaturalSafeSurface(level, x, z);
    }

    /**
     * Outside the Nether only one spot per column is tested: the feet at the
     * MOTION_BLOCKING_NO_LEAVES height, clamped into the build range. There is no fallback, so if
     * that spot fails the column is rejected.
     */
    private static Optional<BlockPos> findNaturalSafeSurface(ServerLevel level, int x, int z) {
        // The Nether has a bedrock roof, so scan downwards below it instead of using the heightmap.
        if (level.m_46472_() == Level.f_46429_) {
            // The scan starts at 120 or three below the build top, whichever is lower, and returns
            // the highest passing spot, going down to two above the bottom.
            int ceiling = Math.min(120, level.m_151558_() - 3);
            for (int y = ceiling; y >= level.m_141937_() + 2; y--) {
                BlockPos feet = new BlockPos(x, y, z);
                if (level.m_6857_().m_61937_(feet) && isNaturalQuestSurface(level, feet, feet.m_7495_())) {
                    return Optional.of(feet);
                }
            }
            return Optional.empty();
        }
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        y = Math.max(level.m_141937_() + 2, Math.min(y, level.m_151558_() - 3));
        BlockPos feet = new BlockPos(x, y, z);
        BlockPos ground = feet.m_7495_();
        if (!level.m_6857_().m_61937_(feet)) {
            return Optional.empty();
        }
        if (!isNaturalQuestSurface(level, feet, ground)) {
            return Optional.empty();
        }
        return Optional.of(feet);
    }

    // Finds a spot on open water with air above and water in a 5x5 area below.
    private static Optional<BlockPos> findOpenWaterSurface(ServerLevel level, int x, int z) {
        // Tries five feet heights around the surface height, lowest first. Each needs water
        // directly below, four empty, fluid-free blocks from the feet up, and water across the 5x5
        // layer under the feet.
        int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        for (int offset = -2; offset <= 2; offset++) {
            BlockPos feet = new BlockPos(x, surfaceY + offset, z);
            if (!level.m_6857_().m_61937_(feet)
                    || !level.m_6425_(feet.m_7495_()).m_192917_(Fluids.f_76193_)) {
                continue;
            }
            boolean clear = true;
            for (int dy = 0; dy <= 3 && clear; dy++) {
                BlockPos column = feet.m_6630_(dy);
                clear = level.m_8055_(column).m_60795_() && level.m_6425_(column).m_76178_();
            }
            for (int dx = -2; dx <= 2 && clear; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (!level.m_6425_(feet.m_7918_(dx, -1, dz)).m_192917_(Fluids.f_76193_)) {
                        clear = false;
                        break;
                    }
                }
            }
            if (clear) {
                return Optional.of(feet);
            }
        }
        return Optional.empty();
    }

    /**
     * Rejects Nether spots above 120. The ground must be non-air, pass the m_60783_ check on its
     * upward face and hold no fluid. The four blocks from the feet up must hold no fluid and pass
     * the shape check. The 3x3 layer at the feet must hold no fluid.
     */
    private static boolean isNaturalQuestSurface(ServerLevel level, BlockPos feet, BlockPos ground) {
        if (level.m_46472_() == Level.f_46429_ && feet.m_123342_() > 120) {
            return false;
        }
        BlockState groundState = level.m_8055_(ground);
        if (groundState.m_60795_()
                || !groundState.m_60783_(level, ground, Direction.UP)
                || !level.m_6425_(ground).m_76178_()) {
            return false;
        }
        for (int dy = 0; dy <= 3; dy++) {
            BlockPos column = feet.m_7918_(0, dy, 0);
            if (!level.m_6425_(column).m_76178_()
                    || !level.m_8055_(column).m_60812_(level, column).m_83281_()) {
                return false;
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!level.m_6425_(feet.m_7918_(dx, 0, dz)).m_76178_()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only hunts spawn targets, and an unknown entity type yields none. Matching living mobs
     * nearby that are not already quest mobs are adopted first. If any are found, nothing is
     * spawned, even when fewer than targetCount exist.
     */
    private static List<UUID> spawnQuestTargets(ServerLevel level, ServerPlayer player, BlockPos playerPos, QuestTaskConfig task, boolean fixedTargetPoint) {
        if (task.questType() != QuestTasks.QuestType.HUNT) {
            return List.of();
        }
        EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(task.targetId());
        if (entityType == null) {
            return List.of();
        }
        boolean underground = isUndergroundPosition(level, playerPos);
        // Vertical tolerance is 96 for structure quests, 12 underground and 48 otherwise. The
        // horizontal radius is 512 for the EntityType.f_20565_ type, 96 for a fixed point, and
        // otherwise targetDistance + 48 but at least 96. Example: a targetDistance of 80 searches
        // 128 blocks out.
        double existingVerticalRange = task.structureId().isPresent() ? 96.0D : underground ? 12.0D : 48.0D;
        double existingRadius = entityType == EntityType.f_20565_ ? 512.0D
                : fixedTargetPoint ? 96.0D : Math.max(96.0D, task.targetDistance + 48.0D);
        AABB existingArea = new AABB(playerPos).m_82377_(existingRadius, 96.0D, existingRadius);
        // Prefer adopting matching mobs already nearby over spawning new ones.
        List<LivingEntity> existingTargets = level.m_6443_(LivingEntity.class, existingArea, candidate ->
                candidate.m_6084_()
                        && candidate.m_6095_() == entityType
                        && Math.abs(candidate.m_20186_() - playerPos.m_123342_()) <= existingVerticalRange
                        && !candidate.getPersistentData().m_128471_(QUEST_MOB));
        if (!existingTargets.isEmpty()) {
            // Nearest first, so the closest matching mobs become the targets.
            existingTargets.sort(Comparator.comparingDouble(candidate -> candidate.m_20238_(Vec3.m_82512_(playerPos))));
            List<UUID> adopted = new ArrayList<>();
            for (LivingEntity living : existingTargets) {
                if (adopted.size() >= task.targetCount) {
                    break;
                }
                markQuestTarget(living, player, false);
                adopted.add(living.m_20148_());
            }
            HuntingQuest.LOGGER.info("Quest {} adopted {} existing {} target(s) near {} instead of spawning duplicates",
                    task.id, adopted.size(), task.target, playerPos);
            return adopted;
        }
        // A structure quest without a fixed point never spawns. With nothing loaded to adopt it
        // returns empty, which searchForQuestDestination accepts for structure quests.
        if (task.structureId().isPresent() && !fixedTargetPoint) {
            HuntingQuest.LOGGER.warn("Quest {} found structure {}, but no existing {} targets were loaded nearby",
                    task.id, task.structure, task.target);
            return List.of();
        }
        // A fixed point spawns on the point itself with a +x look, so the line of targets runs
        // along z.
        Vec3 look = fixedTargetPoint ? new Vec3(1.0D, 0.0D, 0.0D) : player.m_20154_();
        double targetDistance = fixedTargetPoint ? 0.0D : entityType == EntityType.f_20565_ ? 64.0D : task.targetDistance;
        List<UUID> targets = new ArrayList<>();
        for (int index = 0; index < task.targetCount; index++) {
            // Targets are lined up side by side, 2.5 blocks apart, across the look direction.
            double side = (index - (task.targetCount - 1) / 2.0D) * 2.5D;
            // Example with three targets at a fixed point: the sides are -2.5, 0 and 2.5, and
            // Math.round turns them into z offsets of -2, 0 and 3.
            int sx = playerPos.m_123341_() + (int) Math.round(look.f_82479_ * targetDistance - look.f_82481_ * side);
            int sz = playerPos.m_123343_() + (int) Math.round(look.f_82481_ * targetDistance + look.f_82479_ * side);
            BlockPos spawnPos;
            // A fixed point is used as given, at the player position's height. Other positions are
            // searched for a safe spot and skipped when none is found, so fewer than targetCount
            // targets can result.
            if (fixedTargetPoint) {
                spawnPos = new BlockPos(sx, playerPos.m_123342_(), sz);
            } else {
                Optional<BlockPos> safeSpawn = findNearbyTargetSurface(level, sx, sz, playerPos.m_123342_(), underground);
                if (safeSpawn.isEmpty()) {
                    HuntingQuest.LOGGER.warn("Quest {} skipped unsafe target spawn near {}, {}", task.id, sx, sz);
                    continue;
                }
                spawnPos = safeSpawn.get();
            }
            // The order is position and rotation, m_6518_ for mobs, the configured NBT, quest
            // marking, then adding to the level, so the quest tags are written after the NBT
            // merge. A created entity that is not living is discarded.
            Entity entity = entityType.m_20615_(level);
            if (entity instanceof LivingEntity living) {
                living.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D, player.m_146908_() + 180.0F, 0.0F);
                if (living instanceof Mob mob) {
                    mob.m_6518_(level, level.m_6436_(spawnPos), MobSpawnType.EVENT, null, null);
                }
                applyTargetNbt(living, task, player, spawnPos);
                markQuestTarget(living, player, true);
                level.m_7967_(living);
                targets.add(living.m_20148_());
            } else if (entity != null) {
                entity.m_146870_();
            }
        }
        return targets;
    }

    /**
     * Blank NBT does nothing. Identity, position, rotation and dimension keys are stripped from
     * the configured tag; it is merged over the entity's current saved data and loaded back, and
     * the spawn position and rotation are set again afterwards. Any parse or load error is logged
     * and ignored.
     */
    private static void applyTargetNbt(LivingEntity living, QuestTaskConfig task, ServerPlayer player, BlockPos spawnPos) {
        if (task.targetNbt == null || task.targetNbt.isBlank()) {
            return;
        }
        try {
            CompoundTag tag = TagParser.m_129359_(task.targetNbt);
            tag.m_128473_("UUID");
            tag.m_128473_("UUIDMost");
            tag.m_128473_("UUIDLeast");
            tag.m_128473_("Pos");
            tag.m_128473_("Rotation");
            tag.m_128473_("Dimension");
            CompoundTag merged = living.m_20240_(new CompoundTag());
            merged.m_128391_(tag);
            living.m_20258_(merged);
            living.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D, player.m_146908_() + 180.0F, 0.0F);
        } catch (Exception exception) {
            HuntingQuest.LOGGER.warn("Quest {} ignored invalid target NBT: {}", task.id, exception.getMessage());
        }
    }

    // Searches square rings of growing radius, in steps of four blocks.
    private static Optional<BlockPos> findNearbyTargetSurface(ServerLevel level, int centerX, int centerZ, int preferredY, boolean underground) {
        // Rings run from radius 0 to 64. Radius 0 checks only the centre, and each larger ring
        // visits only the grid cells on its border, for example eight cells at radius 4. The first
        // safe spot wins, so nearer rings come first.
        for (int radius = 0; radius <= 64; radius += 4) {
            for (int dx = -radius; dx <= radius; dx += 4) {
                for (int dz = -radius; dz <= radius; dz += 4) {
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    Optional<BlockPos> safe = underground
                            ? findSafeInteriorNear(level, centerX + dx, centerZ + dz, preferredY)
                            : findSafeSurface(level, centerX + dx, centerZ + dz);
                    if (safe.isPresent()) {
                        return safe;
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Alternates above and below preferredY, checking the upper spot first at each offset, within
     * 48 blocks clamped to the build range. Offset 0 is checked only once.
     */
    private static Optional<BlockPos> findSafeInteriorNear(ServerLevel level, int x, int z, int preferredY) {
        int minY = Math.max(level.m_141937_() + 2, preferredY - 48);
        int maxY = Math.min(level.m_151558_() - 4, preferredY + 48);
        for (int offset = 0; offset <= 48; offset++) {
            int up = preferredY + offset;
            if (up <= maxY) {
                BlockPos feet = new BlockPos(x, up, z);
                if (level.m_6857_().m_61937_(feet) && isNaturalQuestSurface(level, feet, feet.m_7495_())) {
                    return Optional.of(feet);
                }
            }
            int down = preferredY - offset;
            if (offset > 0 && down >= minY) {
                BlockPos feet = new BlockPos(x, down, z);
                if (level.m_6857_().m_61937_(feet) && isNaturalQuestSurface(level, feet, feet.m_7495_())) {
                    return Optional.of(feet);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A position is underground when the natural surface of its column lies more than 12 blocks
     * above it. Example: a surface at 70 and a position at 50 differ by 20, so true. A column with
     * no safe surface counts as not underground.
     */
    private static boolean isUndergroundPosition(ServerLevel level, BlockPos pos) {
        return findNaturalSafeSurface(level, pos.m_123341_(), pos.m_123343_())
                .map(surface -> surface.m_123342_() - pos.m_123342_() > 12)
                .orElse(false);
    }

    /**
     * Mobs get m_21530_ and have the player passed to m_6710_. The persistent tags drive
     * keepQuestMobHostile and cleanup. m_146915_(true) sets the flag that clearTargetGlowNear
     * later turns off near players.
     */
    private static void markQuestTarget(LivingEntity living, ServerPlayer player, boolean spawnedByQuest) {
        if (living instanceof Mob mob) {
            mob.m_21530_();
            mob.m_6710_(player);
        }
        CompoundTag data = living.getPersistentData();
        data.m_128379_(QUEST_MOB, true);
        data.m_128362_(QUEST_OWNER, player.m_20148_());
        data.m_128379_(QUEST_SPAWNED, spawnedByQuest);
        living.m_146915_(true);
    }

    /**
     * An open-water column gives a floating camp, and a column whose natural surface lies more
     * than 12 blocks higher gives an underground camp; both are built right at the destination.
     * Otherwise the camp is offset 4 and 3 blocks from the destination, onto a safe surface there
     * or a 3-block fallback. Every change goes through placeCampBlock so cleanup can undo it.
     */
    private static CampInfo buildTemporaryCamp(ServerLevel level, ServerPlayer player, BlockPos playerPos) {
        Direction facing = player.m_6350_();
        Direction side = facing.m_122427_();
        boolean floatingCamp = findOpenWaterSurface(level, playerPos.m_123341_(), playerPos.m_123343_()).isPresent();
        boolean undergroundCamp = !floatingCamp && findNaturalSafeSurface(level, playerPos.m_123341_(), playerPos.m_123343_())
                .map(surface -> surface.m_123342_() - playerPos.m_123342_() > 12)
                .orElse(false);
        BlockPos center;
        if (floatingCamp || undergroundCamp) {
            center = playerPos;
        } else {
            BlockPos requested = playerPos.m_5484_(facing.m_122424_(), 4).m_5484_(side, 3);
            center = findSafeSurface(level, requested.m_123341_(), requested.m_123343_()).orElse(playerPos.m_5484_(facing.m_122424_(), 3));
        }
        List<CampBlock> changed = new ArrayList<>();

        // Floating camps use one fixed block for the platform; others reuse campGroundState. The
        // floor is 5x5 (3x3 when floating), one block below the centre, with two layers cleared
        // above it.
        BlockState groundState = floatingCamp ? Blocks.f_50069_.m_49966_()
                : campGroundState(level, center, playerPos);
        int groundRadius = floatingCamp ? 1 : 2;
        for (int dx = -groundRadius; dx <= groundRadius; dx++) {
            for (int dz = -groundRadius; dz <= groundRadius; dz++) {
                BlockPos ground = center.m_7918_(dx, -1, dz);
                placeCampBlock(level, changed, ground, groundState);
                clearCampSpace(level, changed, center.m_7918_(dx, 0, dz));
                clearCampSpace(level, changed, center.m_7918_(dx, 1, dz));
            }
        }

        Direction chestFacing = facing.m_122424_();
        // The chest sits one step to the opposite side of the centre and is filled right after
        // placement. If placement was skipped, fillSupplyChest finds no chest and does nothing.
        BlockPos chestPos = center.m_5484_(side.m_122424_(), 1);
        placeCampBlock(level, changed, chestPos, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, chestFacing));
        fillSupplyChest(level, chestPos);

        placeCampBlock(level, changed, center, Blocks.f_50683_.m_49966_());
        placeCampAnchor(level, changed, center, facing, side);

        // The respawn anchor is two steps along facing (one when floating), and the respawn
        // position is the block above it.
        BlockPos respawnAnchorPos = center.m_5484_(facing, floatingCamp ? 1 : 2).m_7949_();
        placeCampRespawnAnchor(level, changed, respawnAnchorPos);
        BlockPos respawnPos = respawnAnchorPos.m_7494_();

        int torchDistance = floatingCamp ? 1 : 2;
        // The same block is placed torchDistance steps along side and, when not floating, two
        // steps to the opposite side.
        placeCampBlock(level, changed, center.m_5484_(side, torchDistance), Blocks.f_50081_.m_49966_());
        if (!floatingCamp) {
            placeCampBlock(level, changed, center.m_5484_(side.m_122424_(), 2), Blocks.f_50081_.m_49966_());
        }
        player.m_5661_(Component.m_237115_("message.hunting_quest.camp_ready"), false);
        // Members arrive one step along facing and one along side on a floating camp, one step
        // along facing underground, and at the destination itself otherwise.
        BlockPos arrivalPos = floatingCamp ? center.m_5484_(facing, 1).m_5484_(side, 1)
                : undergroundCamp ? center.m_5484_(facing, 1)
                : playerPos;
        return new CampInfo(respawnPos, arrivalPos, changed);
    }

    /**
     * Facing comes from the authored camp point's yaw, or from the player when there is none.
     * Unlike the temporary camp, the floor is always 5x5, and each placed piece has its cell and
     * the one above cleared first, so the preset map's own blocks there are recorded and later
     * restored.
     */
    private static CampInfo buildPresetMapCamp(ServerLevel level, ServerPlayer player, BlockPos arrival,
                                               BlockPos campCenter, QuestMapManifest map) {
        QuestMapPoint authored = map.campPoint;
        Direction facing = authored == null ? player.m_6350_() : Direction.m_122364_(authored.yaw);
        Direction side = facing.m_122427_();
        // Without a camp position, the centre is 4 steps along facing.m_122424_() from the
        // arrival.
        BlockPos center = campCenter == null ? arrival.m_5484_(facing.m_122424_(), 4) : campCenter;
        List<CampBlock> changed = new ArrayList<>();
        BlockState groundState = campGroundState(level, center, arrival);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                placeCampBlock(level, changed, center.m_7918_(dx, -1, dz), groundState);
                clearCampSpace(level, changed, center.m_7918_(dx, 0, dz));
                clearCampSpace(level, changed, center.m_7918_(dx, 1, dz));
            }
        }
        BlockPos chestPos = center.m_121945_(side.m_122424_());
        clearCampSpace(level, changed, chestPos);
        clearCampSpace(level, changed, chestPos.m_7494_());
        placeCampBlock(level, changed, chestPos, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, facing.m_122424_()));
        fillSupplyChest(level, chestPos);
        clearCampSpace(level, changed, center);
        clearCampSpace(level, changed, center.m_7494_());
        placeCampBlock(level, changed, center, Blocks.f_50683_.m_49966_());
        placeCampAnchor(level, changed, center, facing, side);
        BlockPos anchor = center.m_5484_(facing, 2);
        clearCampSpace(level, changed, anchor);
        clearCampSpace(level, changed, anchor.m_7494_());
        placeCampRespawnAnchor(level, changed, anchor);
        placeCampBlock(level, changed, center.m_5484_(side, 2), Blocks.f_50081_.m_49966_());
        player.m_5661_(Component.m_237115_("message.hunting_quest.camp_ready"), false);
        return new CampInfo(anchor.m_7494_(), arrival, changed);
    }

    // Reuses the local ground block (or the sea floor under water) for the camp floor, falling back to a default.
    private static BlockState campGroundState(ServerLevel level, BlockPos center, BlockPos playerPos) {
        // The camp centre's ground is tried before the destination's. A candidate qualifies when
        // it is non-air, holds no fluid, passes the remaining state checks and is not unbreakable.
        // A water candidate falls back to the block under the OCEAN_FLOOR height. If nothing
        // qualifies, the fixed default block is used.
        BlockPos[] candidates = {center.m_7495_(), playerPos.m_7495_()};
        for (BlockPos candidate : candidates) {
            BlockState state = level.m_8055_(candidate);
            if (!state.m_60795_() && level.m_6425_(candidate).m_76178_()
                    && state.m_60783_(level, candidate, Direction.UP)
                    && !state.m_155947_()
                    && state.m_60800_(level, candidate) >= 0.0F) {
                return state;
            }
            if (level.m_6425_(candidate).m_192917_(Fluids.f_76193_)) {
                int floorY = level.m_6924_(Heightmap.Types.OCEAN_FLOOR, candidate.m_123341_(), candidate.m_123343_()) - 1;
                BlockPos floor = new BlockPos(candidate.m_123341_(), floorY, candidate.m_123343_());
                BlockState floorState = level.m_8055_(floor);
                if (!floorState.m_60795_() && level.m_6425_(floor).m_76178_()
                        && floorState.m_60783_(level, floor, Direction.UP)
                        && !floorState.m_155947_()
                        && floorState.m_60800_(level, floor) >= 0.0F) return floorState;
            }
        }
        return Blocks.f_50493_.m_49966_();
    }

    /**
     * Goes through placeCampBlock like every other camp block, so cleanup removes it.
     */
    private static void placeCampRespawnAnchor(ServerLevel level, List<CampBlock> changed, BlockPos pos) {
        placeCampBlock(level, changed, pos, Blocks.f_50724_.m_49966_().m_61124_(RespawnAnchorBlock.f_55833_, 4));
    }

    /**
     * The banner goes one step along facing.m_122424_() from the centre, with its rotation
     * property computed from facing.
     */
    private static void placeCampAnchor(ServerLevel level,
                                        List<CampBlock> changed,
                                        BlockPos center,
                                        Direction facing,
                                        Direction side) {
        BlockPos base = center.m_121945_(facing.m_122424_());
        placeCampBlock(level, changed, base,
                Blocks.f_50428_.m_49966_()
                        .m_61124_(BannerBlock.f_49007_, facing.m_122416_() * 4 & 0xF));
    }

    /**
     * Air is skipped so nothing is recorded for it, and unbreakable blocks are left in place.
     * Anything else becomes air through placeCampBlock, which records the old state.
     */
    private static void clearCampSpace(ServerLevel level, List<CampBlock> changed, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            return;
        }
        if (state.m_60800_(level, pos) < 0.0F) {
            return;
        }
        placeCampBlock(level, changed, pos, Blocks.f_50016_.m_49966_());
    }

    // Records the previous state so the camp can be undone; unbreakable blocks are left alone.
    private static void placeCampBlock(ServerLevel level, List<CampBlock> changed, BlockPos pos, BlockState newState) {
        BlockState oldState = level.m_8055_(pos);
        // Skipping a block that is already the target kind avoids a second record for the same
        // position, so the first recorded state is the one restored. The old state and any block
        // entity data also go to QuestMapRuntime.record.
        if (oldState.m_60713_(newState.m_60734_())) {
            return;
        }
        if (oldState.m_60800_(level, pos) < 0.0F) {
            return;
        }
        QuestMapRuntime.record(level, pos, oldState, level.m_7702_(pos) == null
                ? null : level.m_7702_(pos).m_187480_());
        changed.add(new CampBlock(pos.m_7949_(), oldState));
        level.m_7731_(pos, newState, 3);
    }

    /**
     * Fills slots 0 to 6 with seven stacks, each tagged as a temporary supply. Nothing happens if
     * the position holds no chest block entity, for instance when placement was skipped.
     */
    private static void fillSupplyChest(ServerLevel level, BlockPos chestPos) {
        BlockEntity blockEntity = level.m_7702_(chestPos);
        if (!(blockEntity instanceof ChestBlockEntity chest)) {
            return;
        }
        chest.m_6836_(0, temporarySupply(new ItemStack(Items.f_42406_, 16)));
        chest.m_6836_(1, temporarySupply(new ItemStack(Items.f_42580_, 8)));
        chest.m_6836_(2, temporarySupply(new ItemStack(Items.f_42000_, 16)));
        chest.m_6836_(3, temporarySupply(new ItemStack(Items.f_42412_, 32)));
        chest.m_6836_(4, temporarySupply(new ItemStack(Items.f_42411_, 1)));
        chest.m_6836_(5, temporarySupply(new ItemStack(Items.f_42740_, 1)));
        chest.m_6836_(6, temporarySupply(new ItemStack(Items.f_42522_, 1)));
    }

    /**
     * Marks the stack in its own item tag, which cleanupTemporarySupplies and cleanupDrops look
     * for.
     */
    private static ItemStack temporarySupply(ItemStack stack) {
        stack.m_41784_().m_128379_(TEMP_SUPPLY, true);
        return stack;
    }

    /**
     * Empties every inventory slot holding a marked stack, then calls m_38946_ on the player's
     * open menu. Dropped marked stacks are handled separately by cleanupDrops.
     */
    private static void cleanupTemporarySupplies(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && stack.m_41783_() != null && stack.m_41783_().m_128471_(TEMP_SUPPLY)) {
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }
        player.f_36096_.m_38946_();
    }

    /**
     * Runs for every living entity each tick but returns quickly for anything without both quest
     * tags. The mob is pointed at the nearest online member of its session, not at the stored
     * owner; while that member is protected, the mob's target is cleared instead.
     */
    @SubscribeEvent
    public static void keepQuestMobHostile(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().f_46443_) {
            return;
        }
        CompoundTag data = mob.getPersistentData();
        if (!data.m_128471_(QUEST_MOB) || !data.m_128403_(QUEST_OWNER)) {
            return;
        }
        MinecraftServer server = ((ServerLevel) mob.m_9236_()).m_7654_();
        QuestSession session = findSessionByTarget(mob.m_20148_()).orElse(null);
        if (session == null) return;
        ServerPlayer player = session.nearestOnlineMember(server, mob.m_20182_());
        if (player != null && isProtected(player)) {
            mob.m_6710_(null);
            return;
        }
        if (player != null && player.m_6084_() && player.m_9236_() == mob.m_9236_()) {
            mob.m_6710_(player);
            session.triggerBossBar(server);
        }
    }

    /**
     * Linear scan over distinct sessions; a UUID listed in several sessions resolves to the first.
     */
    private static Optional<QuestSession> findSessionByTarget(UUID target) {
        for (QuestSession session : uniqueSessions()) {
            if (session.targetMobs().contains(target)) return Optional.of(session);
        }
        return Optional.empty();
    }

    /**
     * Player deaths are handled by handleQuestPlayerDeath. The session is the one listing the
     * dying entity; when no session lists it, the killing player's or pet owner's active session
     * is used, so any mob of the target type killed by a member counts. The death must be in the
     * session's dimension and match the hunt target type.
     */
    @SubscribeEvent
    public static void completeQuest(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            return;
        }
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        ServerLevel level = (ServerLevel) event.getEntity().m_9236_();
        QuestSession session = findSessionByTarget(event.getEntity().m_20148_()).orElse(null);
        if (session == null) {
            ServerPlayer killer = questKiller(event);
            if (killer == null) return;
            ActiveQuest killerQuest = ACTIVE_QUESTS.get(killer.m_20148_());
            if (killerQuest == null) return;
            session = killerQuest.session();
        }
        if (!session.dimension().equals(level.m_46472_())) {
            return;
        }
        if (session.task().questType() != QuestTasks.QuestType.HUNT
                || event.getEntity().m_6095_() != ForgeRegistries.ENTITY_TYPES.getValue(session.task().targetId())) {
            return;
        }
        // recordHuntKill is capped at targetCount. Example with three targets: the first two kills
        // only refresh the boss bar, and the third completes the session.
        if (session.recordHuntKill() < session.task().targetCount) {
            session.updateBossBar(level, level.m_7654_());
            return;
        }
        completeSession(level.m_7654_(), session, event.getEntity().m_20148_());
    }

    // Kills by a player's tamed animal count for that player.
    private static ServerPlayer questKiller(LivingDeathEvent event) {
        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof ServerPlayer player) return player;
        // A pet whose owner is not a ServerPlayer, and any other source, gives null.
        if (attacker instanceof TamableAnimal tamable && tamable.m_269323_() instanceof ServerPlayer owner) return owner;
        return null;
    }

    /**
     * Ends a session successfully for all members at once. The bar is dropped and the remaining
     * targets cleaned up; each online member is rewarded and queued for a return after the
     * standard 30-second delay. Offline members only lose their session entry and get no reward or
     * return.
     */
    private static void completeSession(MinecraftServer server, QuestSession session, UUID dyingTarget) {
        if (session.bossBar() != null) {
            session.bossBar().m_7706_();
        }
        ServerLevel level = server.m_129880_(session.dimension());
        if (level != null) {
            cleanupQuestTargets(level, session, dyingTarget);
        }
        // Only the first member's return cleans up the shared quest area.
        boolean cleanupArea = true;
        for (UUID memberId : session.memberIds()) {
            ACTIVE_QUESTS.remove(memberId);
            // A gather met during the arrival ends its settle phase, whose progress packets would
            // open the loading screen again over the completion.
            PENDING_STABILIZATIONS.remove(memberId);
            PENDING_INTROS.remove(memberId);
            PENDING_ABANDON_CONFIRMS.remove(memberId);
            PENDING_DEATH_FAILURES.remove(memberId);
            ServerPlayer player = server.m_6846_().m_11259_(memberId);
            if (player == null) {
                HuntingQuest.LOGGER.info("Quest {} completed, but member {} is offline.", session.task().id, memberId);
                continue;
            }
            sendTargetClear(player);
            cleanupTemporarySupplies(player);
            // The completed task is always included, even if its requirements no longer match, so
            // progression sees it among the available tasks.
            List<QuestTaskConfig> availableTasks = QuestTaskStore.get().gameplayTasks().stream()
                    .filter(candidate -> QuestRequirements.matches(player, candidate)
                            || candidate.id.equals(session.task().id))
                    .toList();
            int rankBefore = QuestProgression.snapshot(player).unlockedRank();
            QuestProgression.complete(player, session.task(), availableTasks);
            DialogueRuntime.queueTask(player, session.task(), QuestInlineDialogues.Phase.COMPLETED,
                    DialogueCategory.QUEST_COMPLETED);
            // A rank gain is found by comparing unlockedRank before and after
            // QuestProgression.complete.
            if (QuestProgression.snapshot(player).unlockedRank() > rankBefore) {
                DialogueRuntime.queue(player, "", DialogueCategory.RANK_UNLOCKED);
            }
            giveQuestReward(player, session.task());
            player.m_5661_(Component.m_237110_("message.hunting_quest.quest_complete_reward_dynamic", session.rewardDescription()), false);
            protectPlayer(player, 40);
            HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new QuestCompletionPacket(session.task().titleComponent()));
            PENDING_RETURNS.put(memberId, new PendingReturn(session.origins().get(memberId), session, cleanupArea));
            cleanupArea = false;
        }
    }

    /**
     * Iterates a copy because completeSession removes entries from ACTIVE_QUESTS during the loop.
     * A gather quest finishes once its online members together hold targetCount items above their
     * baselines; the items are taken, then the session completes.
     */
    private static void processGatherObjectives(MinecraftServer server) {
        for (QuestSession session : new ArrayList<>(uniqueSessions())) {
            if (session.task().questType() != QuestTasks.QuestType.GATHER
                    || session.gatheredItemCount(server) < session.task().targetCount) {
                continue;
            }
            session.consumeGatherItems(server);
            completeSession(server, session, null);
        }
    }

    /**
     * Like completeSession, but with no reward, the failure dialogue, the respawn point restored
     * here, and an immediate return (delay 0). The first online member's return owns the area
     * cleanup.
     */
    private static void failQuest(MinecraftServer server, QuestSession session) {
        if (session.bossBar() != null) session.bossBar().m_7706_();
        ServerLevel questLevel = server.m_129880_(session.dimension());
        if (questLevel != null) cleanupQuestTargets(questLevel, session, null);
        boolean cleanupArea = true;
        for (UUID memberId : session.memberIds()) {
            ACTIVE_QUESTS.remove(memberId);
            PENDING_INTROS.remove(memberId);
            PENDING_ABANDON_CONFIRMS.remove(memberId);
            PENDING_DEATH_FAILURES.remove(memberId);
            ServerPlayer member = server.m_6846_().m_11259_(memberId);
            if (member == null) continue;
            sendTargetClear(member);
            restoreRespawn(member, session);
            cleanupTemporarySupplies(member);
            DialogueRuntime.queueTask(member, session.task(), QuestInlineDialogues.Phase.FAILED,
                    DialogueCategory.QUEST_FAILED);
            member.m_5661_(Component.m_237115_("message.hunting_quest.quest_failed"), false);
            PENDING_RETURNS.put(memberId, new PendingReturn(session.origins().get(memberId), session, cleanupArea, 0));
            sendProgress(member, 0.03F, QuestLoadingStage.CLEANING_QUEST_AREA, 0, 1);
            cleanupArea = false;
        }
    }

    /**
     * An unknown reward item or a non-positive count gives no item. Experience is granted
     * separately when rewardExperience is positive.
     */
    private static void giveQuestReward(ServerPlayer player, QuestTaskConfig task) {
        Item reward = ForgeRegistries.ITEMS.getValue(task.rewardItemId());
        if (reward != null && task.rewardCount > 0) {
            giveItem(player, new ItemStack(reward, task.rewardCount));
        }
        if (task.rewardExperience > 0) {
            player.m_6749_(task.rewardExperience);
        }
    }

    /**
     * If m_36054_ returns false and the stack still holds items, whatever remains is dropped at
     * the player through m_36176_.
     */
    private static void giveItem(ServerPlayer player, ItemStack stack) {
        if (!player.m_150109_().m_36054_(stack) && !stack.m_41619_()) {
            player.m_36176_(stack, false);
        }
    }

    /**
     * Passes the origin's chunk coordinates (block coordinates shifted right by 4) to m_6325_
     * before moving, applies the stored respawn values, resets the same fields the arrival code
     * resets, and removes the recovery tag. If the origin level is missing, the player stays in
     * place and the tag is kept.
     */
    private static void returnPlayer(ServerPlayer player, QuestOrigin origin) {
        ServerLevel returnLevel = player.f_8924_.m_129880_(origin.dimension());
        if (returnLevel == null) {
            player.m_5661_(Component.m_237115_("message.hunting_quest.return_failed"), false);
            return;
        }
        BlockPos returnPos = BlockPos.m_274446_(origin.position());
        returnLevel.m_6325_(returnPos.m_123341_() >> 4, returnPos.m_123343_() >> 4);
        player.m_8999_(returnLevel, origin.position().f_82479_, origin.position().f_82480_, origin.position().f_82481_, origin.yRot(), origin.xRot());
        player.m_9158_(origin.respawnDimension(), origin.respawnPosition(), origin.respawnAngle(), origin.respawnForced(), false);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.getPersistentData().m_128473_(QUEST_RECOVERY);
    }

    // Finds the quest destination step by step over several server ticks.
    private static class QuestSearch {
        /**
         * The biome search widens by 1024 blocks per tick up to 128000, so it gives up after 125
         * ticks. The structure search widens by 64 chunks per tick up to 4096, giving up after 64
         * ticks. Preloading covers a 7x7 chunk square.
         */
        private static final int SAMPLE_SPACE = 64;
        private static final int RADIUS_STEP = 16 * SAMPLE_SPACE;
        private static final int MAX_RADIUS = 128 * 1000;
        private static final int STRUCTURE_RADIUS_STEP_CHUNKS = 64;
        private static final int MAX_STRUCTURE_RADIUS_CHUNKS = 4096;
        private static final int PRELOAD_RADIUS_CHUNKS = 3;
        /**
         * Search centre from chooseQuestSearchOrigin; also the tie-break reference in
         * chooseInteriorBiomePoint.
         */
        private final BlockPos origin;
        private final Map<UUID, QuestOrigin> returnOrigins;
        private final List<UUID> members;
        private final QuestTaskConfig task;
        private final UUID sessionId;
        /**
         * Measured in blocks for both search kinds; the structure search sets it to its chunk
         * radius times 16.
         */
        private int radius;
        private int structureRadiusChunks;
        private int checks;
        private Stage stage = Stage.INIT;
        /**
         * locatedPos is the raw biome or structure hit. targetPos is the chosen site: the interior
         * point after CHOOSING_SITE, the structure position, the preset spawn, or the fixed
         * main-island centre.
         */
        private BlockPos locatedPos;
        private BlockPos targetPos;
        /**
         * Preset-map points, plus whether each should be resolved onto the surface in
         * PREPARING_SURFACE.
         */
        private BlockPos presetTargetPos;
        private BlockPos presetCampPos;
        private boolean presetSpawnSurface;
        private boolean presetObjectiveSurface;
        private boolean presetCampSurface;
        private Holder<Structure> locatedStructure;
        /**
         * Preload cursor over chunk offsets -3 to 3, advancing z first, then x.
         */
        private int preloadX = -PRELOAD_RADIUS_CHUNKS;
        private int preloadZ = -PRELOAD_RADIUS_CHUNKS;
        private int preloadedChunks;
        private int builtInMapBlocks;
        /**
         * Starts at 1 and is kept at least 1, so the BUILDING_MAP progress never divides by zero.
         */
        private int builtInMapTotal = 1;
        private boolean failed;

        /**
         * Takes its own copies of the origins, members and task, so the caller's collections can
         * change without affecting the search.
         */
        private QuestSearch(BlockPos origin, Map<UUID, QuestOrigin> returnOrigins, List<UUID> members,
                            QuestTaskConfig task, UUID sessionId) {
            this.origin = origin;
            this.returnOrigins = new HashMap<>(returnOrigins);
            this.members = new ArrayList<>(members);
            this.task = task.copy();
            this.sessionId = sessionId;
            this.radius = 0;
            this.checks = 0;
        }

        /**
         * Returns a fresh copy on every call, so callers cannot alter the search's task.
         */
        private QuestTaskConfig task() {
            return task.copy();
        }

        private Map<UUID, QuestOrigin> returnOrigins() {
            return returnOrigins;
        }

        private UUID sessionId() {
            return sessionId;
        }

        private BlockPos targetPosition(BlockPos fallback) {
            return presetTargetPos == null ? fallback : presetTargetPos;
        }

        private BlockPos campPosition(BlockPos fallback) {
            return presetCampPos == null ? fallback : presetCampPos;
        }

        /**
         * Only preset-map searches hold a reservation, which requestReset releases for this
         * session id; other searches need no cleanup.
         */
        private void cancel(MinecraftServer server) {
            if (task.questDestinationMode() == QuestDestinationMode.PRESET_MAP) {
                QuestMapRuntime.requestReset(server, task.presetMap, sessionId);
            }
        }

        private List<ServerPlayer> onlineMembers(MinecraftServer server) {
            List<ServerPlayer> online = new ArrayList<>();
            for (UUID memberId : members) {
                ServerPlayer member = server.m_6846_().m_11259_(memberId);
                if (member != null) online.add(member);
            }
            return online;
        }

        /**
         * The origin is dropped as well, so this search never returns a player who left it; the
         * result tells whether the player was a member.
         */
        private boolean removeMember(UUID memberId) {
            returnOrigins.remove(memberId);
            return members.remove(memberId);
        }

        private boolean hasMembers() {
            return !members.isEmpty();
        }

        private boolean hasMember(UUID memberId) {
            return members.contains(memberId);
        }

        /**
         * Does at most one stage of work per call and returns the arrival position only from
         * PREPARING_SURFACE. Any failure sets failed and returns empty.
         */
        private Optional<BlockPos> tick(ServerLevel level) {
            if (stage == Stage.INIT) {
                if (task.questDestinationMode() == QuestDestinationMode.PRESET_MAP) {
                    QuestMapManifest map = QuestMapStore.find(task.presetMap).orElse(null);
                    QuestMapPoint spawn = map == null ? null : map.playerSpawn;
                    List<QuestMapPoint> objectives = map == null ? List.of() : map.objectivePoints();
                    List<QuestMapEntityPoint> dedicated = map == null || map.entityPoints == null ? List.of()
                            : map.entityPoints.stream()
                            .filter(point -> point.entity.equals(task.targetId().toString())).toList();
                    List<QuestMapStructurePlacement> structures = map == null || map.structurePlacements == null
                            || task.structureId().isEmpty() ? List.of() : map.structurePlacements.stream()
                            .filter(placement -> placement.structure.equals(task.structureId().get().toString()))
                            .toList();
                    // A preset needs an enabled map, a player spawn and at least one objective
                    // candidate.
                    if (map != null && map.enabled && spawn != null
                            && (!structures.isEmpty() || !dedicated.isEmpty() || !objectives.isEmpty())) {
                        // Objective candidates: structure placements first, then entity points, then generic objective points.
                        int pointCount = !structures.isEmpty() ? structures.size()
                                : dedicated.isEmpty() ? objectives.size()
                                : dedicated.size();
                        // The session id picks the objective, so a given session always gets the
                        // same point. Example: a hash of -7 with three candidates gives floorMod
                        // 2, the third candidate.
                        int objectiveIndex = Math.floorMod(sessionId.hashCode(), pointCount);
                        targetPos = BlockPos.m_274561_(spawn.x, spawn.y, spawn.z);
                        if (!structures.isEmpty()) {
                            QuestMapStructurePlacement objective = structures.get(objectiveIndex);
                            presetTargetPos = new BlockPos(objective.x, objective.y, objective.z);
                            presetObjectiveSurface = false;
                        } else if (dedicated.isEmpty()) {
                            QuestMapPoint objective = objectives.get(objectiveIndex);
                            presetTargetPos = BlockPos.m_274561_(objective.x, objective.y, objective.z);
                            presetObjectiveSurface = objective.surface;
                        } else {
                            QuestMapEntityPoint objective = dedicated.get(objectiveIndex);
                            presetTargetPos = BlockPos.m_274561_(objective.x, objective.y, objective.z);
                            presetObjectiveSurface = false;
                        }
                        QuestMapPoint camp = map.campPoint;
                        // Without an authored camp point, the camp sits at the player spawn.
                        presetCampPos = camp == null ? targetPos
                                : BlockPos.m_274561_(camp.x, camp.y, camp.z);
                        presetSpawnSurface = spawn.surface;
                        presetCampSurface = camp != null && camp.surface;
                        // All three points must lie inside the map's bounds, or the search fails.
                        if (!map.contains(targetPos) || !map.contains(presetTargetPos)
                                || !map.contains(presetCampPos)) {
                            failed = true;
                            return Optional.empty();
                        }
                        HuntingQuest.LOGGER.info("Quest {} selected authored target {}/{} at {} in map {}",
                                task.id, objectiveIndex + 1, pointCount, presetTargetPos, map.id);
                        stage = Stage.PRELOADING;
                    } else {
                        failed = true;
                    }
                    return Optional.empty();
                }
                // The fixed-centre case of isMainIslandDragonQuest skips locating entirely and
                // goes straight to preloading.
                if (isMainIslandDragonQuest()) {
                    targetPos = new BlockPos(64, 64, 0);
                    locatedPos = targetPos;
                    stage = Stage.PRELOADING;
                    HuntingQuest.LOGGER.info("Quest {} uses fixed End main-island search center {}", task.id, targetPos);
                    return Optional.empty();
                }
                Optional<ResourceLocation> structureId = task.structureId();
                // An unknown structure id fails at once; a known one is searched in
                // LOCATING_STRUCTURE.
                if (structureId.isPresent()) {
                    Registry<Structure> structureRegistry = level.m_9598_().m_175515_(Registries.f_256944_);
                    ResourceKey<Structure> structureKey = ResourceKey.m_135785_(Registries.f_256944_, structureId.get());
                    Optional<? extends Holder<Structure>> holder = structureRegistry.m_203636_(structureKey);
                    if (holder.isEmpty()) {
                        HuntingQuest.LOGGER.warn("Quest {} requested unknown structure {}", task.id, structureId.get());
                        failed = true;
                        return Optional.empty();
                    }
                    locatedStructure = holder.get();
                    stage = Stage.LOCATING_STRUCTURE;
                    return Optional.empty();
                }
                // Lists the target biomes that the generator's biome source can produce. If there
                // are none, the biome can never be found, so the search fails before any location
                // work.
                String matchingBiomes = level.m_7726_().m_8481_().m_62218_()
                        .m_207840_().stream()
                        .filter(this::matchesBiome)
                        .map(QuestSearch::biomeId)
                        .collect(Collectors.joining(", "));
                HuntingQuest.LOGGER.info("Quest {} target biome {} available to biome source: {}",
                        task.id, task.biome, matchingBiomes.isEmpty() ? "<none>" : matchingBiomes);
                if (matchingBiomes.isEmpty()) {
                    failed = true;
                    return Optional.empty();
                }
                stage = Stage.LOCATING;
                return Optional.empty();
            }
            if (stage == Stage.LOCATING_STRUCTURE) {
                // Example: on the third tick the radius is 192 chunks, reported as 3072 blocks.
                // The search gives up once 4096 chunks have been tried.
                structureRadiusChunks += STRUCTURE_RADIUS_STEP_CHUNKS;
                radius = structureRadiusChunks * 16;
                checks++;
                Pair<BlockPos, Holder<Structure>> located = level.m_7726_().m_8481_()
                        .m_223037_(level, HolderSet.m_205809_(locatedStructure), origin, structureRadiusChunks, true);
                if (located == null) {
                    if (structureRadiusChunks >= MAX_STRUCTURE_RADIUS_CHUNKS) failed = true;
                    return Optional.empty();
                }
                locatedPos = located.getFirst();
                locatedStructure = located.getSecond();
                targetPos = locatedPos;
                HuntingQuest.LOGGER.info("Located quest structure {} near {}", task.structure, locatedPos);
                stage = Stage.PRELOADING;
                return Optional.empty();
            }
            if (stage == Stage.LOCATING) {
                // Example: the tenth tick searches 10240 blocks out; reaching 128000 without a hit
                // fails the search.
                radius += RADIUS_STEP;
                checks++;
                Pair<BlockPos, Holder<Biome>> located = level.m_215069_(this::matchesBiome, origin, radius, SAMPLE_SPACE, 64);
                if (located == null) {
                    if (radius >= MAX_RADIUS) failed = true;
                    return Optional.empty();
                }
                locatedPos = located.getFirst();
                HuntingQuest.LOGGER.info("Located quest biome {} near {}", biomeId(located.getSecond()), locatedPos);
                stage = Stage.CHOOSING_SITE;
                return Optional.empty();
            }
            if (stage == Stage.CHOOSING_SITE) {
                // The biome hit can lie at the biome's edge; chooseInteriorBiomePoint moves the
                // site towards a point more surrounded by the biome.
                targetPos = chooseInteriorBiomePoint(level, locatedPos);
                HuntingQuest.LOGGER.info("Selected quest site inside {} near {}", task.biome, targetPos);
                stage = Stage.PRELOADING;
                return Optional.empty();
            }
            if (stage == Stage.PRELOADING) {
                // Once the cursor passes the last row, a built-in preset map that is not yet built
                // moves to BUILDING_MAP; every other search moves to PREPARING_SURFACE.
                preloadSomeChunks(level, targetPos);
                if (preloadX > PRELOAD_RADIUS_CHUNKS) {
                    QuestMapManifest map = task.questDestinationMode() == QuestDestinationMode.PRESET_MAP
                            ? QuestMapStore.find(task.presetMap).orElse(null) : null;
                    stage = map != null && map.builtIn && !QuestBuiltInTerrain.isReady(level, map)
                            ? Stage.BUILDING_MAP : Stage.PREPARING_SURFACE;
                }
                return Optional.empty();
            }
            if (stage == Stage.BUILDING_MAP) {
                QuestMapManifest map = QuestMapStore.find(task.presetMap).orElse(null);
                if (map == null || !map.builtIn) {
                    failed = true;
                    return Optional.empty();
                }
                // Builds up to 4096 blocks per tick and keeps the counts for progress reports.
                QuestBuiltInTerrain.BuildProgress progress = QuestBuiltInTerrain.buildSome(level, map, 4096);
                builtInMapBlocks = progress.current();
                builtInMapTotal = Math.max(1, progress.total());
                if (progress.complete()) stage = Stage.PREPARING_SURFACE;
                return Optional.empty();
            }
            if (stage == Stage.PREPARING_SURFACE) {
                // Preset maps resolve all three authored points and return the spawn as the
                // arrival; no safety search applies.
                if (task.questDestinationMode() == QuestDestinationMode.PRESET_MAP) {
                    targetPos = QuestMapSurface.resolveArrival(level, targetPos, presetSpawnSurface);
                    presetTargetPos = QuestMapSurface.resolve(level, presetTargetPos, presetObjectiveSurface);
                    presetCampPos = QuestMapSurface.resolveArrival(level, presetCampPos, presetCampSurface);
                    return Optional.of(targetPos);
                }
                // Natural destinations need a safe approach: near the structure's bounds, or a
                // surface in the target biome near the site. Finding none fails the search.
                Optional<BlockPos> natural = task.structureId().isPresent()
                        ? findStructureApproachSurface(level, targetPos, locatedStructure.m_203334_())
                        : findNearbySafeSurface(level, targetPos);
                if (natural.isEmpty()) {
                    HuntingQuest.LOGGER.warn("Quest {} found destination {} near {}, but no safe approach point",
                            task.id, task.structureId().map(ResourceLocation::toString).orElse(task.biome), targetPos);
                    failed = true;
                }
                return natural;
            }
            return Optional.empty();
        }

        /**
         * True only for a hunt in the Level.f_46430_ dimension whose target id is the registry key
         * of EntityType.f_20565_.
         */
        private boolean isMainIslandDragonQuest() {
            return task.dimensionKey().equals(Level.f_46430_)
                    && task.questType() == QuestTasks.QuestType.HUNT
                    && task.targetId().equals(ForgeRegistries.ENTITY_TYPES.getKey(EntityType.f_20565_));
        }

        // Looks for a safe spot just outside the structure's bounds, or inside it for underground structures.
        private Optional<BlockPos> findStructureApproachSurface(ServerLevel level, BlockPos located, Structure structure) {
            boolean aquatic = isAquaticStructure();
            // If the start at the located position is not valid, the first valid start of the same
            // structure referencing that chunk is used. With no valid start, only the ring search
            // below runs.
            StructureStart start = level.m_215010_().m_220494_(located, structure);
            if (!start.m_73603_()) {
                start = level.m_215010_().m_220477_(new ChunkPos(located), candidateStructure -> candidateStructure == structure).stream()
                        .filter(StructureStart::m_73603_)
                        .findFirst()
                        .orElse(StructureStart.f_73561_);
            }
            if (start.m_73603_()) {
                BoundingBox box = start.m_73601_();
                if (!aquatic && isUndergroundStructure(level, box)) {
                    return findUndergroundStructureSurface(level, box, located);
                }
                // Candidates lie 24 blocks outside the box: the midpoints of its four sides, then
                // two opposite corners. Example: a box spanning x 100 to 140 has centre x 120 and
                // a candidate at x 76.
                int padding = 24;
                int centerX = (box.m_162395_() + box.m_162399_()) / 2;
                int centerZ = (box.m_162398_() + box.m_162401_()) / 2;
                int[][] candidates = {
                        {box.m_162395_() - padding, centerZ}, {box.m_162399_() + padding, centerZ},
                        {centerX, box.m_162398_() - padding}, {centerX, box.m_162401_() + padding},
                        {box.m_162395_() - padding, box.m_162398_() - padding}, {box.m_162399_() + padding, box.m_162401_() + padding}
                };
                for (int[] candidate : candidates) {
                    Optional<BlockPos> safe = findStructureApproachAt(level, candidate[0], candidate[1], aquatic);
                    if (safe.isPresent()) return safe;
                }
            }
            // Fallback rings around the located position, from 48 to 160 blocks in 16-block steps,
            // with eight points each: a 3x3 pattern without its centre.
            for (int distance = 48; distance <= 160; distance += 16) {
                for (int dx = -distance; dx <= distance; dx += distance) {
                    for (int dz = -distance; dz <= distance; dz += distance) {
                        if (dx == 0 && dz == 0) continue;
                        Optional<BlockPos> safe = findStructureApproachAt(level, located.m_123341_() + dx, located.m_123343_() + dz, aquatic);
                        if (safe.isPresent()) return safe;
                    }
                }
            }
            return Optional.empty();
        }

        /**
         * Searches inside the box, inset by one block where it is wider than two, clipped to 48
         * blocks around the located point, from two below the box to three above it, on every
         * second x and z. Scanning upward returns the lowest spot first, and more than 120000
         * checks gives up.
         */
        private Optional<BlockPos> findUndergroundStructureSurface(ServerLevel level, BoundingBox box, BlockPos located) {
            int insetX = box.m_71056_() > 2 ? 1 : 0;
            int insetZ = box.m_71058_() > 2 ? 1 : 0;
            int minX = Math.max(box.m_162395_() + insetX, located.m_123341_() - 48);
            int maxX = Math.min(box.m_162399_() - insetX, located.m_123341_() + 48);
            int minZ = Math.max(box.m_162398_() + insetZ, located.m_123343_() - 48);
            int maxZ = Math.min(box.m_162401_() - insetZ, located.m_123343_() + 48);
            int minY = Math.max(level.m_141937_() + 2, box.m_162396_() - 2);
            int maxY = Math.min(level.m_151558_() - 3, box.m_162400_() + 3);
            int checks = 0;
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x += 2) {
                    for (int z = minZ; z <= maxZ; z += 2) {
                        if (++checks > 120_000) return Optional.empty();
                        BlockPos feet = new BlockPos(x, y, z);
                        if (isStructureInteriorSurface(level, feet)) return Optional.of(feet);
                    }
                }
            }
            return Optional.empty();
        }

        /**
         * Stricter about headroom than isNaturalQuestSurface: the three blocks from the feet up
         * must be actual air with no fluid.
         */
        private boolean isStructureInteriorSurface(ServerLevel level, BlockPos feet) {
            BlockPos ground = feet.m_7495_();
            BlockState groundState = level.m_8055_(ground);
            if (!level.m_6857_().m_61937_(feet)
                    || groundState.m_60795_()
                    || !groundState.m_60783_(level, ground, Direction.UP)
                    || !level.m_6425_(ground).m_76178_()) return false;
            for (int dy = 0; dy <= 2; dy++) {
                BlockPos column = feet.m_6630_(dy);
                if (!level.m_8055_(column).m_60795_() || !level.m_6425_(column).m_76178_()) return false;
            }
            return true;
        }

        /**
         * Some structure paths count as underground by name alone. Otherwise the box top must lie
         * more than 12 blocks below the natural surface at the box centre. Example: a top of 40
         * and a surface of 60 give 52 < 60, so underground.
         */
        private boolean isUndergroundStructure(ServerLevel level, BoundingBox box) {
            String path = task.structureId().map(ResourceLocation::m_135815_).orElse("");
            if (path.contains("ancient_city") || path.contains("stronghold") || path.contains("mineshaft")
                    || path.contains("buried_treasure") || path.contains("bastion") || path.contains("fortress")) {
                return true;
            }
            int centerX = (box.m_162395_() + box.m_162399_()) / 2;
            int centerZ = (box.m_162398_() + box.m_162401_()) / 2;
            return findNaturalSafeSurface(level, centerX, centerZ)
                    .map(surface -> box.m_162400_() + 12 < surface.m_123342_())
                    .orElse(false);
        }

        /**
         * Aquatic structures try an open-water spot first and fall back to land.
         */
        private Optional<BlockPos> findStructureApproachAt(ServerLevel level, int x, int z, boolean aquatic) {
            if (aquatic) {
                Optional<BlockPos> water = findOpenWaterSurface(level, x, z);
                if (water.isPresent()) return water;
            }
            return findNaturalSafeSurface(level, x, z);
        }

        /**
         * Decided only by substrings of the structure id's path.
         */
        private boolean isAquaticStructure() {
            return task.structureId().map(id -> {
                String path = id.m_135815_();
                return path.contains("monument") || path.contains("ocean_ruin") || path.contains("shipwreck");
            }).orElse(false);
        }

        /**
         * An unbound holder has no key and never matches.
         */
        private boolean matchesBiome(Holder<Biome> biome) {
            return biome.m_203543_().map(key -> key.m_135782_().equals(task.biomeId())).orElse(false);
        }

        private static String biomeId(Holder<Biome> biome) {
            return biome.m_203543_().map(key -> key.m_135782_().toString()).orElse("<unknown>");
        }

        /**
         * Square rings from radius 0 to 512 in steps of 8, checking only border cells, nearest
         * ring first; radius 0 checks the centre itself.
         */
        private Optional<BlockPos> findNearbySafeSurface(ServerLevel level, BlockPos center) {
            for (int r = 0; r <= 512; r += 8) {
                for (int dx = -r; dx <= r; dx += 8) {
                    for (int dz = -r; dz <= r; dz += 8) {
                        if (Math.abs(dx) != r && Math.abs(dz) != r) {
                            continue;
                        }
                        Optional<BlockPos> safe =
                                findTargetBiomeSafeSurface(level, center.m_123341_() + dx, center.m_123343_() + dz, center.m_123342_());
                        if (safe.isPresent()) {
                            return safe;
                        }
                    }
                }
            }
            return Optional.empty();
        }

        /**
         * A surface spot must itself be in the target biome. For cave-like biomes, a vertical scan
         * of up to 64 blocks around preferredY follows, alternating up and down, with each spot
         * biome-checked.
         */
        private Optional<BlockPos> findTargetBiomeSafeSurface(ServerLevel level, int x, int z, int preferredY) {
            Optional<BlockPos> surface = findNaturalSafeSurface(level, x, z);
            if (surface.isPresent() && matchesBiomeAt(level, surface.get())) {
                return surface;
            }
            if (!isUndergroundBiome()) {
                return Optional.empty();
            }
            int minY = Math.max(level.m_141937_() + 2, preferredY - 64);
            int maxY = Math.min(level.m_151558_() - 4, preferredY + 64);
            for (int offset = 0; offset <= 64; offset++) {
                int upY = preferredY + offset;
                if (upY <= maxY) {
                    BlockPos feet = new BlockPos(x, upY, z);
                    if (matchesBiomeAt(level, feet) && isNaturalQuestSurface(level, feet, feet.m_7495_())) {
                        return Optional.of(feet);
                    }
                }
                int downY = preferredY - offset;
                if (offset > 0 && downY >= minY) {
                    BlockPos feet = new BlockPos(x, downY, z);
                    if (matchesBiomeAt(level, feet) && isNaturalQuestSurface(level, feet, feet.m_7495_())) {
                        return Optional.of(feet);
                    }
                }
            }
            return Optional.empty();
        }

        /**
         * Decided only by substrings of the biome id's path.
         */
        private boolean isUndergroundBiome() {
            String path = task.biomeId().m_135815_();
            return path.contains("deep_dark") || path.contains("cave") || path.contains("cavern")
                    || path.contains("underground");
        }

        private boolean matchesBiomeAt(ServerLevel level, BlockPos pos) {
            return matchesBiome(level.m_204166_(pos));
        }

        // Moves from the biome edge towards the point most surrounded by the target biome.
        private BlockPos chooseInteriorBiomePoint(ServerLevel level, BlockPos edge) {
            // Candidates form a 33x33 grid, every 64 blocks within 1024 of the edge, at the edge's
            // height, and only those in the biome are scored. Ties go to the candidate nearer the
            // search origin, and if no candidate matches, the edge itself is kept. The best
            // possible score is 81.
            BlockPos best = edge;
            int bestScore = -1;
            for (int dx = -1024; dx <= 1024; dx += 64) {
                for (int dz = -1024; dz <= 1024; dz += 64) {
                    BlockPos candidate = edge.m_7918_(dx, 0, dz);
                    if (matchesBiomeAt(level, candidate)) {
                        int score = biomeInteriorScore(level, candidate);
                        if (score > bestScore || score == bestScore && origin.m_123331_(candidate) < origin.m_123331_(best)) {
                            best = candidate;
                            bestScore = score;
                        }
                    }
                }
            }
            return best;
        }

        /**
         * Samples a 9x9 grid every 64 blocks within 256 of the centre, so at most 81 hits, asking
         * the biome source directly rather than the level, with positions converted by
         * QuartPos.m_175400_.
         */
        private int biomeInteriorScore(ServerLevel level, BlockPos center) {
            int score = 0;
            int sampleY = QuartPos.m_175400_(center.m_123342_());
            for (int dx = -256; dx <= 256; dx += 64) {
                for (int dz = -256; dz <= 256; dz += 64) {
                    Holder<Biome> biome = level.m_7726_().m_8481_().m_62218_().m_203407_(
                            QuartPos.m_175400_(center.m_123341_() + dx), sampleY,
                            QuartPos.m_175400_(center.m_123343_() + dz), level.m_7726_().m_214994_().m_224579_());
                    if (matchesBiome(biome)) score++;
                }
            }
            return score;
        }

        /**
         * Loads four chunks per call, walking z then x across the 7x7 square centred on the
         * target's chunk; the 49 chunks take 13 calls.
         */
        private void preloadSomeChunks(ServerLevel level, BlockPos center) {
            int centerChunkX = center.m_123341_() >> 4;
            int centerChunkZ = center.m_123343_() >> 4;
            int budget = 4;
            while (budget-- > 0 && preloadX <= PRELOAD_RADIUS_CHUNKS) {
                level.m_6325_(centerChunkX + preloadX, centerChunkZ + preloadZ);
                preloadedChunks++;
                preloadZ++;
                if (preloadZ > PRELOAD_RADIUS_CHUNKS) {
                    preloadZ = -PRELOAD_RADIUS_CHUNKS;
                    preloadX++;
                }
            }
        }

        /**
         * Maps each stage to a slice of the bar: locating fills 0.08 to 0.45 by radius, preloading
         * 0.60 to 0.88, and map building 0.60 to 0.93. Example: a biome radius of 32000 gives 0.08
         * + 0.25 × 0.37, about 0.17.
         */
        private float progress() {
            if (stage == Stage.INIT) return 0.03F;
            if (stage == Stage.LOCATING) return Math.min(0.45F, 0.08F + (radius / (float) MAX_RADIUS) * 0.37F);
            if (stage == Stage.LOCATING_STRUCTURE) return Math.min(0.45F, 0.08F + (structureRadiusChunks / (float) MAX_STRUCTURE_RADIUS_CHUNKS) * 0.37F);
            if (stage == Stage.CHOOSING_SITE) return 0.55F;
            if (stage == Stage.PRELOADING) {
                int total = (PRELOAD_RADIUS_CHUNKS * 2 + 1) * (PRELOAD_RADIUS_CHUNKS * 2 + 1);
                return Math.min(0.88F, 0.60F + (preloadedChunks / (float) total) * 0.28F);
            }
            if (stage == Stage.PREPARING_SURFACE) return 0.94F;
            if (stage == Stage.BUILDING_MAP) {
                return Math.min(0.93F, 0.60F + builtInMapBlocks / (float) builtInMapTotal * 0.33F);
            }
            return 0.0F;
        }

        private QuestLoadingStage loadingStage() {
            return switch (stage) {
                case INIT -> QuestLoadingStage.PREPARING;
                case LOCATING -> QuestLoadingStage.LOCATING_BIOME;
                case LOCATING_STRUCTURE -> QuestLoadingStage.LOCATING_STRUCTURE;
                case CHOOSING_SITE -> QuestLoadingStage.CHOOSING_SITE;
                case PRELOADING -> QuestLoadingStage.PRELOADING_DESTINATION;
                case BUILDING_MAP -> QuestLoadingStage.PREPARING_BATTLEFIELD;
                case PREPARING_SURFACE -> QuestLoadingStage.FINDING_SAFE_POSITION;
            };
        }

        /**
         * The structure radius is reported in blocks, matching stageTotal's chunk limit times 16.
         */
        private int stageCurrent() {
            return switch (stage) {
                case LOCATING, LOCATING_STRUCTURE -> radius;
                case PRELOADING -> preloadedChunks;
                case BUILDING_MAP -> builtInMapBlocks;
                default -> 0;
            };
        }

        private int stageTotal() {
            return switch (stage) {
                case LOCATING -> MAX_RADIUS;
                case LOCATING_STRUCTURE -> MAX_STRUCTURE_RADIUS_CHUNKS * 16;
                case PRELOADING -> (PRELOAD_RADIUS_CHUNKS * 2 + 1) * (PRELOAD_RADIUS_CHUNKS * 2 + 1);
                case BUILDING_MAP -> builtInMapTotal;
                default -> 1;
            };
        }

        private int radius() {
            return radius;
        }

        private int samples() {
            return checks;
        }

        private boolean failed() {
            return failed;
        }

        private enum Stage {
            INIT,
            LOCATING,
            LOCATING_STRUCTURE,
            CHOOSING_SITE,
            PRELOADING,
            BUILDING_MAP,
            PREPARING_SURFACE
        }
    }

    /**
     * Brings one player home in phases: an optional delay, a one-time area cleanup if this return
     * owns it, then chunk preloading around the origin.
     */
    private static class PendingReturn {
        /**
         * 600 ticks, matching the 30 seconds shown to the player.
         */
        private static final int RETURN_DELAY_TICKS = 20 * 30;
        private static final int RETURN_DELAY_SECONDS = 30;
        private static final int PRELOAD_RADIUS_CHUNKS = 3;
        private final QuestOrigin origin;
        private final QuestSession session;
        /**
         * Only one return per session gets true, so the shared area is cleaned once.
         */
        private final boolean cleanupArea;
        private int ticksLeft;
        private int preloadX = -PRELOAD_RADIUS_CHUNKS;
        private int preloadZ = -PRELOAD_RADIUS_CHUNKS;
        private int preloadedChunks;
        private boolean cleanupDone;

        /**
         * The default delay applies to successful completions; abandonment and failure pass 0.
         */
        private PendingReturn(QuestOrigin origin, QuestSession session, boolean cleanupArea) {
            this(origin, session, cleanupArea, RETURN_DELAY_TICKS);
        }

        private PendingReturn(QuestOrigin origin, QuestSession session, boolean cleanupArea, int delayTicks) {
            this.origin = origin;
            this.session = session;
            this.cleanupArea = cleanupArea;
            this.ticksLeft = delayTicks;
        }

        private QuestOrigin origin() {
            return origin;
        }

        private boolean waiting() {
            return ticksLeft > 0;
        }

        private void tickWait() {
            ticksLeft--;
        }

        /**
         * True at each whole second of the remaining wait.
         */
        private boolean shouldReportWait() {
            return ticksLeft % 20 == 0;
        }

        /**
         * Rounds up: 21 ticks left report 2 seconds, 20 report 1.
         */
        private int remainingSeconds() {
            return Math.max(0, (ticksLeft + 19) / 20);
        }

        /**
         * The same four-chunks-per-call walk as in QuestSearch, centred on the chunk of the origin
         * position.
         */
        private void preloadSomeChunks(ServerLevel level) {
            BlockPos returnPos = BlockPos.m_274446_(origin.position());
            int centerChunkX = returnPos.m_123341_() >> 4;
            int centerChunkZ = returnPos.m_123343_() >> 4;
            int budget = 4;
            while (budget-- > 0 && preloadX <= PRELOAD_RADIUS_CHUNKS) {
                level.m_6325_(centerChunkX + preloadX, centerChunkZ + preloadZ);
                preloadedChunks++;
                preloadZ++;
                if (preloadZ > PRELOAD_RADIUS_CHUNKS) {
                    preloadZ = -PRELOAD_RADIUS_CHUNKS;
                    preloadX++;
                }
            }
        }

        private boolean ready() {
            return preloadX > PRELOAD_RADIUS_CHUNKS;
        }

        private int preloadedChunks() {
            return preloadedChunks;
        }

        private int totalChunks() {
            return (PRELOAD_RADIUS_CHUNKS * 2 + 1) * (PRELOAD_RADIUS_CHUNKS * 2 + 1);
        }

        /**
         * Shows 0.06 while owned cleanup is pending, then rises from 0.14 to 0.96 over the 49
         * chunks. Example: 24 of 49 gives about 0.54.
         */
        private float progress() {
            if (cleanupArea && !cleanupDone) {
                return 0.06F;
            }
            return Math.min(0.96F, 0.14F + (preloadedChunks / (float) totalChunks()) * 0.82F);
        }

        /**
         * A return that does not own cleanup counts as done at once.
         */
        private boolean cleanupDone() {
            return cleanupDone || !cleanupArea;
        }

        /**
         * Idempotent. A non-owning return only marks itself done, and the session also guards its
         * own cleanup.
         */
        private void cleanupQuestArea(MinecraftServer server) {
            if (cleanupDone || !cleanupArea) {
                cleanupDone = true;
                return;
            }
            session.cleanupQuestArea(server);
            cleanupDone = true;
        }
    }

    /**
     * State of one running quest, shared by all members through ACTIVE_QUESTS. The origins map
     * doubles as the member list: removeMember shrinks it, and broadcasting, the boss bar, gather
     * counting and completion all iterate it.
     */
    private static class QuestSession {
        private final Map<UUID, QuestOrigin> origins;
        private final ResourceKey<Level> dimension;
        private final List<UUID> targetMobs;
        private final List<CampBlock> campBlocks;
        private final BlockPos campSpawn;
        private final BlockPos battlefieldCenter;
        private final QuestTaskConfig task;
        private final long originalDayTime;
        private final long timeAppliedAtGameTime;
        private final UUID mapSessionId;
        /**
         * Original states of the battlefield blocks that players changed, keeping only the first
         * change per position.
         */
        private final Map<BlockPos, BlockState> battlefieldBlocks = new LinkedHashMap<>();
        /**
         * deathCounts is per member and capped by recordDeath; gatherBaselines holds each member's
         * target item count at the start.
         */
        private final Map<UUID, Integer> deathCounts = new HashMap<>();
        private final Map<UUID, Integer> gatherBaselines = new HashMap<>();
        /**
         * One bar per session. m_8321_ sets it false in the constructor and true when
         * triggerBossBar first runs for a hunt.
         */
        private final ServerBossEvent bossBar = new ServerBossEvent(Component.m_237115_("bossbar.hunting_quest.quest_target"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
        private boolean bossBarTriggered;
        /**
         * Guards cleanupQuestArea so the camp, battlefield and clock are restored only once,
         * whichever path gets there first.
         */
        private boolean cleanupDone;
        /**
         * Hunt kills so far, capped at targetCount.
         */
        private int huntedCount;

        private QuestSession(Map<UUID, QuestOrigin> origins, ResourceKey<Level> dimension, List<UUID> targetMobs,
                             List<CampBlock> campBlocks, BlockPos campSpawn, BlockPos battlefieldCenter, QuestTaskConfig task,
                             long originalDayTime, long timeAppliedAtGameTime, UUID mapSessionId) {
            this.origins = origins;
            this.dimension = dimension;
            this.targetMobs = targetMobs;
            this.campBlocks = campBlocks;
            this.campSpawn = campSpawn;
            this.battlefieldCenter = battlefieldCenter;
            this.task = task.copy();
            this.originalDayTime = originalDayTime;
            this.timeAppliedAtGameTime = timeAppliedAtGameTime;
            this.mapSessionId = mapSessionId;
            bossBar.m_8321_(false);
        }

        private QuestTaskConfig task() {
            return task;
        }

        private Map<UUID, QuestOrigin> origins() {
            return origins;
        }

        /**
         * A copy, so callers can remove map entries while iterating over it.
         */
        private List<UUID> memberIds() {
            return new ArrayList<>(origins.keySet());
        }

        private ResourceKey<Level> dimension() {
            return dimension;
        }

        private List<UUID> targetMobs() {
            return targetMobs;
        }

        private List<CampBlock> campBlocks() {
            return campBlocks;
        }

        private BlockPos campSpawn() {
            return campSpawn;
        }

        /**
         * Clears the flag set by markQuestTarget on living targets within 24 blocks of the player,
         * when m_142038_ reports it set.
         */
        private void clearTargetGlowNear(ServerLevel level, Vec3 playerPos) {
            for (UUID targetId : targetMobs) {
                Entity target = level.m_8791_(targetId);
                if (target instanceof LivingEntity living
                        && living.m_6084_()
                        && living.m_142038_()
                        && living.m_20238_(playerPos) <= TARGET_GLOW_CLEAR_DISTANCE_SQR) {
                    living.m_146915_(false);
                }
            }
        }

        // Shows particles above distant targets only; close ones need no marker.
        private void sendFallbackTargetMarker(ServerPlayer player, ServerLevel level, LivingEntity target) {
            if (target.m_20280_(player) <= TARGET_GLOW_CLEAR_DISTANCE_SQR) {
                return;
            }
            // Sends three particles just above the target's head, spread by 0.3 of its width but
            // at least 0.15, for this player only.
            level.m_8624_(player, ParticleTypes.f_175827_, true,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.35D, target.m_20189_(),
                    3,
                    Math.max(0.15D, target.m_20205_() * 0.3D), 0.12D,
                    Math.max(0.15D, target.m_20205_() * 0.3D), 0.0D);
        }

        /**
         * Example: a block 90 blocks away horizontally at the centre's height gives 8100 <= 9216
         * and is inside; at 100 blocks, 10000 is outside.
         */
        private boolean isBattlefieldBlock(BlockPos pos) {
            if (pos.m_123331_(battlefieldCenter) > BATTLEFIELD_RADIUS * BATTLEFIELD_RADIUS) {
                return false;
            }
            return Math.abs(pos.m_123342_() - battlefieldCenter.m_123342_()) <= BATTLEFIELD_HEIGHT;
        }

        // Only the first recorded state per position is kept so cleanup restores the original block.
        private void recordBattlefieldChange(BlockPos pos, BlockState oldState) {
            // Camp positions are skipped because cleanupCamp restores them.
            if (!isBattlefieldBlock(pos) || isCampBlock(pos) || battlefieldBlocks.containsKey(pos)) {
                return;
            }
            battlefieldBlocks.put(pos.m_7949_(), oldState);
        }

        /**
         * Releases the preset map and undoes the camp first. If the level is loaded, it then
         * restores battlefield blocks, removes supply drops, and restores the clock unless another
         * session in the dimension overrides the time.
         */
        private void cleanupQuestArea(MinecraftServer server) {
            if (cleanupDone) {
                return;
            }
            cleanupDone = true;
            if (task.questDestinationMode() == QuestDestinationMode.PRESET_MAP) {
                QuestMapRuntime.requestReset(server, task.presetMap, mapSessionId);
            }
            cleanupCamp(server, dimension, campBlocks);
            ServerLevel level = server.m_129880_(dimension);
            if (level == null) {
                return;
            }
            cleanupBattlefield(level);
            cleanupDrops(level);
            if (!hasOtherTimedQuest(this)) {
                restoreQuestTime(level, task, originalDayTime, timeAppliedAtGameTime);
            }
        }

        private void cleanupBattlefield(ServerLevel level) {
            if (battlefieldBlocks.isEmpty()) {
                return;
            }
            List<Map.Entry<BlockPos, BlockState>> blocks = new ArrayList<>(battlefieldBlocks.entrySet());
            // Restore from the bottom up so supported blocks have something to rest on.
            blocks.sort(
                    Comparator.<Map.Entry<BlockPos, BlockState>>comparingInt(blockEntry -> blockEntry.getKey().m_123342_())
                            .thenComparingInt(blockEntry -> blockEntry.getKey().m_123341_())
                            .thenComparingInt(blockEntry -> blockEntry.getKey().m_123343_())
            );
            for (Map.Entry<BlockPos, BlockState> entry : blocks) {
                level.m_7731_(entry.getKey(), entry.getValue(), 3);
            }
            battlefieldBlocks.clear();
        }

        /**
         * The box reaches 16 blocks past the battlefield on every side; only dropped stacks
         * carrying the supply tag are removed.
         */
        private void cleanupDrops(ServerLevel level) {
            AABB area = new AABB(
                    battlefieldCenter.m_123341_() - BATTLEFIELD_RADIUS - 16.0D,
                    battlefieldCenter.m_123342_() - BATTLEFIELD_HEIGHT - 16.0D,
                    battlefieldCenter.m_123343_() - BATTLEFIELD_RADIUS - 16.0D,
                    battlefieldCenter.m_123341_() + BATTLEFIELD_RADIUS + 16.0D,
                    battlefieldCenter.m_123342_() + BATTLEFIELD_HEIGHT + 16.0D,
                    battlefieldCenter.m_123343_() + BATTLEFIELD_RADIUS + 16.0D
            );
            for (ItemEntity item : level.m_45976_(ItemEntity.class, area)) {
                CompoundTag tag = item.m_32055_().m_41783_();
                if (tag != null && tag.m_128471_(TEMP_SUPPLY)) {
                    item.m_146870_();
                }
            }
        }

        private boolean isCampBlock(BlockPos pos) {
            for (CampBlock block : campBlocks) {
                if (block.pos().equals(pos)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Example: a third death returns 3, and any further deaths keep returning 3.
         */
        private int recordDeath(UUID memberId) {
            int deaths = Math.min(MAX_QUEST_DEATHS, deathCounts.getOrDefault(memberId, 0) + 1);
            deathCounts.put(memberId, deaths);
            return deaths;
        }

        /**
         * True only for a recorded camp position that still holds the banner block; other camp
         * blocks, and banners elsewhere, do not count.
         */
        private boolean isCampAbandonBlock(BlockPos pos, BlockState state) {
            boolean belongsToCamp = false;
            for (CampBlock block : campBlocks) {
                if (block.pos().equals(pos)) {
                    belongsToCamp = true;
                    break;
                }
            }
            if (!belongsToCamp) {
                return false;
            }
            return state.m_60713_(Blocks.f_50428_);
        }

        private ServerBossEvent bossBar() {
            return bossBar;
        }

        private void broadcast(MinecraftServer server, Component message) {
            for (UUID memberId : origins.keySet()) {
                ServerPlayer member = server.m_6846_().m_11259_(memberId);
                if (member != null) {
                    member.m_5661_(message, false);
                }
            }
        }

        /**
         * Also takes the player off the boss bar through m_6539_.
         */
        private void removeMember(UUID memberId, ServerPlayer player) {
            origins.remove(memberId);
            bossBar.m_6539_(player);
        }

        private boolean hasOnlineMembers(MinecraftServer server) {
            for (UUID memberId : origins.keySet()) {
                if (server.m_6846_().m_11259_(memberId) != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * For non-hunt quests and targets with their own bar, the bar is set false and m_7706_ is
         * called on every call. Otherwise the first call sets it true and adds the online members;
         * later calls do nothing, and updateBossBar adds members who join after.
         */
        private void triggerBossBar(MinecraftServer server) {
            if (task.questType() != QuestTasks.QuestType.HUNT || usesVanillaBossBar()) {
                bossBar.m_8321_(false);
                bossBar.m_7706_();
                return;
            }
            if (bossBarTriggered) {
                return;
            }
            bossBarTriggered = true;
            bossBar.m_8321_(true);
            for (UUID memberId : origins.keySet()) {
                ServerPlayer member = server.m_6846_().m_11259_(memberId);
                if (member != null) {
                    bossBar.m_6543_(member);
                }
            }
        }

        /**
         * Shows the combined health of the living targets as a fraction. Example: targets at 30 of
         * 40 and 10 of 40 give 40 / 80 = 0.5. With none alive the bar shows 0 and the generic
         * name. Online members are added on every update.
         */
        private void updateBossBar(ServerLevel level, MinecraftServer server) {
            if (usesVanillaBossBar()) {
                bossBarTriggered = false;
                bossBar.m_8321_(false);
                bossBar.m_7706_();
                return;
            }
            if (!bossBarTriggered || task.questType() != QuestTasks.QuestType.HUNT) return;
            float current = 0.0F, max = 0.0F;
            int alive = 0;
            EntityType<?> targetType = null;
            boolean mixedTypes = false;
            for (UUID targetId : targetMobs) {
                Entity entity = level.m_8791_(targetId);
                if (entity instanceof LivingEntity living && living.m_6084_()) {
                    current += living.m_21223_();
                    max += living.m_21233_();
                    alive++;
                    if (targetType == null) targetType = living.m_6095_();
                    else if (targetType != living.m_6095_()) mixedTypes = true;
                }
            }
            bossBar.m_142711_(max <= 0.0F ? 0.0F : Math.max(0.0F, Math.min(1.0F, current / max)));
            bossBar.m_6456_(bossBarName(targetType, alive, mixedTypes));
            for (UUID memberId : origins.keySet()) {
                ServerPlayer member = server.m_6846_().m_11259_(memberId);
                if (member != null) bossBar.m_6543_(member);
            }
        }

        // These bosses already show their own boss bar.
        private boolean usesVanillaBossBar() {
            EntityType<?> targetType = ForgeRegistries.ENTITY_TYPES.getValue(task.targetId());
            return targetType == EntityType.f_20565_ || targetType == EntityType.f_20496_;
        }

        /**
         * Gives the generic name when no target is alive, a count when target types are mixed, the
         * type's name for a single target, and the name with a count for several targets of one
         * type.
         */
        private Component bossBarName(EntityType<?> targetType, int alive, boolean mixedTypes) {
            if (targetType == null || alive <= 0) {
                return Component.m_237115_("bossbar.hunting_quest.quest_target");
            }
            if (mixedTypes) {
                return Component.m_237110_("bossbar.hunting_quest.mixed_targets", alive);
            }
            Component name = targetType.m_20676_();
            if (alive == 1) {
                return name;
            }
            return Component.m_237110_("bossbar.hunting_quest.entity_count", name, alive);
        }

        /**
         * Gather quests show the item name followed by the required count, so a count of 12 ends
         * in " x12"; an unregistered item falls back to the raw target string. Hunts reuse the
         * boss bar naming.
         */
        private Component targetDisplayName(ServerLevel level) {
            if (task.questType() == QuestTasks.QuestType.GATHER) {
                Item item = ForgeRegistries.ITEMS.getValue(task.targetId());
                Component name = !ForgeRegistries.ITEMS.containsKey(task.targetId()) ? Component.m_237113_(task.target) : new ItemStack(item).m_41786_();
                return Component.m_237113_(name.getString() + " x" + task.targetCount);
            }
            EntityType<?> targetType = null;
            boolean mixedTypes = false;
            int alive = 0;
            for (UUID targetId : targetMobs) {
                Entity entity = level.m_8791_(targetId);
                if (entity instanceof LivingEntity living && living.m_6084_()) {
                    alive++;
                    if (targetType == null) targetType = living.m_6095_();
                    else if (targetType != living.m_6095_()) mixedTypes = true;
                }
            }
            return bossBarName(targetType, alive, mixedTypes);
        }

        // Items already carried at quest start do not count towards a gather objective.
        private void initializeGatherProgress(List<ServerPlayer> members) {
            if (task.questType() != QuestTasks.QuestType.GATHER) return;
            for (ServerPlayer member : members) {
                gatherBaselines.put(member.m_20148_(), countTargetItems(member));
            }
        }

        /**
         * Sums what each online member holds above their baseline, never below zero. Example: a
         * baseline of 5 and a current 12 adds 7, while dropping to 3 adds 0. Offline members count
         * nothing.
         */
        private int gatheredItemCount(MinecraftServer server) {
            int gathered = 0;
            for (UUID memberId : origins.keySet()) {
                ServerPlayer member = server.m_6846_().m_11259_(memberId);
                if (member == null) continue;
                gathered += Math.max(0, countTargetItems(member) - gatherBaselines.getOrDefault(memberId, 0));
            }
            return gathered;
        }

        /**
         * Counts the target item across every inventory slot; an unknown item counts 0.
         */
        private int countTargetItems(ServerPlayer player) {
            Item targetItem = ForgeRegistries.ITEMS.getValue(task.targetId());
            if (targetItem == null) return 0;
            int count = 0;
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                ItemStack stack = player.m_150109_().m_8020_(slot);
                if (stack.m_150930_(targetItem)) count += stack.m_41613_();
            }
            return count;
        }

        /**
         * Takes exactly targetCount items, slot by slot and member by member, each member giving
         * no more than it gathered over its baseline.
         */
        private void consumeGatherItems(MinecraftServer server) {
            Item targetItem = ForgeRegistries.ITEMS.getValue(task.targetId());
            if (targetItem == null) return;
            // Example: targetCount 10, with member A 6 over baseline and member B 8 over, taken in
            // map order: A gives 6, B gives 4, and the loop stops.
            int remaining = task.targetCount;
            for (UUID memberId : origins.keySet()) {
                ServerPlayer member = server.m_6846_().m_11259_(memberId);
                if (member == null) continue;
                int owed = Math.min(remaining, Math.max(0, countTargetItems(member) - gatherBaselines.getOrDefault(memberId, 0)));
                remaining -= owed;
                for (int slot = 0; slot < member.m_150109_().m_6643_() && owed > 0; slot++) {
                    ItemStack stack = member.m_150109_().m_8020_(slot);
                    if (!stack.m_150930_(targetItem)) continue;
                    int removed = Math.min(owed, stack.m_41613_());
                    stack.m_41774_(removed);
                    owed -= removed;
                }
                member.f_36096_.m_38946_();
                if (remaining <= 0) return;
            }
        }

        private Component rewardDescription() {
            Item reward = ForgeRegistries.ITEMS.getValue(task.rewardItemId());
            Component itemName = !ForgeRegistries.ITEMS.containsKey(task.rewardItemId()) ? Component.m_237113_(task.rewardItem) : new ItemStack(reward).m_41786_();
            List<Component> parts = new ArrayList<>();
            if (task.rewardCount > 0) {
                parts.add(Component.m_237119_().m_7220_(itemName).m_130946_(" x" + task.rewardCount));
            }
            if (task.rewardExperience > 0) {
                parts.add(Component.m_237110_("label.hunting_quest.experience_levels", task.rewardExperience));
            }
            if (parts.isEmpty()) {
                return Component.m_237115_("label.hunting_quest.none");
            }
            MutableComponent result = Component.m_237119_();
            for (int index = 0; index < parts.size(); index++) {
                if (index > 0) {
                    result.m_130946_(" / ");
                }
                result.m_7220_(parts.get(index));
            }
            return result;
        }

        /**
         * Ignores the dying target's id. Any other listed target that is loaded and alive makes
         * the result false.
         */
        private boolean allTargetsDead(ServerLevel level, UUID dyingTarget) {
            for (UUID targetId : targetMobs) {
                if (targetId.equals(dyingTarget)) {
                    continue;
                }
                Entity entity = level.m_8791_(targetId);
                if (entity instanceof LivingEntity living && living.m_6084_()) {
                    return false;
                }
            }
            return true;
        }

        private int recordHuntKill() {
            huntedCount = Math.min(task.targetCount, huntedCount + 1);
            return huntedCount;
        }

        /**
         * Nearest loaded, living target by squared distance; null when there is none.
         */
        private Entity nearestLivingTarget(ServerLevel level, Vec3 from) {
            Entity best = null;
            double bestDistance = Double.MAX_VALUE;
            for (UUID targetId : targetMobs) {
                Entity entity = level.m_8791_(targetId);
                if (entity instanceof LivingEntity living && living.m_6084_()) {
                    double distance = from.m_82557_(entity.m_20182_());
                    if (distance < bestDistance) {
                        best = entity;
                        bestDistance = distance;
                    }
                }
            }
            return best;
        }

        /**
         * Nearest online member that passes m_6084_. Null when there is none, which makes
         * keepQuestMobHostile leave the mob alone.
         */
        private ServerPlayer nearestOnlineMember(MinecraftServer server, Vec3 from) {
            ServerPlayer best = null;
            double bestDistance = Double.MAX_VALUE;
            for (UUID memberId : origins.keySet()) {
                ServerPlayer member = server.m_6846_().m_11259_(memberId);
                if (member != null && member.m_6084_()) {
                    double distance = from.m_82557_(member.m_20182_());
                    if (distance < bestDistance) {
                        best = member;
                        bestDistance = distance;
                    }
                }
            }
            return best;
        }
    }

    // The intro cinematic plays once the player first moves or turns after arriving.
    private static class PendingQuestIntro {
        /**
         * Snapshot taken when armQuestIntro runs, right after stabilization ends.
         */
        private final ResourceKey<Level> dimension;
        private final Vec3 origin;
        private final float yRot;
        private final float xRot;
        private final Component title;
        private final Component subtitle;

        private PendingQuestIntro(ServerPlayer player, Component title, Component subtitle) {
            this.dimension = player.m_284548_().m_46472_();
            this.origin = player.m_20182_();
            this.yRot = player.m_146908_();
            this.xRot = player.m_146909_();
            this.title = title;
            this.subtitle = subtitle;
        }

        /**
         * A dimension change always counts as moving. Otherwise moving means a squared distance
         * above 0.01 (0.1 blocks), a wrapped yaw change above 3 degrees, or a pitch change above 3
         * degrees.
         */
        private boolean moved(ServerPlayer player) {
            if (!player.m_284548_().m_46472_().equals(dimension)) {
                return true;
            }
            return player.m_20182_().m_82557_(origin) > 0.01D
                    || Math.abs(Mth.m_14177_(player.m_146908_() - yRot)) > 3.0F
                    || Math.abs(player.m_146909_() - xRot) > 3.0F;
        }

        private void play(ServerPlayer player) {
            HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new QuestCinematicPacket(title, subtitle));
        }
    }

    /**
     * Settle phase after a teleport: counts down 60 ticks while the loading bar moves from 0.98 to
     * 0.995. Example: 30 ticks left gives done 0.5 and progress 0.9875.
     */
    private static class PendingStabilization {
        private final QuestLoadingStage stage;
        private int ticksLeft = POST_TELEPORT_STABILIZE_TICKS;

        private PendingStabilization(QuestLoadingStage stage) {
            this.stage = stage;
        }

        private QuestLoadingStage stage() {
            return stage;
        }

        private int completedTicks() {
            return POST_TELEPORT_STABILIZE_TICKS - ticksLeft;
        }

        private boolean tick() {
            ticksLeft--;
            return ticksLeft <= 0;
        }

        private float progress() {
            float done = 1.0F - ticksLeft / (float) POST_TELEPORT_STABILIZE_TICKS;
            return Math.min(0.995F, 0.98F + done * 0.015F);
        }
    }

    /**
     * Thin wrapper stored per member; the session inside is the shared object.
     */
    private record ActiveQuest(QuestSession session) {
    }

    private record PendingQuestAcceptance(QuestTaskConfig task) {
    }

    /**
     * A group invite that lasts 600 ticks. accepted holds ids without duplicates, and the invite
     * is ready once every member, including the auto-accepted leader, has accepted.
     */
    private static class PendingQuestInvite {
        private static final int TIMEOUT_TICKS = 30 * 20;
        private final UUID leader;
        private final List<UUID> members;
        private final QuestTaskConfig task;
        private final List<UUID> accepted = new ArrayList<>();
        private int ticksLeft = TIMEOUT_TICKS;

        private PendingQuestInvite(UUID leader, List<UUID> members, QuestTaskConfig task) {
            this.leader = leader; this.members = new ArrayList<>(members); this.task = task.copy();
        }

        private UUID leader() { return leader; }
        private QuestTaskConfig task() { return task.copy(); }
        private boolean hasMember(UUID playerId) { return members.contains(playerId); }
        private void accept(UUID playerId) { if (!accepted.contains(playerId)) accepted.add(playerId); }
        private boolean ready() { return accepted.containsAll(members); }
        private int acceptedCount() { return accepted.size(); }
        private int memberCount() { return members.size(); }
        private boolean tick() { ticksLeft--; return ticksLeft <= 0; }

        private List<ServerPlayer> onlineMembers(MinecraftServer server) {
            List<ServerPlayer> online = new ArrayList<>();
            for (UUID memberId : members) {
                ServerPlayer member = server.m_6846_().m_11259_(memberId);
                if (member != null) online.add(member);
            }
            return online;
        }
    }

    /**
     * Where a member stood, and their respawn settings, before the quest; respawnPosition may be
     * null.
     */
    private record QuestOrigin(ResourceKey<Level> dimension, Vec3 position, float yRot, float xRot,
                                ResourceKey<Level> respawnDimension, BlockPos respawnPosition,
                                float respawnAngle, boolean respawnForced) {
    }

    /**
     * A camp position with the state it had before the camp changed it.
     */
    private record CampBlock(BlockPos pos, BlockState oldState) {
    }

    /**
     * spawnPos is the respawn position above the anchor, arrivalPos is where members are placed,
     * and blocks lists the changes to undo.
     */
    private record CampInfo(BlockPos spawnPos, BlockPos arrivalPos, List<CampBlock> blocks) {
    }
}
