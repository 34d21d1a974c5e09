/*
 * Turns an authored quest map point into a standing spot. resolveSurface searches columns in
 * square rings around the point, and findSafeColumn scans each column downward from its heightmap
 * top, testing each spot with isSafe. If no ring up to the search radius yields a spot,
 * buildEmergencyLanding carves a small platform at the point. resolveArrival keeps an exact point
 * when it is already safe.
 */
package com.mivinor.huntingquest.questmap;

import com.mivinor.huntingquest.HuntingQuest;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class QuestMapSurface {
	private static final int SEARCH_RADIUS = 32;
	private static final int DOWNWARD_SCAN = 48;

	private QuestMapSurface() {}

	public static BlockPos resolve(ServerLevel level, BlockPos authored, boolean surface) {
		// Without the surface flag, the authored point is returned unchanged.
		if (level == null || authored == null || !surface) return authored;
		return resolveSurface(level, authored);
	}

	public static BlockPos resolveArrival(ServerLevel level, BlockPos authored, boolean surface) {
		if (level == null || authored == null) return authored;
		// A non-surface arrival keeps its exact point only if isSafe accepts it; otherwise it
		// searches like a surface point.
		if (!surface) {
			if (isSafe(level, authored)) return authored;
		}
		return resolveSurface(level, authored);
	}

	private static BlockPos resolveSurface(ServerLevel level, BlockPos authored) {
		// Ring r holds 8r columns: radius 1 tests the eight neighbours and radius 32 tests 256, so
		// the first safe column found is among the nearest.
		for (int radius = 0; radius <= SEARCH_RADIUS; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				BlockPos candidate = findSafeColumn(level, authored.m_123341_() + dx, authored.m_123343_() - radius);
				if (candidate != null) return logResolved(level, authored, candidate);
				// At radius 0 both edges are the same column, so this guard keeps the centre from
				// being tested twice.
				if (radius > 0) {
					candidate = findSafeColumn(level, authored.m_123341_() + dx, authored.m_123343_() + radius);
					if (candidate != null) return logResolved(level, authored, candidate);
				}
			}
			// dz stops short of ±radius because the row loop above already covered the four
			// corners.
			for (int dz = -radius + 1; dz < radius; dz++) {
				BlockPos candidate = findSafeColumn(level, authored.m_123341_() - radius, authored.m_123343_() + dz);
				if (candidate != null) return logResolved(level, authored, candidate);
				if (radius > 0) {
					candidate = findSafeColumn(level, authored.m_123341_() + radius, authored.m_123343_() + dz);
					if (candidate != null) return logResolved(level, authored, candidate);
				}
			}
		}
		BlockPos fallback = buildEmergencyLanding(level, authored);
		HuntingQuest.LOGGER.warn("Quest map point {} in {} had no safe surface within {} blocks; created emergency landing at {}",
		  authored, level.m_46472_().m_135782_(), SEARCH_RADIUS, fallback);
		return fallback;
	}

	private static BlockPos findSafeColumn(ServerLevel level, int x, int z) {
		// Loads the chunk holding the column (block coordinate shifted by 4) before its heightmap
		// is read.
		level.m_6325_(x >> 4, z >> 4);
		int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// Capping the start three below the top leaves headroom for the feet and two cells above;
		// the scan then covers at most 48 levels and never goes below one above the minimum.
		top = Math.max(level.m_141937_() + 1, Math.min(top, level.m_151558_() - 3));
		int bottom = Math.max(level.m_141937_() + 1, top - DOWNWARD_SCAN);
		for (int y = top; y >= bottom; y--) {
			BlockPos feet = new BlockPos(x, y, z);
			if (isSafe(level, feet)) return feet;
		}
		return null;
	}

	private static boolean isSafe(ServerLevel level, BlockPos feet) {
		BlockPos ground = feet.m_7495_();
		BlockState groundState = level.m_8055_(ground);
		// The block under the feet must not be air, must be outside both tags, must have a sturdy
		// top face and must hold no fluid.
		if (groundState.m_60795_()
		  || groundState.m_204336_(BlockTags.f_13106_)
		  || groundState.m_204336_(BlockTags.f_13035_)
		  || !groundState.m_60783_(level, ground, Direction.UP)
		  || !level.m_6425_(ground).m_76178_()) {
			return false;
		}
		// The feet cell and the two above must be free of fluid and have empty collision shapes.
		for (int dy = 0; dy <= 2; dy++) {
			BlockPos space = feet.m_6630_(dy);
			if (!level.m_6425_(space).m_76178_()
			  || !level.m_8055_(space).m_60812_(level, space).m_83281_()) {
				return false;
			}
		}
		// The 3 x 3 area at ground and feet level must hold no fluid either, so a spot beside
		// water or lava fails.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				if (!level.m_6425_(feet.m_7918_(dx, -1, dz)).m_76178_()
				  || !level.m_6425_(feet.m_7918_(dx, 0, dz)).m_76178_()) {
					return false;
				}
			}
		}
		return true;
	}

	private static BlockPos buildEmergencyLanding(ServerLevel level, BlockPos authored) {
		int x = authored.m_123341_();
		int z = authored.m_123343_();
		level.m_6325_(x >> 4, z >> 4);
		int height = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
		// The landing is at least at 64, the authored height and the surface height, then clamped
		// two above the minimum and four below the maximum.
		int y = Math.max(64, Math.max(authored.m_123342_(), height));
		y = Math.max(level.m_141937_() + 2, Math.min(y, level.m_151558_() - 4));
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				// Each of the nine ground cells is set to one block state, and the three cells
				// above each are set to another.
				BlockPos ground = new BlockPos(x + dx, y - 1, z + dz);
				level.m_7731_(ground, Blocks.f_50069_.m_49966_(), Block.f_152395_);
				for (int dy = 0; dy <= 2; dy++)
					level.m_7731_(ground.m_6630_(dy + 1), Blocks.f_50016_.m_49966_(), Block.f_152395_);
			}
		}
		return new BlockPos(x, y, z);
	}

	private static BlockPos logResolved(ServerLevel level, BlockPos authored, BlockPos resolved) {
		HuntingQuest.LOGGER.info(
		  "Resolved quest map surface in {} from {} to {}; ground={}, feet={}, fluid={}",
		  level.m_46472_().m_135782_(), authored, resolved,
		  level.m_8055_(resolved.m_7495_()),
		  level.m_8055_(resolved),
		  level.m_6425_(resolved));
		return resolved;
	}
}
