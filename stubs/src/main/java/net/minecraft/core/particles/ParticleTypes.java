// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: the particle the mod sends (plain constant).
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType f_175827_ = new SimpleParticleType(); // marker particle over distant targets

    private ParticleTypes() {
    }
}
