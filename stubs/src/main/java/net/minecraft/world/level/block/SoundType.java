// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: a block's sound group, kept as its name since sounds do nothing here.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56736_ = new SoundType("wood"); // WOOD

    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
