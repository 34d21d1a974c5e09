// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field with a value, cursor, filter, length cap and change responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() { // getValue
        return value;
    }

    /** Ignored when the filter rejects the text; text past the length cap is cut off. */
    public void m_94144_(String text) { // setValue
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void m_94199_(int length) { // setMaxLength
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
            changed();
        }
    }

    public void m_94151_(Consumer<String> responder) { // setResponder
        this.responder = responder;
    }

    public void m_94153_(Predicate<String> filter) { // setFilter
        this.filter = filter;
    }

    public void m_257771_(Component hint) { // setHint
        this.hint = hint;
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private void replace(int start, int end, String text) {
        String next = value.substring(0, start) + text + value.substring(end);
        // An edit that would pass the cap is dropped whole, where Minecraft's insertText trims the
        // inserted text to fit.
        if (next.length() > maxLength || !filter.test(next)) {
            return;
        }
        value = next;
        cursor = start + text.length();
        changed();
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!isFocused() || !f_93623_ || !allowedCharacter(character)) {
            return false;
        }
        replace(cursor, cursor, String.valueOf(character));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (!isFocused() || !f_93623_) {
            return false;
        }
        // Only these six keys are handled, unlike Minecraft's field, which also does Shift
        // selection, word jumps and clipboard shortcuts.
        switch (keyCode) {
            case KEY_BACKSPACE -> {
                if (cursor > 0) replace(cursor - 1, cursor, "");
            }
            case KEY_DELETE -> {
                if (cursor < value.length()) replace(cursor, cursor + 1, "");
            }
            case KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case KEY_HOME -> cursor = 0;
            case KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textY = m_252907_() + (height - 8) / 2;
        if (!value.isEmpty()) {
            // Text always shows from its start, with no scrolling to the cursor, and no border or
            // cursor is drawn.
            graphics.m_280056_(font, font.m_92834_(value, width - 8), m_252754_() + 4, textY, 0xE0E0E0, true);
        } else if (hint != null && !isFocused()) {
            graphics.m_280614_(font, hint, m_252754_() + 4, textY, 0x707070, false);
        }
    }
}
