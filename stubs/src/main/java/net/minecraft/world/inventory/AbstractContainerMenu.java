// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: an open container screen's server side; there is no separate client copy of the slots here.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public void m_38946_() { // broadcastChanges: the client reads the same slots, so nothing to send
    }
}
