// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: a damage type and the entity responsible, if any.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public boolean m_276093_(ResourceKey<DamageType> key) { // is
        return type.equals(key);
    }

    public Entity m_7639_() { // getEntity
        return causingEntity;
    }

    @Override public String toString() { return "DamageSource[" + type.m_135782_() + "]"; }
}
