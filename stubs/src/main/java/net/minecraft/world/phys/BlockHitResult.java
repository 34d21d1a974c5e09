// Stand-in for Minecraft's net.minecraft.world.phys.BlockHitResult: where a block was clicked (the host builds one for `use`).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
}
