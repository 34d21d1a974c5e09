// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance: the local difficulty handed to Mob.finalizeSpawn (not used by the stand-in mobs).
package net.minecraft.world;

public class DifficultyInstance {
}
