// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel: the level view chunk generators decorate through.
package net.minecraft.world.level;

public interface WorldGenLevel extends BlockGetter {
}
