// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: a status effect kind, known by its registry id (no gameplay effect here).
package net.minecraft.world.effect;

public class MobEffect {
}
