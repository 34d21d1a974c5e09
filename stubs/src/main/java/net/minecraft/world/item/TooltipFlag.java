// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: the tooltip detail level (only the normal one here).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new TooltipFlag() {};
}
