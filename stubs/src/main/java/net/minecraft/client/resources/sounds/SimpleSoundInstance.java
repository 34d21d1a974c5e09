// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: a one-shot sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance extends AbstractSoundInstance {
    private SimpleSoundInstance(float volume, float pitch) {
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119582_ = true;
    }

    /**
     * The sound argument is dropped, unlike Minecraft, which keeps it as the sound to play.
     */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) { // forUI
        return new SimpleSoundInstance(volume, pitch);
    }
}
