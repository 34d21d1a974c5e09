// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: what a particle packet carries (particles draw nothing here).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
