// Stand-in for Minecraft's net.minecraft.client.gui.components.events.GuiEventListener: something on a screen that takes mouse, key and text input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
        return false;
    }

    default boolean m_6348_(double mouseX, double mouseY, int button) { // mouseReleased
        return false;
    }

    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { // mouseDragged
        return false;
    }

    default boolean m_6050_(double mouseX, double mouseY, double delta) { // mouseScrolled
        return false;
    }

    default boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        return false;
    }

    default boolean charTyped(char character, int modifiers) {
        return false;
    }

    default boolean m_5953_(double mouseX, double mouseY) { // isMouseOver
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
