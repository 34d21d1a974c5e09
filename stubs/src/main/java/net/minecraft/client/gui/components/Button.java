// Stand-in for Minecraft's net.minecraft.client.gui.components.Button: a labelled widget that runs its action when clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) { // builder
        return new Builder(message, onPress);
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        onPress.onPress(this);
    }

    /**
     * Only the label is drawn here, always in white, with no button background; Minecraft's button
     * also draws its background and greys the label when it is inactive.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        // A label wider than the button starts at its left edge, where the real button starts scrolling it.
        if (font.m_92852_(getMessage()) > width - 4) graphics.m_280614_(font, getMessage(), m_252754_() + 2, m_252907_() + (height - 8) / 2, 0xFFFFFF, true);
        else graphics.m_280653_(font, getMessage(), m_252754_() + width / 2, m_252907_() + (height - 8) / 2, 0xFFFFFF);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) { // bounds
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button m_253136_() { // build
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
