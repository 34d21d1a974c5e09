// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: a creative inventory tab with a title and its displayed stacks.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;

public class CreativeModeTab {
    private final ResourceKey<CreativeModeTab> key;
    private final Component title;
    final List<Item> vanillaItems = new ArrayList<>();
    final List<ItemStack> displayItems = new ArrayList<>();

    CreativeModeTab(ResourceKey<CreativeModeTab> key, Component title) {
        this.key = key;
        this.title = title;
    }

    public ResourceKey<CreativeModeTab> key() {
        return key;
    }

    public Component m_40786_() { // getDisplayName
        return title;
    }

    public Collection<ItemStack> m_260957_() { // getDisplayItems: filled by CreativeModeTabs.m_269226_
        return Collections.unmodifiableList(displayItems);
    }
}
