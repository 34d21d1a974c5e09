// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: the server's advancements by id (the host or a test adds them).
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    public void add(Advancement advancement) {
        advancements.put(advancement.m_138327_(), advancement);
    }

    public Advancement m_136041_(ResourceLocation id) { // getAdvancement
        return advancements.get(id);
    }

    public Collection<Advancement> m_136028_() { // getAllAdvancements
        return Collections.unmodifiableCollection(advancements.values());
    }
}
