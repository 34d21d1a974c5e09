// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: a mob that may have an owner (saved as "Owner").
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Mob {
    private UUID owner;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public LivingEntity m_269323_() { // getOwner: the owner when it is in this level
        if (owner == null || !(m_9236_() instanceof ServerLevel level)) return null;
        return level.m_8791_(owner) instanceof LivingEntity living ? living : null;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
