// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror: no mirror, or a flip across the Z axis (LEFT_RIGHT) or the X axis (FRONT_BACK).
package net.minecraft.world.level.block;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK
}
