// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager: handed to carvers; carries nothing here.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
