// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: which advancements one player has done (the host or a test awards them).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;

public class PlayerAdvancements {
    private final Map<ResourceLocation, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress m_135996_(Advancement advancement) { // getOrStartProgress
        return progress.computeIfAbsent(advancement.m_138327_(), id -> new AdvancementProgress());
    }

    public void award(Advancement advancement) {
        m_135996_(advancement).done = true;
    }
}
