// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: block states to and from NBT ({Name: "ns:id", Properties: {name: "value"}}).
package net.minecraft.nbt;

import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    public static CompoundTag m_129202_(BlockState state) { // writeBlockState
        CompoundTag tag = new CompoundTag();
        @SuppressWarnings("unchecked")
        Registry<Block> blocks = (Registry<Block>) BuiltInRegistries.registry(Registries.f_256747_);
        tag.m_128359_("Name", String.valueOf(blocks.m_7981_(state.m_60734_())));
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
                properties.m_128359_(entry.getKey().getName(), valueName(entry.getKey(), entry.getValue()));
            }
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    /** Unknown blocks read as air; unknown properties or values are skipped. */
    public static BlockState m_247651_(Registry<Block> blocks, CompoundTag tag) { // readBlockState
        ResourceLocation id = tag.m_128425_("Name", Tag.TAG_STRING) ? ResourceLocation.m_135820_(tag.m_128461_("Name")) : null;
        Block block = id == null ? null : blocks.get(id);
        if (block == null) return Blocks.f_50016_.m_49966_();
        BlockState state = block.m_49966_();
        CompoundTag properties = tag.m_128469_("Properties");
        for (String name : properties.getAllKeys()) {
            Property<?> property = block.f_49792_.getProperty(name);
            if (property != null) state = withValue(state, property, properties.m_128461_(name));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        // A value the property cannot parse leaves the state unchanged and logs nothing, while
        // Minecraft's NbtUtils logs a warning naming the property, the value and the tag.
        return property.getValue(value).map(v -> state.m_61124_(property, v)).orElse(state);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
