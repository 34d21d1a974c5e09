// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: holds its widgets and focus, routes mouse, key and text input to them, and renders them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Screen {
    private static final int KEY_ESCAPE = 256;

    protected final Component f_96539_; // title
    protected Minecraft f_96541_; // minecraft
    protected Font f_96547_; // font
    public int f_96543_; // width
    public int f_96544_; // height
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component getTitle() {
        return f_96539_;
    }

    /** The widgets in the order they were added. */
    public List<GuiEventListener> children() {
        return Collections.unmodifiableList(children);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    /** Called when the screen is shown: sizes it, builds its widgets and fires ScreenEvent.Init.Post. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        buildWidgets();
    }

    private void buildWidgets() {
        children.clear();
        renderables.clear();
        setFocused(null);
        m_7856_();
        // Only the Post event is posted; Forge also posts a cancellable ScreenEvent.Init.Pre
        // before init, which this stub skips.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children(), this::m_169411_));
    }

    protected void m_7856_() { // init
    }

    protected void m_232761_() { // rebuildWidgets
        buildWidgets();
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) { // addRenderableWidget
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    protected void m_169411_(GuiEventListener listener) { // removeWidget
        children.remove(listener);
        renderables.remove(listener);
        if (focused == listener) {
            setFocused(null);
        }
    }

    protected void m_264313_(GuiEventListener listener) { // setInitialFocus
        setFocused(listener);
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // render
        for (AbstractWidget widget : List.copyOf(renderables)) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws nothing, where Minecraft darkens the world or draws the menu background.
     */
    public void m_280273_(GuiGraphics graphics) { // renderBackground
    }

    public boolean m_6913_() { // shouldCloseOnEsc
        return true;
    }

    public boolean m_7043_() { // isPauseScreen
        return true;
    }

    public void m_7379_() { // onClose
        f_96541_.m_91152_(null);
    }

    public void m_7861_() { // removed
    }

    private GuiEventListener childAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children) {
            if (child.m_5953_(mouseX, mouseY)) {
                return child;
            }
        }
        return null;
    }

    /** The first widget that takes the click gets focus. */
    public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
        for (GuiEventListener child : children) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                if (children.contains(child)) {
                    setFocused(child);
                    dragging = button == 0;
                }
                return true;
            }
        }
        return false;
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) { // mouseReleased
        dragging = false;
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6348_(mouseX, mouseY, button);
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { // mouseDragged
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) { // mouseScrolled
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6050_(mouseX, mouseY, delta);
    }

    /** Escape closes the screen when it allows that; other keys go to the focused widget. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (keyCode == KEY_ESCAPE && m_6913_()) {
            m_7379_();
            return true;
        }
        // No Tab or arrow-key focus navigation here, unlike Minecraft's screen; keys go straight
        // to the focused widget.
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char character, int modifiers) {
        return focused != null && focused.charTyped(character, modifiers);
    }

    /** Forge: a widget added from outside by a ScreenEvent.Init listener. */
    public void addEventWidget(GuiEventListener listener) {
        children.add(listener);
        if (listener instanceof AbstractWidget widget) {
            renderables.add(widget);
        }
    }
}
