// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.IntegerProperty: an int property over min..max.
package net.minecraft.world.level.block.state.properties;

import java.util.stream.IntStream;

/**
 * Unlike Minecraft's IntegerProperty.create, min and max go unchecked; max below min leaves no
 * values.
 */
public class IntegerProperty extends Property<Integer> {
    public IntegerProperty(String name, int min, int max) {
        super(name, IntStream.rangeClosed(min, max).boxed().toList());
    }

    @Override
    public String getName(Integer value) {
        return value.toString();
    }
}
