// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity: a chest's 27 item slots, saved as "Items" with "Slot".
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items = new ItemStack[27];

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() { // getContainerSize
        return items.length;
    }

    @Override
    public ItemStack m_8020_(int slot) { // getItem
        // Out-of-range slots give the empty stack here; the game's chest list throws
        // IndexOutOfBoundsException.
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) { // setItem
        // Out-of-range slots are ignored here, where the game throws.
        if (slot < 0 || slot >= items.length) return;
        items[slot] = stack;
        m_6596_();
    }

    @Override
    public void m_6211_() { // clearContent
        Arrays.fill(items, ItemStack.f_41583_);
        m_6596_();
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot].m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Slot", slot);
            items[slot].m_41739_(entry);
            list.add(entry);
        }
        tag.m_128365_("Items", list);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        Arrays.fill(items, ItemStack.f_41583_);
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128451_("Slot");
            if (slot >= 0 && slot < items.length) items[slot] = ItemStack.m_41712_(entry);
        }
    }
}
