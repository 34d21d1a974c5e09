// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: records the text and item icons it is asked to draw (and where) so the host can print a screen and click them; fills and blits draw nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> drawnText = new ArrayList<>();
    private final List<Drawn> drawn = new ArrayList<>();
    private final List<Drawn> items = new ArrayList<>();

    /** Host: a piece of drawn text and where it starts (before any pose transform). */
    public record Drawn(String text, int x, int y) {
    }

    /** Host: every piece of text drawn so far, in drawing order. */
    public List<String> drawnText() {
        return Collections.unmodifiableList(drawnText);
    }

    /** Host: the same, with positions. */
    public List<Drawn> drawn() {
        return Collections.unmodifiableList(drawn);
    }

    /** Host: the item icons drawn so far, by registry id, with positions. */
    public List<Drawn> items() {
        return Collections.unmodifiableList(items);
    }

    private int record(Font font, String text, int x, int y) {
        if (!text.isBlank()) {
            drawnText.add(text);
            drawn.add(new Drawn(text, x, y));
        }
        return x + font.m_92895_(text);
    }

    private void centered(Font font, String text, int centerX, int y) {
        record(font, text, centerX - font.m_92895_(text) / 2, y);
    }

    public PoseStack m_280168_() { // pose
        return pose;
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { // drawString
        return record(font, text, x, y);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) { // drawString (with shadow)
        return record(font, text, x, y);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { // drawString
        return record(font, text.getString(), x, y);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { // drawString
        return record(font, text.text(), x, y);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) { // drawCenteredString
        centered(font, text.getString(), centerX, y);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) { // drawCenteredString
        centered(font, text, centerX, y);
    }

    public void m_280364_(Font font, FormattedCharSequence text, int centerX, int y, int color) { // drawCenteredString
        centered(font, text.text(), centerX, y);
    }

    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) { // renderTooltip
        record(font, stack.m_41786_().getString(), mouseX, mouseY);
    }

    public void m_280480_(ItemStack stack, int x, int y) { // renderItem
        if (!stack.m_41619_()) items.add(new Drawn(String.valueOf(BuiltInRegistries.ITEM.m_7981_(stack.m_41720_())), x, y));
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) { // fill
    }

    public void m_280637_(int x, int y, int width, int height, int color) { // renderOutline
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) { // blit
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) { // blit
    }

    public void m_280588_(int minX, int minY, int maxX, int maxY) { // enableScissor
    }

    public void m_280618_() { // disableScissor
    }

    public void m_280262_() { // flush
    }
}
