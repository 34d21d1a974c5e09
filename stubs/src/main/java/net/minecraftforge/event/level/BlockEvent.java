// Stand-in for Forge's net.minecraftforge.event.level.BlockEvent: a block about to be broken or placed; both are cancelable.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** The state is the block being broken. */
    public static class BreakEvent extends BlockEvent {
        /**
         * Forge's break event also carries the experience to drop, which listeners may change,
         * while none is kept here.
         */
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }

    /** The state is the block being placed; the snapshot holds the one it replaces. */
    public static class EntityPlaceEvent extends BlockEvent {
        private final BlockSnapshot snapshot;
        private final Entity entity;

        public EntityPlaceEvent(Level level, BlockPos pos, BlockState placed, BlockState replaced, Entity entity) {
            super(level, pos, placed);
            // The snapshot holds only the replaced state, while Forge's snapshot also records the
            // level, the position and block entity data.
            this.snapshot = new BlockSnapshot(replaced);
            this.entity = entity;
        }

        public BlockSnapshot getBlockSnapshot() {
            return snapshot;
        }

        public Entity getEntity() {
            return entity;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }
}
