// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: a structure kind; only its registry id matters here.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
