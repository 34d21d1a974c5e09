// Stand-in for Minecraft's net.minecraft.tags.BlockTags: the block tags the mod tests.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Only LOGS and LEAVES exist here; Minecraft defines many more block tags.
 */
public final class BlockTags {
    private static final ResourceKey<Registry<Block>> BLOCK = ResourceKey.createRegistryKey(new ResourceLocation("block"));

    public static final TagKey<Block> f_13106_ = TagKey.create(BLOCK, new ResourceLocation("logs")); // LOGS
    public static final TagKey<Block> f_13035_ = TagKey.create(BLOCK, new ResourceLocation("leaves")); // LEAVES

    private BlockTags() {}
}
