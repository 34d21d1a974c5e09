// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: no audio; ticks queued tickable sounds until they stop.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<AbstractTickableSoundInstance> ticking = new ArrayList<>();

    /**
     * Plays nothing, unlike Minecraft, so a sound given only here never counts as active in
     * m_120403_.
     */
    public void m_120367_(SoundInstance sound) { // play
    }

    public void m_120372_(AbstractTickableSoundInstance sound) { // queueTickingSound
        if (!ticking.contains(sound)) {
            ticking.add(sound);
        }
    }

    public boolean m_120403_(SoundInstance sound) { // isActive
        return sound instanceof AbstractTickableSoundInstance tickable && ticking.contains(tickable) && !tickable.isStopped();
    }

    public void m_120399_(SoundInstance sound) { // stop
        ticking.remove(sound);
    }

    /** Host: once per client tick. */
    public void tick() {
        for (AbstractTickableSoundInstance sound : List.copyOf(ticking)) {
            if (!sound.isStopped()) {
                sound.m_7788_();
            }
            if (sound.isStopped()) {
                ticking.remove(sound);
            }
        }
    }
}
