// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractTickableSoundInstance: a sound the sound manager ticks until it stops itself.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
    }

    public abstract void m_7788_(); // tick

    public boolean isStopped() {
        return stopped;
    }

    protected final void m_119609_() { // stop
        stopped = true;
    }
}
