// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a living entity with a profile, an inventory, menus and experience levels.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    public final InventoryMenu f_36095_ = new InventoryMenu(); // inventoryMenu
    public AbstractContainerMenu f_36096_ = f_36095_; // containerMenu
    public int experienceLevel;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUuid(profile.getId());
    }

    public GameProfile m_36316_() { // getGameProfile
        return profile;
    }

    public Inventory m_150109_() { // getInventory
        return inventory;
    }

    public abstract boolean isCreative();

    @Override
    public ItemStack m_21120_(InteractionHand hand) { // getItemInHand
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.m_8020_(Inventory.OFFHAND_SLOT);
    }

    /**
     * Only the level changes here, and it stops at 0; Minecraft's Player also resets experience
     * progress and total experience when the level would go below 0.
     */
    public void m_6749_(int levels) { // giveExperienceLevels
        experienceLevel = Math.max(0, experienceLevel + levels);
    }

    /** Throws stack into the world at the player's eyes; null for an empty stack. */
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) { // drop
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + m_20206_() * 0.85D - 0.3D, m_20189_(), stack);
        m_9236_().m_7967_(item);
        return item;
    }

    @Override
    public Component m_5446_() { // getDisplayName
        return getCustomName() != null ? getCustomName() : Component.m_237113_(profile.getName());
    }

    @Override
    protected void onDeath() { // a dead player stays until the host respawns it
    }

    /**
     * Only the inventory, the selected slot and the level are saved here; Minecraft's Player also
     * saves experience progress, score, abilities and the ender chest.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("XpLevel", experienceLevel);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", Tag.TAG_COMPOUND));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        experienceLevel = tag.m_128451_("XpLevel");
    }
}
