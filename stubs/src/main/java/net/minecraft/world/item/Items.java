// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items the mod and its built-in quests name, registered under their real ids (block items are BlockItems when the block exists).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public final class Items {
    static {
        try { // blocks first, so block items find their block
            Class.forName("net.minecraft.world.level.block.Blocks", true, Items.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            // no vanilla blocks: block items stay plain items
        }
    }

    public static final Item AIR = item("air", null, 64);
    // Named by the mod.
    public static final Item f_42000_ = block("torch", CreativeModeTabs.f_256791_); // TORCH
    public static final Item f_42127_ = block("barrier", null); // BARRIER
    public static final Item f_42383_ = item("iron_sword", CreativeModeTabs.COMBAT, 1); // IRON_SWORD
    public static final Item f_42405_ = item("wheat", CreativeModeTabs.INGREDIENTS, 64); // WHEAT
    public static final Item f_42406_ = item("bread", CreativeModeTabs.FOOD, 64); // BREAD
    public static final Item f_42411_ = item("bow", CreativeModeTabs.COMBAT, 1); // BOW
    public static final Item f_42412_ = item("arrow", CreativeModeTabs.COMBAT, 64); // ARROW
    public static final Item f_42451_ = item("redstone", CreativeModeTabs.INGREDIENTS, 64); // REDSTONE
    public static final Item f_42517_ = item("book", CreativeModeTabs.INGREDIENTS, 64); // BOOK
    public static final Item f_42522_ = item("compass", CreativeModeTabs.TOOLS, 64); // COMPASS
    public static final Item f_42573_ = item("filled_map", null, 64); // FILLED_MAP
    public static final Item f_42580_ = item("cooked_beef", CreativeModeTabs.FOOD, 64); // COOKED_BEEF
    public static final Item f_42676_ = item("map", CreativeModeTabs.TOOLS, 64); // MAP
    public static final Item f_42679_ = block("wither_skeleton_skull", CreativeModeTabs.f_256791_); // WITHER_SKELETON_SKULL
    public static final Item f_42683_ = block("dragon_head", CreativeModeTabs.f_256791_); // DRAGON_HEAD
    public static final Item f_42740_ = item("shield", CreativeModeTabs.COMBAT, 1); // SHIELD

    // Named by the built-in quests (targets and rewards) by id.
    static {
        for (String id : new String[]{"emerald", "iron_ingot", "gold_ingot", "diamond", "coal", "string", "slime_ball", "leather",
                "glowstone_dust", "prismarine_shard", "prismarine_crystals", "nether_star", "dragon_breath", "echo_shard",
                "heart_of_the_sea"}) {
            item(id, CreativeModeTabs.INGREDIENTS, 64);
        }
        item("apple", CreativeModeTabs.FOOD, 64);
        item("golden_apple", CreativeModeTabs.FOOD, 64);
        item("chorus_fruit", CreativeModeTabs.FOOD, 64);
        item("ender_pearl", CreativeModeTabs.TOOLS, 16);
        item("totem_of_undying", CreativeModeTabs.COMBAT, 1);
        for (String id : new String[]{"sea_lantern", "sculk_catalyst", "ancient_debris", "dragon_egg"}) block(id, null);
        // Spawn eggs of the vanilla mobs that have one.
        EntityType<?> noEgg = EntityType.ITEM; // also makes sure the vanilla types are registered
        for (EntityType<?> type : BuiltInRegistries.f_256780_.values()) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
            if (id.m_135827_().equals("minecraft") && type.m_20654_() && type != noEgg && type != EntityType.f_20565_ && type != EntityType.f_20496_) {
                register(id.m_135815_() + "_spawn_egg", new SpawnEggItem(type, new Item.Properties()), CreativeModeTabs.SPAWN_EGGS);
            }
        }
    }

    private Items() {}

    private static Item item(String id, ResourceKey<CreativeModeTab> tab, int maxStackSize) {
        return register(id, new Item(new Item.Properties().m_41487_(maxStackSize)), tab);
    }

    private static Item block(String id, ResourceKey<CreativeModeTab> tab) {
        Block block = BuiltInRegistries.BLOCK.get(new ResourceLocation(id));
        Item.Properties properties = new Item.Properties();
        return register(id, block == null ? new Item(properties) : new BlockItem(block, properties), tab);
    }

    private static Item register(String id, Item item, ResourceKey<CreativeModeTab> tab) {
        BuiltInRegistries.ITEM.register(new ResourceLocation(id), item);
        if (tab != null) CreativeModeTabs.addVanilla(tab, item);
        return item;
    }
}
