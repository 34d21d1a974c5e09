// Stand-in for Forge's net.minecraftforge.client.gui.overlay.IGuiOverlay: one HUD layer drawn over the game each frame.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface IGuiOverlay {
    void render(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight);
}
