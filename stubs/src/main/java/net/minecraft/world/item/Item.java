// Stand-in for Minecraft's net.minecraft.world.item.Item: an item kind with its stack size and use hooks; named "item.<namespace>.<path>".
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class Item {
    private final int maxStackSize;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    public int m_41459_() { // getMaxStackSize
        return maxStackSize;
    }

    public InteractionResult m_6225_(UseOnContext context) { // useOn
        return InteractionResult.PASS;
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { // use
        return new InteractionResultHolder<>(InteractionResult.PASS, player.m_21120_(hand));
    }

    public boolean m_5812_(ItemStack stack) { // isFoil
        return false;
    }

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) { // appendHoverText
    }

    /** The translation key: "item.<namespace>.<path>" of the registry id. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.m_7981_(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    @Override public String toString() {
        // This gives the full id with its namespace, while Minecraft's Item gives only the path.
        return String.valueOf(BuiltInRegistries.ITEM.m_7981_(this));
    }

    public static class Properties {
        private int maxStackSize = 64;

        public Properties m_41487_(int maxStackSize) { // stacksTo
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
