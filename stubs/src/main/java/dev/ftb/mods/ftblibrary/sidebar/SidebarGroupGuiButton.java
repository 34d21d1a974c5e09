// Stand-in for FTB Library's dev.ftb.mods.ftblibrary.sidebar.SidebarGroupGuiButton: the floating sidebar widget FTB Library puts on screens.
package dev.ftb.mods.ftblibrary.sidebar;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;

public class SidebarGroupGuiButton extends AbstractWidget {
    private static final int SIZE = 16;

    public SidebarGroupGuiButton() {
        super(0, 0, SIZE, SIZE, Component.m_237113_("FTB sidebar"));
    }

    /** FTB Library adds its sidebar when a screen is built (here: every screen); the host calls this while ftblibrary is loaded. */
    public static void addToScreen(ScreenEvent.Init.Post event) {
        event.addListener(new SidebarGroupGuiButton());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
