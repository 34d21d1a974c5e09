// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: a particle without parameters.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
}
