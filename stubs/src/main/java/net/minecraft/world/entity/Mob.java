// Stand-in for Minecraft's net.minecraft.world.entity.Mob: a living entity with a target and AI/persistence flags (no AI runs here); vanilla mobs are plain Mobs.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean noAi, persistenceRequired;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public void m_6710_(LivingEntity target) { // setTarget
        this.target = target;
    }

    public LivingEntity m_5448_() { // getTarget
        return target;
    }

    public void m_21557_(boolean noAi) { // setNoAi
        this.noAi = noAi;
    }

    public void m_21530_() { // setPersistenceRequired
        this.persistenceRequired = true;
    }

    /** Spawn-time setup; vanilla equips and varies mobs here, the stand-in keeps them plain. */
    public SpawnGroupData m_6518_(ServerLevel level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData groupData, CompoundTag tag) { // finalizeSpawn
        return groupData;
    }

    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        super.m_7380_(tag);
        tag.m_128379_("NoAI", noAi);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
    }

    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        super.m_7378_(tag);
        noAi = tag.m_128471_("NoAI");
        persistenceRequired = tag.m_128471_("PersistenceRequired");
    }
}
