// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: the kind of damage, named by its key in DamageTypes.
package net.minecraft.world.damagesource;

public final class DamageType {
    private DamageType() {}
}
