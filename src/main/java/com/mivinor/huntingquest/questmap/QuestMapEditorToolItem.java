/*
 * An item whose behaviour is set by the Tool it was built with: block clicks and item uses by a
 * server-side player are routed into the map editor session, the resource selection, the placement
 * preview, structure authoring, or client screens opened by packets. The resource tool keeps a
 * two-corner selection in the stack's tag under FIRST and SECOND. The placer reads its chosen
 * template from SELECTED_TEMPLATE. Other code can read or clear the selection through the public
 * static helpers. For several tools, sneaking switches the click to a second action: naming,
 * confirming or removing.
 */
package com.mivinor.huntingquest.questmap;

import com.mivinor.huntingquest.HuntingQuest;
import com.mivinor.huntingquest.network.OpenMapEntityPickerPacket;
import com.mivinor.huntingquest.network.OpenResourceLibraryPacket;
import com.mivinor.huntingquest.network.OpenResourceNamePacket;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

public final class QuestMapEditorToolItem extends Item {
    /**
     * FIRST and SECOND each hold a compound tag with integer x, y and z entries, written by
     * writePos and read by readPos.
     */
    public static final String FIRST = "HuntingQuestSelectionFirst";
    public static final String SECOND = "HuntingQuestSelectionSecond";
    /**
     * A string entry naming the selected resource template. A blank value means nothing has been
     * chosen yet, so the placer opens the library instead of placing.
     */
    public static final String SELECTED_TEMPLATE = "HuntingQuestSelectedResource";
    private final Tool tool;

    public QuestMapEditorToolItem(Tool tool, Properties properties) {
        super(properties.m_41487_(1));
        this.tool = tool;
    }

