// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractSoundInstance: the playback settings of a sound.
package net.minecraft.client.resources.sounds;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected float f_119573_ = 1.0F; // volume
    protected float f_119574_ = 1.0F; // pitch
    protected double f_119575_; // x
    protected double f_119576_; // y
    protected double f_119577_; // z
    protected boolean f_119578_; // looping
    protected int f_119579_; // delay
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.NONE; // attenuation
    protected boolean f_119582_; // relative
}
