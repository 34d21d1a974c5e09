// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: keys of the damage types in use.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    private static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("damage_type"));

    public static final ResourceKey<DamageType> f_268724_ = key("out_of_world"); // FELL_OUT_OF_WORLD
    // Used by the host's kill/die and explode verbs.
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player");

    private DamageTypes() {}

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(REGISTRY, new ResourceLocation(path));
    }
}
