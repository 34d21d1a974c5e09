// Stand-in for Minecraft's net.minecraft.client.gui.components.MultiLineEditBox: a multi-line text area; typing appends, Enter adds a line break, Backspace removes the last character.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class MultiLineEditBox extends AbstractWidget {
    private static final int KEY_ENTER = 257;
    private static final int KEY_KEYPAD_ENTER = 335;
    private static final int KEY_BACKSPACE = 259;

    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = text -> {
    };

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void m_239313_(int limit) { // setCharacterLimit
        characterLimit = limit;
    }

    public void m_240159_(String text) { // setValue
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        valueListener.accept(value);
    }

    public String m_239249_() { // getValue
        return value;
    }

    public void m_239273_(Consumer<String> listener) { // setValueListener
        valueListener = listener;
    }

    /**
     * With no cursor kept, text always goes at the end, and an append past the limit is dropped
     * whole; Minecraft's text area inserts at its cursor and trims the text to fit.
     */
    private void append(String text) {
        if (value.length() + text.length() <= characterLimit) {
            value += text;
            valueListener.accept(value);
        }
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!isFocused() || !f_93623_ || !allowedCharacter(character)) {
            return false;
        }
        append(String.valueOf(character));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (!isFocused() || !f_93623_) {
            return false;
        }
        if (keyCode == KEY_ENTER || keyCode == KEY_KEYPAD_ENTER) {
            append("\n");
            return true;
        }
        if (keyCode == KEY_BACKSPACE) {
            if (!value.isEmpty()) {
                value = value.substring(0, value.length() - 1);
                valueListener.accept(value);
            }
            return true;
        }
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty()) {
            graphics.m_280614_(font, placeholder, m_252754_() + 4, m_252907_() + 4, 0x707070, false);
            return;
        }
        int y = m_252907_() + 4;
        for (FormattedCharSequence line : font.m_92923_(Component.m_237113_(value), width - 8)) {
            graphics.m_280649_(font, line, m_252754_() + 4, y, 0xE0E0E0, false);
            y += font.f_92710_;
        }
    }
}
