// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: the kinds of column top a level can be asked for.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether a block of this state is a column top for this kind (no leaves exist here, so both motion kinds agree). */
        public boolean counts(BlockState state) {
            return switch (this) {
                case WORLD_SURFACE_WG, WORLD_SURFACE -> !state.m_60795_();
                case OCEAN_FLOOR_WG, OCEAN_FLOOR -> state.blocksMotion();
                case MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES -> state.blocksMotion() || !state.getFluidState().m_76178_();
            };
        }
    }
}
