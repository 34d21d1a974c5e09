// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named block state property with a fixed list of values, each with a string form (as NBT "Properties" store them).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    public abstract String getName(T value);

    public Optional<T> getValue(String text) {
        return values.stream().filter(value -> getName(value).equals(text)).findFirst();
    }

    @Override
    public String toString() {
        return name;
    }
}
