/*
 * Keeps an in-world placement preview in the held tool's NBT and moves it step by step. select
 * stores a footprint size, beginOrMove records an origin and marks the preview active, and adjust
 * shifts or turns it. confirm then hands the origin and rotation to the resource or structure
 * placement code. Every change is first checked by fits against the player's draft map, then sync
 * is called for the player.
 */
package com.mivinor.huntingquest.questmap;

import com.mivinor.huntingquest.HuntingQuest;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;

public final class QuestPlacementPreview {
	/**
	 * These keys are shared with the code that reads the preview from the stack; size and rotation
	 * keys persist across clear.
	 */
	public static final String ACTIVE = "HuntingQuestPlacementPreview";
	public static final String X = "HuntingQuestPreviewX";
	public static final String Y = "HuntingQuestPreviewY";
	public static final String Z = "HuntingQuestPreviewZ";
	public static final String SIZE_X = "HuntingQuestPreviewSizeX";
	public static final String SIZE_Y = "HuntingQuestPreviewSizeY";
	public static final String SIZE_Z = "HuntingQuestPreviewSizeZ";
	public static final String ROTATION = "HuntingQuestPreviewRotation";

	public enum Action {
		FORWARD, BACK, LEFT, RIGHT, UP, DOWN, ROTATE, CANCEL
	}

	private QuestPlacementPreview() {}

	/**
	 * Starting a new selection drops any old preview and sets rotation to 0; each size is stored
	 * as at least 1.
	 */
	public static void select(ItemStack stack, int sizeX, int sizeY, int sizeZ) {
		CompoundTag nbt = stack.m_41784_();
		clear(nbt);
		nbt.m_128405_(SIZE_X, Math.max(1, sizeX));
		nbt.m_128405_(SIZE_Y, Math.max(1, sizeY));
		nbt.m_128405_(SIZE_Z, Math.max(1, sizeZ));
	}

	public static boolean beginOrMove(ServerPlayer player, ItemStack stack, BlockPos origin) {
		// Needs a placement tool with a selected id and a footprint that fits at origin; if any
		// check fails, the stack is left unchanged.
		if (!isPlacementTool(stack) || selectedId(stack).isBlank()) return false;
		if (!fits(player, stack, origin)) return false;
		CompoundTag nbt = stack.m_41784_();
		nbt.m_128379_(ACTIVE, true);
		nbt.m_128405_(X, origin.m_123341_());
		nbt.m_128405_(Y, origin.m_123342_());
		nbt.m_128405_(Z, origin.m_123343_());
		sync(player);
		player.m_5661_(Component.m_237115_("message.hunting_quest.map.preview_ready"), true);
		return true;
	}

	public static boolean adjust(ServerPlayer player, Action action) {
		ItemStack stack = heldPlacementTool(player);
		if (!active(stack)) return false;
		if (action == Action.CANCEL) {
			clear(stack.m_41784_());
			sync(player);
			return true;
		}
		CompoundTag nbt = stack.m_41784_();
		if (action == Action.ROTATE) {
			// Addition binds before the mask, so rotation 3 turns to (3 + 1) & 3 = 0; adding 3
			// undoes one step, turning 0 back to 3.
			nbt.m_128405_(ROTATION, nbt.m_128451_(ROTATION) + 1 & 3);
			// Undo the turn if the rotated footprint leaves the map.
			if (!fits(player, stack, origin(stack))) nbt.m_128405_(ROTATION, nbt.m_128451_(ROTATION) + 3 & 3);
			sync(player);
			return true;
		}
		// Horizontal moves follow the player's m_6350_ direction, so FORWARD depends on where the
		// player faces.
		Direction forward = player.m_6350_();
		Direction movement = switch (action) {
			case FORWARD -> forward;
			case BACK -> forward.m_122424_();
			case LEFT -> forward.m_122428_();
			case RIGHT -> forward.m_122427_();
			case UP -> Direction.UP;
			case DOWN -> Direction.DOWN;
			default -> null;
		};
		if (movement == null) return false;
		BlockPos next = origin(stack).m_121945_(movement);
		// A step that would push the footprint outside the map is refused and the origin is kept.
		if (!fits(player, stack, next)) return false;
		nbt.m_128405_(X, next.m_123341_());
		nbt.m_128405_(Y, next.m_123342_());
		nbt.m_128405_(Z, next.m_123343_());
		sync(player);
		return true;
	}

