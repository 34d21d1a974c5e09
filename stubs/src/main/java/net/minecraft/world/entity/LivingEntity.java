// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity with health, effects and hands; hurt and death report through hooks the host wires to Forge's events.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /** Host wiring for Forge's LivingAttackEvent: called before damage is applied; true cancels the hurt. */
    public static AttackHook attackHook = (entity, source, amount) -> false;
    /** Host wiring for Forge's LivingDeathEvent: called when health reaches 0; true cancels the death. */
    public static BiPredicate<LivingEntity, DamageSource> deathHook = (entity, source) -> false;

    private float health = 20.0F;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float m_21223_() { // getHealth
        return health;
    }

    public float m_21233_() { // getMaxHealth
        return 20.0F;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(m_21233_(), health));
    }

    @Override
    public boolean m_6084_() { // isAlive
        return super.m_6084_() && health > 0.0F;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) { // hurt
        if (isRemoved() || health <= 0.0F || m_6673_(source) || attackHook.cancelled(this, source, amount)) return false;
        setHealth(health - amount);
        if (health <= 0.0F) die(source);
        return true;
    }

    /** Death: the hook (Forge's LivingDeathEvent) may cancel it, which leaves the entity at 1 health; a dead non-player leaves its level. */
    public void die(DamageSource source) {
        if (deathHook.test(this, source)) {
            health = 1.0F;
            return;
        }
        health = 0.0F;
        onDeath();
    }

    protected void onDeath() {
        m_146870_();
    }

    public boolean m_7292_(MobEffectInstance effect) { // addEffect
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableCollection(effects.values());
    }

    public ItemStack m_21120_(InteractionHand hand) { // getItemInHand: empty unless a subclass holds items
        return ItemStack.f_41583_;
    }

    public ItemStack m_21205_() { // getMainHandItem
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    public ItemStack m_21206_() { // getOffhandItem
        return m_21120_(InteractionHand.OFF_HAND);
    }

    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        tag.m_128350_("Health", health);
    }

    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        if (tag.m_128425_("Health", 99)) setHealth(tag.m_128457_("Health"));
    }

    @Override
    protected void m_8097_() { // defineSynchedData: none here
    }

    public interface AttackHook {
        boolean cancelled(LivingEntity entity, DamageSource source, float amount);
    }
}
