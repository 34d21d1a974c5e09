// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the empty fluid and water.
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid EMPTY = new Fluid("minecraft:empty");
    public static final Fluid f_76193_ = new Fluid("minecraft:water"); // WATER
}
