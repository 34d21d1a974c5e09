// Stand-in for Minecraft's net.minecraft.advancements.Advancement: an id with optional display info.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final DisplayInfo display;

    public Advancement(ResourceLocation id, DisplayInfo display) {
        this.id = id;
        this.display = display;
    }

    public ResourceLocation m_138327_() { // getId
        return id;
    }

    public DisplayInfo m_138320_() { // getDisplay (null when hidden from the advancement screen)
        return display;
    }
}
