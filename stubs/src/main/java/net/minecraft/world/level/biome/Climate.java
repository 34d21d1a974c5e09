// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate: holds the Sampler type biome sources are queried with.
package net.minecraft.world.level.biome;

public class Climate {
    /** The climate noise sampler; biome sources here do not sample noise, so it carries nothing. */
    public static class Sampler {
    }
}
