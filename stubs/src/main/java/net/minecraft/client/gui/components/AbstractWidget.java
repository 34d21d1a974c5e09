// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: a rectangle with a label, an active flag and focus.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    private final int x;
    private final int y;
    protected final int width;
    protected final int height;
    private Component message;
    private boolean focused;
    public boolean f_93623_ = true; // active

    /**
     * The position is fixed at construction, unlike Minecraft's widgets, which setX and setY can
     * move.
     */
    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Characters a player can type into a text field: printable, not the formatting sign. */
    static boolean allowedCharacter(char character) {
        return character >= ' ' && character != 127 && character != '\u00a7';
    }

    public int m_252754_() { // getX
        return x;
    }

    public int m_252907_() { // getY
        return y;
    }

    public int m_93694_() { // getHeight
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void m_93666_(Component message) { // setMessage
        this.message = message;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) { // isMouseOver
        return f_93623_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
        // Unlike Minecraft, no visible flag is checked and no click sound is played.
        if (button != 0 || !m_5953_(mouseX, mouseY)) {
            return false;
        }
        onClick(mouseX, mouseY);
        return true;
    }

    protected void onClick(double mouseX, double mouseY) {
    }

    public abstract void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