	public static boolean confirm(ServerPlayer player, ItemStack stack) {
		if (!active(stack)) return false;
		boolean placed;
		// The tool type picks the placement code; any other item is refused without touching the
		// preview.
		if (stack.m_150930_(HuntingQuest.MAP_RESOURCE_PLACER_TOOL.get())) {
			placed = QuestResourceTemplateLibrary.place(player, selectedId(stack), origin(stack), rotation(stack));
		} else if (stack.m_150930_(HuntingQuest.MAP_STRUCTURE_PLACER_TOOL.get())) {
			placed = QuestMapStructureAuthoring.place(player, selectedId(stack), origin(stack), rotation(stack));
		} else {
			return false;
		}
		// The preview is cleared only after a successful placement, so a failed confirm leaves it
		// in place for adjusting.
		if (placed) {
			clear(stack.m_41784_());
			sync(player);
		}
		return placed;
	}

	public static boolean active(ItemStack stack) {
		return !stack.m_41619_() && stack.m_41784_().m_128471_(ACTIVE);
	}

	public static BlockPos origin(ItemStack stack) {
		CompoundTag nbt = stack.m_41784_();
		return new BlockPos(nbt.m_128451_(X), nbt.m_128451_(Y), nbt.m_128451_(Z));
	}

	public static int sizeX(ItemStack stack) {
		return Math.max(1, stack.m_41784_().m_128451_(SIZE_X));
	}

	public static int sizeY(ItemStack stack) {
		return Math.max(1, stack.m_41784_().m_128451_(SIZE_Y));
	}

	public static int sizeZ(ItemStack stack) {
		return Math.max(1, stack.m_41784_().m_128451_(SIZE_Z));
	}

	public static Rotation rotation(ItemStack stack) {
		// Masking keeps any stored int in 0..3, so stray values still map to one of the four
		// rotations.
		return switch (stack.m_41784_().m_128451_(ROTATION) & 3) {
			case 1 -> Rotation.CLOCKWISE_90;
			case 2 -> Rotation.CLOCKWISE_180;
			case 3 -> Rotation.COUNTERCLOCKWISE_90;
			default -> Rotation.NONE;
		};
	}

	public static boolean isPlacementTool(ItemStack stack) {
		return stack.m_150930_(HuntingQuest.MAP_RESOURCE_PLACER_TOOL.get())
		  || stack.m_150930_(HuntingQuest.MAP_STRUCTURE_PLACER_TOOL.get());
	}

	/**
	 * A 90° turn swaps width and depth: size 5 x 3 x 8 turned gives a far corner at origin + (7,
	 * 2, 4), and both corners must lie inside the map.
	 */
	private static boolean fits(ServerPlayer player, ItemStack stack, BlockPos origin) {
		QuestMapManifest map = QuestMapEditorSession.draftMap(player);
		if (map == null || !map.contains(origin)) return false;
		boolean swapped = rotation(stack) == Rotation.CLOCKWISE_90
		  || rotation(stack) == Rotation.COUNTERCLOCKWISE_90;
		int width = swapped ? sizeZ(stack) : sizeX(stack);
		int depth = swapped ? sizeX(stack) : sizeZ(stack);
		BlockPos far = origin.m_7918_(width - 1, sizeY(stack) - 1, depth - 1);
		return map.contains(far);
	}

	private static String selectedId(ItemStack stack) {
		CompoundTag nbt = stack.m_41784_();
		// The resource tool reads its selection from another key than the structure tool.
		return stack.m_150930_(HuntingQuest.MAP_RESOURCE_PLACER_TOOL.get())
		  ? nbt.m_128461_(QuestMapEditorToolItem.SELECTED_TEMPLATE)
		  : nbt.m_128461_(QuestMapStructureAuthoring.SELECTED);
	}

	private static ItemStack heldPlacementTool(ServerPlayer player) {
		ItemStack main = player.m_21205_();
		if (isPlacementTool(main)) return main;
		ItemStack off = player.m_21206_();
		// The main hand is checked first; holding neither tool yields the empty stack, which
		// active reports as inactive.
		return isPlacementTool(off) ? off : ItemStack.f_41583_;
	}

	private static void clear(CompoundTag nbt) {
		nbt.m_128473_(ACTIVE);
		nbt.m_128473_(X);
		nbt.m_128473_(Y);
		nbt.m_128473_(Z);
		// Rotation is reset to 0 rather than removed, and the size keys are left in place.
		nbt.m_128405_(ROTATION, 0);
	}

	private static void sync(ServerPlayer player) {
		player.f_36095_.m_38946_();
	}
}
