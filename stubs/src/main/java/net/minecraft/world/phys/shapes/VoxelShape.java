// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a block's collision shape; here only the empty shape and the full cube.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean m_83281_() { // isEmpty
        return empty;
    }
}
