// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: the spawn egg of an entity type (looked up by type).
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_TYPE = new IdentityHashMap<>();

    public SpawnEggItem(EntityType<?> type, Properties properties) {
        super(properties);
        BY_TYPE.put(type, this);
    }

    public static SpawnEggItem m_43213_(EntityType<?> type) { // byId: null when the type has no egg
        if (Items.AIR == null) return null; // makes sure the vanilla eggs are registered
        return BY_TYPE.get(type);
    }
}
