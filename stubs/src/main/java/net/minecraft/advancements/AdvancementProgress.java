// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: whether one player has done one advancement.
package net.minecraft.advancements;

public class AdvancementProgress {
    public boolean done;

    public boolean m_8193_() { // isDone
        return done;
    }
}
