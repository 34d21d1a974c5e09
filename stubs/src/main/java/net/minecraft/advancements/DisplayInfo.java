// Stand-in for Minecraft's net.minecraft.advancements.DisplayInfo: an advancement's shown title.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    private final Component title;

    public DisplayInfo(Component title) {
        this.title = title;
    }

    public Component m_14977_() { // getTitle
        return title;
    }
}
