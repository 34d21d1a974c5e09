// Stand-in for ApricityUI's com.sighs.apricityui.instance.ApricityContainerScreen: a screen showing a document parsed from an HTML template.
package com.sighs.apricityui.instance;

import com.sighs.apricityui.init.Document;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ApricityContainerScreen extends Screen {
    private static final int LINE_HEIGHT = 10;
    private static final int TEXT_COLOR = 0xFFFFFF;

    private final Document document;

    public ApricityContainerScreen(String template) {
        super(Component.m_237113_(template));
        this.document = Document.load(template);
    }

    public Document getLinkedDocument() {
        return document;
    }

    @Override
    protected void m_7856_() { // init
        document.setViewportWidth(f_96543_);
    }

    /** Draws the document's outline (visible elements with tag, id, classes and text), one line each. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // render
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int y = 0;
        for (String line : document.outline()) {
            graphics.m_280056_(f_96547_, line, 0, y, TEXT_COLOR, false);
            y += LINE_HEIGHT;
        }
    }
}
