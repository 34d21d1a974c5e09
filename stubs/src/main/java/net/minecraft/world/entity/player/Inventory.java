// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: 36 main slots (0-8 hotbar), 4 armour slots, the offhand and the selected slot; saved with "Slot" bytes (main 0-35, armour 100-103, offhand 150).
package net.minecraft.world.entity.player;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int OFFHAND_SLOT = 40;
    private static final int MAIN_SIZE = 36, ARMOR_START = 36;
    private final ItemStack[] slots = new ItemStack[41];
    public int f_35977_; // selected

    public Inventory() {
        m_6211_();
    }

    @Override
    public int m_6643_() { // getContainerSize
        return slots.length;
    }

    @Override
    public ItemStack m_8020_(int slot) { // getItem
        return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) { // setItem
        if (slot >= 0 && slot < slots.length) slots[slot] = stack;
    }

    @Override
    public void m_6211_() { // clearContent
        java.util.Arrays.fill(slots, ItemStack.f_41583_);
    }

    public ItemStack getSelected() {
        return m_8020_(f_35977_);
    }

    /** Puts stack into the main slots: first onto equal stacks (same item and tag), then into empty slots, hotbar first.
     *  The stack shrinks by what fit; true when all of it fit. */
    public boolean m_36054_(ItemStack stack) { // add
        if (stack.m_41619_()) return false;
        int max = stack.m_41720_().m_41459_();
        for (int i = 0; i < MAIN_SIZE && !stack.m_41619_(); i++) {
            ItemStack here = slots[i];
            if (here.m_41619_() || here.m_41720_() != stack.m_41720_() || !java.util.Objects.equals(here.m_41783_(), stack.m_41783_())) continue;
            int moved = Math.min(stack.m_41613_(), max - here.m_41613_());
            if (moved <= 0) continue;
            here.setCount(here.m_41613_() + moved);
            stack.m_41774_(moved);
        }
        for (int i = 0; i < MAIN_SIZE && !stack.m_41619_(); i++) {
            if (!slots[i].m_41619_()) continue;
            int moved = Math.min(stack.m_41613_(), max);
            slots[i] = stack.m_255036_(moved);
            stack.m_41774_(moved);
        }
        return stack.m_41619_();
    }

    public ListTag m_36026_(ListTag out) { // save
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128365_("Slot", ByteTag.valueOf((byte) savedSlot(i)));
            slots[i].m_41739_(entry);
            out.add(entry);
        }
        return out;
    }

    public void m_36035_(ListTag saved) { // load
        m_6211_();
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entry = saved.m_128728_(i);
            int slot = entry.m_128451_("Slot") & 255;
            int index = slot < MAIN_SIZE ? slot : slot >= 100 && slot < 104 ? ARMOR_START + slot - 100 : slot == 150 ? OFFHAND_SLOT : -1;
            if (index >= 0) slots[index] = ItemStack.m_41712_(entry);
        }
    }

    private static int savedSlot(int index) {
        return index < MAIN_SIZE ? index : index < OFFHAND_SLOT ? 100 + index - ARMOR_START : 150;
    }
}
