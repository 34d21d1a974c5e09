/*
 * Registers the operator-only /huntingquest command tree and turns each subcommand into calls on
 * the map store, map runtime, editor session and quest progression. Map subcommands fall into two
 * groups: list, import and reset work on stored maps by id, while setmin, setmax and the point
 * setters change the caller's active editor draft, which edit opens and finish closes. Before
 * anything is written back through updateDraft, each draft change checks that the session's map id
 * and the player's dimension match the draft. Handlers report to the source and return 0 on
 * failure; list returns the map count, and the others return 1 on success.
 */
package com.mivinor.huntingquest.questmap;

import com.mivinor.huntingquest.quest.QuestProgression;
import com.mivinor.huntingquest.quest.QuestTaskStore;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class QuestMapCommands {
    private QuestMapCommands() {
    }

    /**
     * The requires check sits on the root literal, so it gates every map and progress subcommand
     * below it. When import is given no id, an empty string is passed to the importer. When the
     * progress subcommands get no player argument, they act on the executing player.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("huntingquest")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("map")
                        .then(Commands.m_82127_("list").executes(context -> list(context.getSource())))
                        .then(Commands.m_82127_("import").then(Commands.m_82129_("folder", StringArgumentType.word())
                                .executes(context -> importMap(context.getSource(), StringArgumentType.getString(context, "folder"), ""))
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(context -> importMap(context.getSource(), StringArgumentType.getString(context, "folder"), StringArgumentType.getString(context, "id"))))))
                        .then(Commands.m_82127_("edit").then(Commands.m_82129_("map", StringArgumentType.word())
                                .executes(context -> edit(context.getSource(), StringArgumentType.getString(context, "map")))))
                        .then(Commands.m_82127_("finish").executes(context -> finish(context.getSource())))
                        .then(Commands.m_82127_("setmin").then(Commands.m_82129_("map", StringArgumentType.word())
                                .executes(context -> setBound(context.getSource(), StringArgumentType.getString(context, "map"), true))))
                        .then(Commands.m_82127_("setmax").then(Commands.m_82129_("map", StringArgumentType.word())
                                .executes(context -> setBound(context.getSource(), StringArgumentType.getString(context, "map"), false))))
                        .then(pointCommand("setspawn", PointAction.SPAWN))
                        .then(pointCommand("setobjective", PointAction.REPLACE_TARGET))
                        .then(pointCommand("setcamp", PointAction.CAMP))
                        .then(pointCommand("addtarget", PointAction.ADD_TARGET))
                        .then(Commands.m_82127_("reset").then(Commands.m_82129_("map", StringArgumentType.word())
                                .executes(context -> reset(context.getSource(), StringArgumentType.getString(context, "map"))))))
                .then(Commands.m_82127_("progress")
                        .then(Commands.m_82127_("unlock_all")
                                .executes(context -> unlockAll(context.getSource(), context.getSource().m_81375_()))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(context -> unlockAll(context.getSource(), EntityArgument.m_91474_(context, "player")))))
                        .then(Commands.m_82127_("reset")
                                .executes(context -> resetProgress(context.getSource(), context.getSource().m_81375_()))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(context -> resetProgress(context.getSource(), EntityArgument.m_91474_(context, "player")))))));
    }

    /**
     * Builds "<name> <map> [point]". Both the short form and the long form call setPoint with the
     * map word and the fixed action, so the result is the same either way.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> pointCommand(String name, PointAction action) {
        return Commands.m_82127_(name)
                .then(Commands.m_82129_("map", StringArgumentType.word())
                        .executes(context -> setPoint(context.getSource(), StringArgumentType.getString(context, "map"), action))
                        .then(Commands.m_82129_("point", StringArgumentType.word())
                                .executes(context -> setPoint(context.getSource(), StringArgumentType.getString(context, "map"), action))));
    }

    /**
     * Sends a header with the map count, then one "id | display name | runtime state" line per
     * stored map. The return value is that count, so an empty store yields 0.
     */
    private static int list(CommandSourceStack source) {
        List<QuestMapManifest> maps = QuestMapStore.maps();
        source.m_288197_(() -> Component.m_237110_("command.hunting_quest.map.list", maps.size()), false);
        for (QuestMapManifest map : maps) {
            // The state is asked from the runtime for each map in turn, so the listing shows the
            // current status rather than anything kept in the manifest.
            QuestMapState state = QuestMapRuntime.status(source.m_81377_(), map.id);
            source.m_288197_(() -> Component.m_237113_(map.id + " | ")
                    .m_7220_(map.displayNameComponent())
                    .m_130946_(" | " + state.name()), false);
        }
        return maps.size();
    }

    /**
     * On failure and on success, result.value() fills the message argument. Success is the only
     * case that returns 1.
     */
    public static int importMap(CommandSourceStack source, String folder, String id) {
        QuestMapImporter.ImportResult result = QuestMapImporter.importMap(source.m_81377_(), folder, id);
        if (!result.success()) {
            source.m_81352_(Component.m_237110_("command.hunting_quest.map.import_failed", result.value()));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("command.hunting_quest.map.imported", result.value()), true);
        return 1;
    }

    /**
     * A true flag becomes REPLACE_TARGET, which replaces all objective points. A false flag
     * becomes SPAWN.
     */
    public static int setPoint(CommandSourceStack source, String mapId, boolean objective) {
        return setPoint(source, mapId, objective ? PointAction.REPLACE_TARGET : PointAction.SPAWN);
    }

    /** Point changes target the active editor draft; the map id argument is only used in messages. */
    public static int setPoint(CommandSourceStack source, String mapId, PointAction action) {
        // The draft is looked up before the player check. A non-player source passes null here,
        // and if that yields no draft, it gets not_found rather than player_only.
        QuestMapManifest map = QuestMapEditorSession.draftMap(source.m_81373_() instanceof ServerPlayer value ? value : null);
        if (map == null) {
            source.m_81352_(Component.m_237110_("command.hunting_quest.map.not_found", mapId));
            return 0;
        }
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception exception) {
            source.m_81352_(Component.m_237115_("command.hunting_quest.map.player_only"));
            return 0;
        }

        // The point is built from the player's exact position and rotation before any validation.
        // Only the SPAWN and REPLACE_TARGET branches store it; CAMP and ADD_TARGET use the block
        // position instead.
        QuestMapPoint point = new QuestMapPoint();
        point.id = action == PointAction.SPAWN ? "player_spawn" : "target";
        point.x = player.m_20185_();
        point.y = player.m_20186_();
        point.z = player.m_20189_();
        point.yaw = player.m_146908_();
        point.pitch = player.m_146909_();
        point.sanitize();

        // The session must be editing this same draft, and the dimension string read from the
        // player's level must equal map.dimension. For example, a player with an open draft who
        // stands in another dimension is refused with edit_required.
        if (!QuestMapEditorSession.mapId(player).equals(map.id)
                || !player.m_284548_().m_46472_().m_135782_().toString().equals(map.dimension)) {
            source.m_81352_(Component.m_237110_("command.hunting_quest.map.edit_required", map.id));
            return 0;
        }
        // Camp and added targets are handed to the session with the player's block position. They
        // return here, skipping the updateDraft call and the point_saved message below.
        if (action == PointAction.CAMP) {
            return QuestMapEditorSession.setCampPoint(player, player.m_20183_()) ? 1 : 0;
        }
        if (action == PointAction.ADD_TARGET) {
            return QuestMapEditorSession.addTargetPoint(player, player.m_20183_()) ? 1 : 0;
        }
        // REPLACE_TARGET drops every existing objective point and keeps only this one. To append
        // instead, use ADD_TARGET.
        if (action == PointAction.REPLACE_TARGET) {
            map.objectivePoints.clear();
            map.objectivePoints.add(point);
        }
        else {
            map.playerSpawn = point;
        }
        // The changed draft has to be accepted by updateDraft for the command to count as
        // successful.
        if (!QuestMapEditorSession.updateDraft(player, map)) {
            source.m_81352_(Component.m_237115_("command.hunting_quest.map.save_failed"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("command.hunting_quest.map.point_saved", point.id, map.id), true);
        return 1;
    }

    /**
     * SPAWN sets the player spawn, CAMP sets the camp point, REPLACE_TARGET makes the current
     * position the only objective, and ADD_TARGET adds one more target.
     */
    public enum PointAction { SPAWN, CAMP, REPLACE_TARGET, ADD_TARGET }

    /**
     * Only players can edit. Whether a session can be opened for mapId, and why it might fail, is
     * decided entirely by begin.
     */
    public static int edit(CommandSourceStack source, String mapId) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception exception) {
            source.m_81352_(Component.m_237115_("command.hunting_quest.map.player_only"));
            return 0;
        }
        if (!QuestMapEditorSession.begin(player, mapId)) {
            source.m_81352_(Component.m_237110_("command.hunting_quest.map.edit_failed", mapId));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("command.hunting_quest.map.edit_started", mapId), true);
        return 1;
    }

    /**
     * The map id is read before finish so the success message can still name it. A blank id
     * short-circuits the check, so finish is never called.
     */
    public static int finish(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception exception) {
            source.m_81352_(Component.m_237115_("command.hunting_quest.map.player_only"));
            return 0;
        }
        String mapId = QuestMapEditorSession.mapId(player);
        if (mapId.isBlank() || !QuestMapEditorSession.finish(player)) {
            source.m_81352_(Component.m_237115_("command.hunting_quest.map.finish_failed"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("command.hunting_quest.map.edit_finished", mapId), true);
        return 1;
    }

    /**
     * Unlike setPoint, this checks for a player before it checks the draft, so a console source
     * gets player_only. A bound is stored only when it keeps min no greater than max on every
     * axis. Equal values are allowed.
     */
    public static int setBound(CommandSourceStack source, String mapId, boolean minimum) {
        QuestMapManifest map = QuestMapEditorSession.draftMap(source.m_81373_() instanceof ServerPlayer value ? value : null);
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception exception) {
            source.m_81352_(Component.m_237115_("command.hunting_quest.map.player_only"));
            return 0;
        }
        if (map == null || !QuestMapEditorSession.mapId(player).equals(map.id)
                || !player.m_284548_().m_46472_().m_135782_().toString().equals(map.dimension)) {
            source.m_81352_(Component.m_237110_("command.hunting_quest.map.edit_required", mapId));
            return 0;
        }
        BlockPos pos = player.m_20183_();
        if (minimum) {
            // Example: with max (10, 64, 10), standing at (12, 70, 5) and running setmin fails,
            // because x 12 > 10.
            if (pos.m_123341_() > map.maxX || pos.m_123342_() > map.maxY || pos.m_123343_() > map.maxZ) { source.m_81352_(Component.m_237115_("command.hunting_quest.map.invalid_bounds")); return 0; }
            map.minX = pos.m_123341_(); map.minY = pos.m_123342_(); map.minZ = pos.m_123343_();
        } else {
            // This is the mirror check for setmax: each coordinate may not drop below the current
            // minimum on that axis.
            if (pos.m_123341_() < map.minX || pos.m_123342_() < map.minY || pos.m_123343_() < map.minZ) { source.m_81352_(Component.m_237115_("command.hunting_quest.map.invalid_bounds")); return 0; }
            map.maxX = pos.m_123341_(); map.maxY = pos.m_123342_(); map.maxZ = pos.m_123343_();
        }
        if (!QuestMapEditorSession.updateDraft(player, map)) {
            source.m_81352_(Component.m_237115_("command.hunting_quest.map.save_failed"));
            return 0;
        }
        // The message reports the block coordinates that were actually stored.
        source.m_288197_(() -> Component.m_237110_(minimum ? "command.hunting_quest.map.min_saved" : "command.hunting_quest.map.max_saved", map.id, pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), true);
        return 1;
    }

    /**
     * Works on the stored manifest found by id, not on an editor draft, so it also works from the
     * console.
     */
    public static int reset(CommandSourceStack source, String mapId) {
        QuestMapManifest map = QuestMapStore.find(mapId).orElse(null);
        if (map == null) {
            source.m_81352_(Component.m_237110_("command.hunting_quest.map.not_found", mapId));
            return 0;
        }
        try {
            // If the caller is editing this same map, their session is cancelled first. Any
            // exception from this step is ignored so that the reset still goes ahead.
            if (source.m_81373_() instanceof ServerPlayer player && map.id.equals(QuestMapEditorSession.mapId(player))) {
                QuestMapEditorSession.cancelEditing(player);
            }
        } catch (Exception ignored) {
        }
        // The cleared data is saved before the runtime reset is requested. If saving fails, no
        // reset is queued.
        map.clearAuthoringData();
        if (!QuestMapStore.save(map)) {
            source.m_81352_(Component.m_237115_("command.hunting_quest.map.save_failed"));
            return 0;
        }
        if (!QuestMapRuntime.requestReset(source.m_81377_(), mapId, null)) {
            source.m_81352_(Component.m_237110_("command.hunting_quest.map.reset_failed", mapId));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("command.hunting_quest.map.reset_queued", mapId), true);
        return 1;
    }

    /**
     * Unlocks every gameplay task in the task store for the target player and always reports
     * success.
     */
    private static int unlockAll(CommandSourceStack source, ServerPlayer player) {
        QuestProgression.unlockAll(player, QuestTaskStore.get().gameplayTasks());
        source.m_288197_(() -> Component.m_237110_("command.hunting_quest.progress.unlocked_all", player.m_5446_()), true);
        return 1;
    }

    /**
     * Clears the target player's quest progression. Like unlockAll, it always returns 1.
     */
    private static int resetProgress(CommandSourceStack source, ServerPlayer player) {
        QuestProgression.reset(player);
        source.m_288197_(() -> Component.m_237110_("command.hunting_quest.progress.reset", player.m_5446_()), true);
        return 1;
    }
}
