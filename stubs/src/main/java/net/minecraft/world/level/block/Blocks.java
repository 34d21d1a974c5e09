// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod names (plus water and bedrock for the terrain), registered under their real ids in BuiltInRegistries' block registry.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().air())); // AIR
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // STONE
    /**
     * The game's grass block also has a snowy property, absent here.
     */
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_().m_60913_(0.6F, 0.6F))); // GRASS_BLOCK
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_().m_60913_(0.5F, 0.5F))); // DIRT
    public static final Block BEDROCK = register("bedrock", new Block(Properties.m_284310_().m_60913_(-1.0F, 3600000.0F)));
    /**
     * A plain block with no level property; the game's water is a liquid block with levels 0 to
     * 15.
     */
    public static final Block WATER = register("water", new Block(Properties.m_284310_().m_60913_(100.0F, 100.0F).liquid(Fluids.f_76193_)));
    public static final Block f_49993_ = register("red_sand", new Block(Properties.m_284310_().m_60913_(0.5F, 0.5F))); // RED_SAND
    public static final Block f_50081_ = register("torch", new Block(Properties.m_284310_().noCollission())); // TORCH
    public static final Block f_50087_ = register("chest", new ChestBlock(Properties.m_284310_().m_60913_(2.5F, 2.5F).partialShape())); // CHEST
    public static final Block f_50127_ = register("snow_block", new Block(Properties.m_284310_().m_60913_(0.2F, 0.2F))); // SNOW_BLOCK
    public static final Block f_50137_ = register("basalt", new Block(Properties.m_284310_().m_60913_(1.25F, 4.2F))); // BASALT
    public static final Block f_50352_ = register("terracotta", new Block(Properties.m_284310_().m_60913_(1.25F, 4.2F))); // TERRACOTTA
    public static final Block f_50375_ = register("barrier", new Block(Properties.m_284310_().m_60913_(-1.0F, 3600000.8F))); // BARRIER
    public static final Block f_50428_ = register("red_banner", new BannerBlock(Properties.m_284310_().m_60913_(1.0F, 1.0F).noCollission())); // RED_BANNER
    public static final Block f_50454_ = register("structure_void", new Block(Properties.m_284310_().noCollission().replaceable())); // STRUCTURE_VOID
    /**
     * No properties or block entity here; the game's campfire has lit, signal_fire, waterlogged
     * and facing, plus a block entity.
     */
    public static final Block f_50683_ = register("campfire", new Block(Properties.m_284310_().m_60913_(2.0F, 2.0F).partialShape())); // CAMPFIRE
    public static final Block f_50724_ = register("respawn_anchor", new RespawnAnchorBlock(Properties.m_284310_().m_60913_(50.0F, 1200.0F))); // RESPAWN_ANCHOR
    public static final Block f_50730_ = register("blackstone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F))); // BLACKSTONE
    public static final Block f_220863_ = register("reinforced_deepslate", new Block(Properties.m_284310_().m_60913_(55.0F, 1200.0F))); // REINFORCED_DEEPSLATE

    private static Block register(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(new ResourceLocation("minecraft", id), block);
    }
}