    /**
     * Only a ServerPlayer reaches the handlers. Any other user gets SUCCESS with no action. A
     * handler that returns true gives CONSUME, and false gives FAIL.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        BlockPos clicked = context.m_8083_();
        // If the clicked block's state passes this check, the clicked position itself is used.
        // Otherwise the point is offset from it by the context's face value.
        BlockPos point = context.m_43725_().m_8055_(clicked).m_247087_()
                ? clicked : clicked.m_121945_(context.m_43719_());
        boolean handled = switch (tool) {
            case CAMP -> QuestMapEditorSession.setCampPoint(player, point);
            // Sneaking removes the target nearest the point. A normal click adds a new target
            // there.
            case TARGET -> player.m_6144_() ? QuestMapEditorSession.removeNearestTargetPoint(player, point) : QuestMapEditorSession.addTargetPoint(player, point);
            case CLEANUP -> QuestMapEditorSession.removeNearestAuthoringPoint(player, point);
            // The resource selection uses the clicked block, not the offset point, so the corners
            // land on real blocks.
            case RESOURCE -> selectResourceArea(player, context.m_43722_(), clicked);
            case RESOURCE_PLACER -> placeOrOpenResourceLibrary(player, context.m_43722_(), point);
            case ENTITY_TARGET -> {
                HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenMapEntityPickerPacket(point));
                yield true;
            }
            case STRUCTURE_PLACER -> QuestMapStructureAuthoring.use(player, context.m_43722_(), point);
            // Save-and-exit does nothing on a block click and always yields FAIL here. It only
            // acts through the use handler below.
            case SAVE_EXIT -> false;
        };
        return handled ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Only the server-side, ServerPlayer path acts. The placers use a sneak-use to confirm an
        // active preview and a plain use to open their library. Save-and-exit tries finish and
        // shows a failure message if it returns false.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            if (tool == Tool.RESOURCE) {
                ItemStack stack = player.m_21120_(hand);
                if (serverPlayer.m_6144_() && hasSelection(stack)) {
                    HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer), new OpenResourceNamePacket());
                    return InteractionResultHolder.m_19090_(player.m_21120_(hand));
                }
            }
            if (tool == Tool.RESOURCE_PLACER) {
                ItemStack stack = player.m_21120_(hand);
                if (serverPlayer.m_6144_() && QuestPlacementPreview.active(stack)) {
                    return QuestPlacementPreview.confirm(serverPlayer, stack)
                            ? InteractionResultHolder.m_19090_(stack) : InteractionResultHolder.m_19100_(stack);
                }
                openResourceLibrary(serverPlayer);
                return InteractionResultHolder.m_19090_(player.m_21120_(hand));
            }
            if (tool == Tool.STRUCTURE_PLACER) {
                ItemStack stack = player.m_21120_(hand);
                if (serverPlayer.m_6144_() && QuestPlacementPreview.active(stack)) {
                    return QuestPlacementPreview.confirm(serverPlayer, stack)
                            ? InteractionResultHolder.m_19090_(stack) : InteractionResultHolder.m_19100_(stack);
                }
                QuestMapStructureAuthoring.openLibrary(serverPlayer);
                return InteractionResultHolder.m_19090_(player.m_21120_(hand));
            }
            if (tool == Tool.SAVE_EXIT && QuestMapEditorSession.finish(serverPlayer))
                return InteractionResultHolder.m_19090_(player.m_21120_(hand));
            if (tool == Tool.SAVE_EXIT) {
                serverPlayer.m_5661_(Component.m_237115_("message.hunting_quest.map.save_exit_failed"), true);
                return InteractionResultHolder.m_19100_(player.m_21120_(hand));
            }
        }
        // Every other tool, and any call that fails the outer check, falls through to this default
        // result.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    /**
     * A sneak-click opens the naming screen only when both corners are set, and otherwise fails. A
     * plain click cycles through the corners. Example: click A gives FIRST=A; click B sets
     * SECOND=B; click C sets FIRST=C and removes SECOND.
     */
    private static boolean selectResourceArea(ServerPlayer player, ItemStack stack, BlockPos clicked) {
        if (player.m_6144_()) {
            if (!hasSelection(stack)) return false;
            HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenResourceNamePacket());
            return true;
        }
        CompoundTag tag = stack.m_41784_();
        // A new first corner starts whenever no FIRST entry exists or a SECOND one is already
        // there.
        if (!tag.m_128425_(FIRST, 10) || tag.m_128441_(SECOND)) {
            tag.m_128365_(FIRST, writePos(clicked));
            tag.m_128473_(SECOND);
            player.m_5661_(Component.m_237110_("message.hunting_quest.map.resource_first", format(clicked)), true);
        } else {
            tag.m_128365_(SECOND, writePos(clicked));
            player.m_5661_(Component.m_237110_("message.hunting_quest.map.resource_second", format(clicked)), true);
        }
        return true;
    }

    /**
     * With no template selected, any click opens the library. With a template selected, sneaking
     * confirms the preview, and a plain click starts the preview or moves it to the point.
     */
    private static boolean placeOrOpenResourceLibrary(
            ServerPlayer player, ItemStack stack, BlockPos point) {
        String selected = stack.m_41784_().m_128461_(SELECTED_TEMPLATE);
        if (selected.isBlank()) {
            openResourceLibrary(player);
            return true;
        }
        return player.m_6144_()
                ? QuestPlacementPreview.confirm(player, stack)
                : QuestPlacementPreview.beginOrMove(player, stack, point);
    }

    /**
     * The packet carries at most the first 512 templates that the library lists.
     */
    private static void openResourceLibrary(ServerPlayer player) {
        HuntingQuest.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new OpenResourceLibraryPacket(QuestResourceTemplateLibrary.list().stream()
                        .limit(512).toList()));
    }

    /**
     * Reads the existing tag without creating one, and needs both corner entries to be present.
     */
    public static boolean hasSelection(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_(FIRST, 10) && tag.m_128425_(SECOND, 10);
    }

    public static BlockPos first(ItemStack stack) { return readPos(stack.m_41784_().m_128469_(FIRST)); }
    public static BlockPos second(ItemStack stack) { return readPos(stack.m_41784_().m_128469_(SECOND)); }
    public static void clearSelection(ItemStack stack) { stack.m_41784_().m_128473_(FIRST); stack.m_41784_().m_128473_(SECOND); }

    private static CompoundTag writePos(BlockPos pos) {
        CompoundTag tag = new CompoundTag(); tag.m_128405_("x", pos.m_123341_()); tag.m_128405_("y", pos.m_123342_()); tag.m_128405_("z", pos.m_123343_()); return tag;
    }

    private static BlockPos readPos(CompoundTag tag) { return new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z")); }
    private static String format(BlockPos pos) { return pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_(); }

    @Override public boolean m_5812_(ItemStack stack) { return true; }
    /**
     * The key comes from the lower-cased tool name. For example, RESOURCE_PLACER gives
     * "item.hunting_quest.map_tool.resource_placer.hint". Locale.ROOT keeps the lower-casing the
     * same in every locale.
     */
    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.hunting_quest.map_tool." + tool.name().toLowerCase(Locale.ROOT) + ".hint").m_130940_(ChatFormatting.GRAY));
    }

    public enum Tool { CAMP, TARGET, RESOURCE, RESOURCE_PLACER, STRUCTURE_PLACER, ENTITY_TARGET, CLEANUP, SAVE_EXIT }
}
