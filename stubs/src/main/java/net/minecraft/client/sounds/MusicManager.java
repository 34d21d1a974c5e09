// Stand-in for Minecraft's net.minecraft.client.sounds.MusicManager: background music, which never plays.
package net.minecraft.client.sounds;

public class MusicManager {
    public void m_120186_() { // stopPlaying
    }
}
