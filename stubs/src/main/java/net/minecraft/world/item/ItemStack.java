// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item, a count and an optional NBT tag; saved as {id, Count, tag}.
package net.minecraft.world.item;

import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(null, 0); // EMPTY

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    // Reads a stack saved by m_41739_; EMPTY for an unknown id or a zero count.
    public static ItemStack m_41712_(CompoundTag saved) { // of
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return f_41583_;
        ItemStack stack = new ItemStack(item, saved.m_128451_("Count"));
        if (saved.m_128425_("tag", Tag.TAG_COMPOUND)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack.m_41619_() ? f_41583_ : stack;
    }

    public boolean m_41619_() { // isEmpty
        return this == f_41583_ || item == null || item == Items.AIR || count <= 0;
    }

    public Item m_41720_() { // getItem
        return m_41619_() ? Items.AIR : item;
    }

    public boolean m_150930_(Item other) { // is
        return m_41720_() == other;
    }

    public int m_41613_() { // getCount
        return m_41619_() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != f_41583_) this.count = count;
    }

    public void m_41774_(int amount) { // shrink
        setCount(count - amount);
    }

    public CompoundTag m_41783_() { // getTag: null when the stack has none
        return tag;
    }

    public CompoundTag m_41784_() { // getOrCreateTag
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public CompoundTag m_41739_(CompoundTag out) { // save
        ResourceLocation id = BuiltInRegistries.ITEM.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128365_("Count", ByteTag.valueOf((byte) m_41613_()));
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public ItemStack m_41777_() { // copy
        return m_255036_(m_41613_());
    }

    public ItemStack m_255036_(int count) { // copyWithCount
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public Component m_41786_() { // getHoverName: display.Name (JSON) if set, else the item's translated name
        CompoundTag display = tag == null ? null : tag.m_128469_("display");
        if (display != null && display.m_128425_("Name", Tag.TAG_STRING)) {
            try {
                return Component.Serializer.fromJson(JsonParser.parseString(display.m_128461_("Name")));
            } catch (RuntimeException malformed) {
                // a malformed name falls back to the item's name
            }
        }
        return Component.m_237115_(m_41720_().getDescriptionId());
    }

    @Override public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
