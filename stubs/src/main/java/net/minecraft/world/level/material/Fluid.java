// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid kind with its single fluid state.
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;
    private final FluidState state = new FluidState(this);

    public Fluid(String name) {
        this.name = name;
    }

    public FluidState defaultFluidState() {
        return state;
    }

    @Override
    public String toString() {
        return name;
    }
}
