// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: the fluid held in a block position.
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean m_76178_() { // isEmpty
        return fluid == Fluids.EMPTY;
    }

    public boolean m_192917_(Fluid other) { // is
        return fluid == other;
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
