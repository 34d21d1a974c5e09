// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: one block with one value per property; answers the block's traits.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block m_60734_() { // getBlock
        return block;
    }

    public boolean m_60713_(Block other) { // is
        return block == other;
    }

    public boolean m_204336_(TagKey<Block> tag) { // is(tag)
        return BuiltInRegistries.BLOCK.m_263177_(block).m_203656_(tag);
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) { // getValue
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) { // setValue
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        for (BlockState state : block.f_49792_.getPossibleStates()) {
            if (state.block == block && state.values.get(property).equals(value) && sameExcept(state, property)) return state;
        }
        throw new IllegalStateException("No state for " + property + "=" + value + " on " + this);
    }

    private boolean sameExcept(BlockState other, Property<?> skipped) {
        for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
            if (entry.getKey() != skipped && !entry.getValue().equals(other.values.get(entry.getKey()))) return false;
        }
        return true;
    }

    public boolean m_60795_() { // isAir
        return block.properties.isAir;
    }

    public boolean m_247087_() { // canBeReplaced
        return block.properties.replaceable;
    }

    public boolean m_155947_() { // hasBlockEntity
        return block.newBlockEntity(BlockPos.f_121853_, this) != null;
    }

    public float m_60800_(BlockGetter level, BlockPos pos) { // getDestroySpeed
        return block.properties.destroyTime;
    }

    /**
     * Every face answers the block's one full-cube flag here, while the game tests each face
     * against the state's own shape.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { // isFaceSturdy
        return block.properties.fullCube;
    }

    /**
     * Only the full cube or nothing comes back, where the game gives each block's own shape, such
     * as a chest's smaller box.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { // getCollisionShape
        return block.properties.hasCollision ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public boolean blocksMotion() {
        return block.properties.hasCollision;
    }

    public FluidState getFluidState() {
        return block.properties.fluid.defaultFluidState();
    }

    /** Turns every horizontal facing and 16-step rotation value by the rotation. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState m_60717_(Rotation rotation) { // rotate
        // Turns any horizontal facing and any integer property named rotation on every block,
        // while the game's base rotate keeps the state and leaves turning to each block's own
        // override.
        BlockState result = this;
        int quarterTurns = rotation.ordinal();
        for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
            if (entry.getKey() instanceof DirectionProperty facing && entry.getValue() instanceof Direction direction
                    && direction != Direction.UP && direction != Direction.DOWN) {
                Direction turned = direction;
                for (int i = 0; i < quarterTurns; i++) turned = turned.m_122427_();
                if (facing.getPossibleValues().contains(turned)) result = result.m_61124_(facing, turned);
            } else if (entry.getKey() instanceof IntegerProperty steps && steps.getName().equals("rotation")) {
                int value = ((Integer) entry.getValue() + quarterTurns * 4) & 15;
                result = result.m_61124_((Property) steps, (Comparable) value);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        String id = String.valueOf(BuiltInRegistries.BLOCK.m_7981_(block));
        if (values.isEmpty()) return "Block{" + id + "}";
        return "Block{" + id + "}" + values.entrySet().stream()
                .map(entry -> entry.getKey().getName() + "=" + nameOf(entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
