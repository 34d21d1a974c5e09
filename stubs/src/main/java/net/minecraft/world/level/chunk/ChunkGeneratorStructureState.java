// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState: structure placement state; no structures are generated here.
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}
