// Stand-in for Forge's net.minecraftforge.client.gui.overlay.ForgeGui: the in-game HUD that draws the overlays; holds nothing here.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
