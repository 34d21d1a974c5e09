// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: a level's generation noise state; here only its (empty) climate sampler.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();

    public Climate.Sampler m_224579_() { // sampler
        return sampler;
    }
}
