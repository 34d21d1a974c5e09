/*
 * Lets a player pick a structure id, preview its footprint and stamp it into the quest map being
 * drafted, and later restore the blocks it covered. openLibrary sends the client a sorted list of
 * ids, and the previewSize and previewTemplate helpers describe a chosen template. use either
 * opens that list or hands off to QuestPlacementPreview, whose confirm step calls place. place
 * builds the structure from a saved template or, failing that, through the place structure
 * command, then appends a QuestMapStructurePlacement to the draft. removePlacedBlocks reads such a
 * record back and passes the covered volume to QuestMapRuntime.restoreRecordedBlock.
 */
package com.mivinor.huntingquest.questmap;

import com.mivinor.huntingquest.HuntingQuest;
import com.mivinor.huntingquest.network.OpenStructureLibraryPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.network.PacketDistributor;

public final class QuestMapStructureAuthoring {
	public static final String SELECTED = "HuntingQuestSelectedStructure";
	/**
	 * Largest bounding box place accepts, 256 * 32 * 32 = 262,144 blocks, measured after rotation.
	 */
	private static final int MAX_TEMPLATE_VOLUME = 256 * 32 * 32;
	private QuestMapStructureAuthoring() {}

	public static void openLibrary(ServerPlayer player) {
		// The TreeSet drops ids found in both sources and keeps them sorted, so the 4096-entry cap
		// below keeps the alphabetically first ids.
		TreeSet<String> ids = new TreeSet<>();
		player.m_20194_().m_206579_().m_175515_(Registries.f_256944_).m_6566_().stream()
		  .map(Object::toString).forEach(ids::add);
		player.m_20194_().m_236738_().m_230355_().map(Object::toString).forEach(ids::add);
		HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
		  new OpenStructureLibraryPacket(ids.stream().limit(4096).toList()));
	}

	/**
	 * Returns the template's three dimensions, each at least 1, or 32 x 16 x 32 when the id does
	 * not parse or no saved template exists, such as an id known only to the registry.
	 */
	public static int[] previewSize(ServerPlayer player, String id) {
		ResourceLocation parsed = ResourceLocation.m_135820_(id == null ? "" : id);
		var template = parsed == null ? null
		  : player.m_20194_().m_236738_().m_230407_(parsed).orElse(null);
		if (template == null) return new int[]{32, 16, 32};
		return new int[]{
		  Math.max(1, template.m_163801_().m_123341_()), Math.max(1, template.m_163801_().m_123342_()),
		  Math.max(1, template.m_163801_().m_123343_())};
	}

	public static CompoundTag previewTemplate(ServerPlayer player, String id) {
		ResourceLocation parsed = ResourceLocation.m_135820_(id == null ? "" : id);
		var template = parsed == null ? null
		  : player.m_20194_().m_236738_().m_230407_(parsed).orElse(null);
		if (template == null) return new CompoundTag();
		CompoundTag nbt = template.m_74618_(new CompoundTag());
		// The blocks list is read as compound entries (NBT type 10); a template with more than
		// 8192 entries gets the same empty tag as a missing one.
		return nbt.m_128437_("blocks", 10).size() <= 8192 ? nbt : new CompoundTag();
	}

	public static boolean use(ServerPlayer player, ItemStack stack, BlockPos pos) {
		// An absent key reads as an empty string, so a tool with nothing selected opens the
		// library, and returning true reports the use as handled.
		String id = stack.m_41784_().m_128461_(SELECTED);
		if (id.isBlank()) {
			openLibrary(player);
			return true;
		}
		// The player's m_6144_ flag chooses between confirming the current preview and starting or
		// moving it to pos.
		return player.m_6144_() ? QuestPlacementPreview.confirm(player, stack)
		  : QuestPlacementPreview.beginOrMove(player, stack, pos);
	}

	public static boolean place(ServerPlayer player, String id, BlockPos pos, Rotation rotation) {
		QuestMapManifest map = QuestMapEditorSession.draftMap(player);
		ResourceLocation parsed = ResourceLocation.m_135820_(id == null ? "" : id);
		// Nothing happens without a draft map that contains the requested point.
		if (map == null || parsed == null || !map.contains(pos)) return false;
		var template = player.m_20194_().m_236738_().m_230407_(parsed).orElse(null);
		boolean placed;
		int sizeX = 32;
		int sizeY = 16;
		int sizeZ = 32;
		if (template != null) {
			StructurePlaceSettings settings = new StructurePlaceSettings()
			  .m_74379_(rotation).m_74377_(Mirror.NONE).m_74392_(false).m_163782_(true);
			// The box is built from this derived origin rather than pos, so the map check below
			// tests the turned footprint's real corners.
			BlockPos templateOrigin = template.m_74583_(pos, Mirror.NONE, rotation);
			BoundingBox box = template.m_74633_(settings, templateOrigin);
			// The product is taken as a long, so a huge box cannot wrap to a small or negative
			// int; 64x40x64 = 163,840 passes, 128x32x128 = 524,288 is rejected.
			long volume = (long) box.m_71056_() * box.m_71057_() * box.m_71058_();
			if (volume <= 0 || volume > MAX_TEMPLATE_VOLUME
			  || !map.contains(new BlockPos(box.m_162395_(), box.m_162396_(), box.m_162398_()))
			  || !map.contains(new BlockPos(box.m_162399_(), box.m_162400_(), box.m_162401_()))) return false;
			// Every position in the box goes to QuestMapRuntime.record before the template is
			// placed, and removePlacedBlocks later passes the same box to restoreRecordedBlock.
			for (BlockPos changed : BlockPos.m_121976_(
			  box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_(), box.m_162400_(), box.m_162401_()))
				QuestMapRuntime.record(player.m_284548_(), changed);
			placed = template.m_230328_(player.m_284548_(), templateOrigin, templateOrigin,
			  settings, RandomSource.m_216327_(), Block.f_152395_);
			sizeX = box.m_71056_();
			sizeY = box.m_71057_();
			sizeZ = box.m_71058_();
		} else if (player.m_20194_().m_206579_()
		  .m_175515_(Registries.f_256944_).m_7804_(parsed)) {
			// Ids without a saved template but present in the registry run the place structure
			// command at pos as the player's command source; a result above 0 counts as success,
			// and sizes stay at the 32 x 16 x 32 guess.
			int result = player.m_20194_().m_129892_().m_230957_(
			  player.m_20203_().m_81324_(),
			  "place structure " + id + " " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
			placed = result > 0;
		} else {
			return false;
		}
		// The draft is changed only after a successful build, so failures leave the map as it was.
		if (!placed) return false;
		var placement = new QuestMapStructurePlacement();
		placement.structure = id;
		placement.x = pos.m_123341_();
		placement.y = pos.m_123342_();
		placement.z = pos.m_123343_();
		placement.rotation = rotation.ordinal();
		placement.sizeX = sizeX;
		placement.sizeY = sizeY;
		placement.sizeZ = sizeZ;
		// Clamps the sizes to 1..512 and the rotation to 0..3 before the record joins the draft.
		placement.sanitize();
		map.structurePlacements.add(placement);
		QuestMapEditorSession.updateDraft(player, map);
		player.m_5661_(Component.m_237110_("message.hunting_quest.map.structure_placed", id), true);
		return true;
	}

	public static void removePlacedBlocks(ServerLevel level, QuestMapStructurePlacement placement) {
		ResourceLocation parsed = ResourceLocation.m_135820_(placement.structure);
		var template = parsed == null ? null
		  : level.m_7654_().m_236738_().m_230407_(parsed).orElse(null);
		BlockPos requested = new BlockPos(placement.x, placement.y, placement.z);
		// Masking with 3 keeps the index inside the four rotations; place stored
		// rotation.ordinal(), so the value maps back to the same rotation.
		Rotation rotation = Rotation.values()[placement.rotation & 3];
		if (template != null) {
			template.m_74618_(new CompoundTag());
			BlockPos templateOrigin = template.m_74583_(requested, Mirror.NONE, rotation);
			// The same bounding box place() recorded; the template's origin is not its box's corner
			// once it is turned.
			BoundingBox box = template.m_74633_(new StructurePlaceSettings().m_74379_(rotation), templateOrigin);
			restoreVolume(level, new BlockPos(box.m_162395_(), box.m_162396_(), box.m_162398_()),
			  new BlockPos(box.m_162399_(), box.m_162400_(), box.m_162401_()));
			return;
		}
		// No template: approximate the footprint from the stored size around the placement point.
		int spanX = Math.max(1, placement.sizeX);
		int spanY = Math.max(1, placement.sizeY);
		int spanZ = Math.max(1, placement.sizeZ);
		BlockPos origin = requested.m_7918_(-spanX / 2, -2, -spanZ / 2);
		BlockPos end = origin.m_7918_(spanX - 1, spanY - 1, spanZ - 1);
		restoreVolume(level, origin, end);
	}

	/**
	 * Each block entry with at least three int position values (NBT type 3) is rotated about the
	 * zero pivot and shifted by origin; shorter entries are skipped.
	 */
	private static List<BlockPos> destinations(CompoundTag nbt, BlockPos origin, Rotation rotation) {
		List<BlockPos> result = new ArrayList<>();
		ListTag blocks = nbt.m_128437_("blocks", 10);
		for (int i = 0; i < blocks.size(); i++) {
			ListTag values = blocks.m_128728_(i).m_128437_("pos", 3);
			if (values.size() < 3) continue;
			BlockPos relative = StructureTemplate.m_74593_(
			  new BlockPos(values.m_128763_(0), values.m_128763_(1), values.m_128763_(2)),
			  Mirror.NONE, rotation, BlockPos.f_121853_);
			result.add(origin.m_121955_(relative));
		}
		return result;
	}

	/**
	 * Visits every position from one corner to the other, both included.
	 */
	private static void restoreVolume(ServerLevel level, BlockPos from, BlockPos to) {
		for (BlockPos changed : BlockPos.m_121940_(from, to))
			QuestMapRuntime.restoreRecordedBlock(level, changed);
	}
}
