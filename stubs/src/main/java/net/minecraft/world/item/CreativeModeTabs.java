// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs: the creative tabs holding the vanilla items here; mods add items through a hook the host wires to Forge's BuildCreativeModeTabContentsEvent.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("creative_mode_tab"));
    private static final List<CreativeModeTab> TABS = new ArrayList<>();

    public static final ResourceKey<CreativeModeTab> f_256791_ = tab("functional_blocks", "itemGroup.functional"); // FUNCTIONAL_BLOCKS
    static final ResourceKey<CreativeModeTab> TOOLS = tab("tools_and_utilities", "itemGroup.tools");
    static final ResourceKey<CreativeModeTab> COMBAT = tab("combat", "itemGroup.combat");
    static final ResourceKey<CreativeModeTab> FOOD = tab("food_and_drinks", "itemGroup.foodAndDrink");
    static final ResourceKey<CreativeModeTab> INGREDIENTS = tab("ingredients", "itemGroup.ingredients");
    static final ResourceKey<CreativeModeTab> SPAWN_EGGS = tab("spawn_eggs", "itemGroup.spawnEggs");

    /** Host wiring for Forge's BuildCreativeModeTabContentsEvent: the items mods add to a tab, asked on every rebuild. */
    public static Function<ResourceKey<CreativeModeTab>, List<Item>> contentsHook = key -> List.of();

    private CreativeModeTabs() {}

    private static ResourceKey<CreativeModeTab> tab(String id, String titleKey) {
        ResourceKey<CreativeModeTab> key = ResourceKey.m_135785_(REGISTRY, new ResourceLocation(id));
        TABS.add(new CreativeModeTab(key, Component.m_237115_(titleKey)));
        return key;
    }

    static void addVanilla(ResourceKey<CreativeModeTab> key, Item item) {
        for (CreativeModeTab tab : TABS) if (tab.key().equals(key)) tab.vanillaItems.add(item);
    }

    public static List<CreativeModeTab> m_257478_() { // allTabs
        return List.copyOf(TABS);
    }

    /** Refills every tab: its vanilla items, then what mods add. Always rebuilds here; returns true. */
    public static boolean m_269226_(FeatureFlagSet features, boolean hasPermissions, RegistryAccess registries) { // tryRebuildTabContents
        if (Items.AIR == null) return false; // makes sure the vanilla items are registered
        for (CreativeModeTab tab : TABS) {
            tab.displayItems.clear();
            for (Item item : tab.vanillaItems) tab.displayItems.add(new ItemStack(item));
            for (Item item : contentsHook.apply(tab.key())) tab.displayItems.add(new ItemStack(item));
        }
        return true;
    }
}
