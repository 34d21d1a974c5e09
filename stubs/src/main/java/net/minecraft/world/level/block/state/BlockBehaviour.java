// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: a block's fixed traits (Properties) and the interaction hooks a block can override.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) { // use
        return InteractionResult.PASS;
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) { // onRemove
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) {
            level.removeBlockEntity(pos);
        }
    }

    /** Builder of block traits; unset traits are those of a plain solid cube. */
    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean fullCube = true;
        boolean isAir;
        boolean replaceable;
        boolean canOcclude = true;
        SoundType soundType;
        Fluid fluid = Fluids.EMPTY;

        public static Properties m_284310_() { // of
            return new Properties();
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) { // strength
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties m_60918_(SoundType soundType) { // sound
            this.soundType = soundType;
            return this;
        }

        public Properties m_60955_() { // noOcclusion
            this.canOcclude = false;
            return this;
        }

        public Properties noCollission() {
            // Leaves canOcclude as it was, whereas the game's noCollission also clears it.
            this.hasCollision = false;
            this.fullCube = false;
            return this;
        }

        /** A shape smaller than the full cube: collides, but no face is sturdy. */
        public Properties partialShape() {
            this.fullCube = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return noCollission().replaceable();
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            return noCollission().replaceable();
        }
    }
}
