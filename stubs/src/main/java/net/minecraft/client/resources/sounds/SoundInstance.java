// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: a sound that can be played; no audio.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    enum Attenuation {
        NONE
    }
}
