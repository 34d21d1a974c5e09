// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.Blender: old/new terrain blending, which never happens here.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
