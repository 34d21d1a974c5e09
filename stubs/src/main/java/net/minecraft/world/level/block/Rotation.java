// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation: the four quarter turns about the Y axis, clockwise seen from above.
package net.minecraft.world.level.block;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90
}
