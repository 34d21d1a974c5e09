// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: a kind of entity (factory, size) and the vanilla types, registered in BuiltInRegistries.
package net.minecraft.world.entity;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    // Vanilla types: the mod names the first three; quest targets name the others by id, and the pig is the registry's
    // default entry. Players and items are not summonable by id.
    public static final EntityType<Player> PLAYER = vanilla("player", null, 0.6F, 1.8F, false);
    public static final EntityType<ItemEntity> ITEM = vanilla("item", ItemEntity::new, 0.25F, 0.25F, true);
    public static final EntityType<Mob> f_20492_ = mob("villager", 0.6F, 1.95F); // VILLAGER
    public static final EntityType<Mob> f_20565_ = mob("ender_dragon", 16.0F, 8.0F); // ENDER_DRAGON
    public static final EntityType<Mob> f_20496_ = mob("wither", 0.9F, 3.5F); // WITHER
    public static final EntityType<Mob> ZOMBIE = mob("zombie", 0.6F, 1.95F);
    public static final EntityType<Mob> SKELETON = mob("skeleton", 0.6F, 1.99F);
    public static final EntityType<Mob> STRAY = mob("stray", 0.6F, 1.99F);
    public static final EntityType<Mob> SPIDER = mob("spider", 1.4F, 0.9F);
    public static final EntityType<Mob> DROWNED = mob("drowned", 0.6F, 1.95F);
    public static final EntityType<Mob> SLIME = mob("slime", 1.04F, 1.04F);
    public static final EntityType<Mob> PILLAGER = mob("pillager", 0.6F, 1.95F);
    public static final EntityType<Mob> WITCH = mob("witch", 0.6F, 1.95F);
    public static final EntityType<Mob> EVOKER = mob("evoker", 0.6F, 1.95F);
    public static final EntityType<Mob> RAVAGER = mob("ravager", 1.95F, 2.2F);
    public static final EntityType<Mob> GUARDIAN = mob("guardian", 0.85F, 0.85F);
    public static final EntityType<Mob> ELDER_GUARDIAN = mob("elder_guardian", 1.9975F, 1.9975F);
    public static final EntityType<Mob> HOGLIN = mob("hoglin", 1.3965F, 1.4F);
    public static final EntityType<Mob> PIG = mob("pig", 0.9F, 0.9F);
    public static final EntityType<Mob> PIGLIN_BRUTE = mob("piglin_brute", 0.6F, 1.95F);
    public static final EntityType<Mob> SHULKER = mob("shulker", 1.0F, 1.0F);
    public static final EntityType<Mob> ENDERMAN = mob("enderman", 0.6F, 2.9F);
    public static final EntityType<Mob> WARDEN = mob("warden", 0.9F, 2.9F);
    public static final EntityType<Mob> IRON_GOLEM = mob("iron_golem", 1.4F, 2.7F);
    public static final EntityType<TamableAnimal> WOLF = vanilla("wolf", TamableAnimal::new, 0.6F, 0.85F, true);

    private final EntityFactory<T> factory;
    private final float width, height;
    private final boolean summonable;

    private EntityType(EntityFactory<T> factory, float width, float height, boolean summonable) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.summonable = summonable;
    }

    private static EntityType<Mob> mob(String id, float width, float height) {
        return vanilla(id, Mob::new, width, height, true);
    }

    private static <T extends Entity> EntityType<T> vanilla(String id, EntityFactory<T> factory, float width, float height, boolean summonable) {
        EntityType<T> type = new EntityType<>(factory, width, height, summonable);
        BuiltInRegistries.f_256780_.register(new ResourceLocation(id), type);
        return type;
    }

    /** Creates an entity of this type in level (not yet added to it); null for a type without a factory (players). */
    public T m_20615_(Level level) { // create
        return factory == null ? null : factory.m_20721_(this, level);
    }

    public boolean m_20654_() { // canSummon
        return summonable;
    }

    public Component m_20676_() { // getDescription: "entity.<namespace>.<path>"
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return Component.m_237115_(id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_());
    }

    /** Creates the entity named by tag's "id" in level and loads tag into it, then applies after; null when the id is unknown. */
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> after) { // loadEntityRecursive
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        EntityType<?> type = id == null ? null : BuiltInRegistries.f_256780_.get(id);
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity == null) return null;
        entity.m_20258_(tag);
        return after.apply(entity);
    }

    float width() { return width; }

    float height() { return height; }

    boolean canSerialize() { return this != PLAYER; }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return "EntityType[" + id + "]";
    }

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level); // create
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F, height = 1.8F;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { // of
            return new Builder<>(factory); // the category only steers natural spawning, which does not exist here
        }

        public Builder<T> m_20699_(float width, float height) { // sized
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> m_20702_(int range) { // clientTrackingRange (no client tracking here)
            return this;
        }

        public Builder<T> m_20717_(int interval) { // updateInterval (no client tracking here)
            return this;
        }

        public EntityType<T> m_20712_(String id) { // build; the id only names the type in data fixing, which does not exist here
            return new EntityType<>(factory, width, height, true);
        }
    }
}
