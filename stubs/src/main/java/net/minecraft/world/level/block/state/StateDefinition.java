// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: every state of an owner (one per combination of its property values), built once; setValue moves between them.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * States follow the order properties were added; Minecraft sorts properties by name first, so its
 * state order can differ.
 */
public class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private final List<S> states;

    private StateDefinition(List<Property<?>> properties, List<S> states) {
        this.properties = List.copyOf(properties);
        this.states = List.copyOf(states);
    }

    public S m_61090_() { // any
        return states.get(0);
    }

    public List<S> getPossibleStates() {
        return states;
    }

    public Property<?> getProperty(String name) {
        for (Property<?> property : properties) {
            if (property.getName().equals(name)) return property;
        }
        return null;
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * A property already added is skipped; Minecraft throws on a duplicate name and also
         * checks names and value counts.
         */
        public Builder<O, S> m_61104_(Property<?>... added) { // add
            for (Property<?> property : added) {
                if (!properties.contains(property)) properties.add(property);
            }
            return this;
        }

        /** Makes one state per combination of values; factory receives the owner and the values in property order. */
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
            combinations.add(new LinkedHashMap<>());
            for (Property<?> property : properties) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> partial : combinations) {
                    for (Comparable<?> value : property.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(partial);
                        extended.put(property, value);
                        next.add(extended);
                    }
                }
                combinations = next;
            }
            List<S> states = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> values : combinations) states.add(factory.apply(owner, values));
            return new StateDefinition<>(properties, states);
        }
    }
}
