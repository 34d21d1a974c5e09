// Stand-in for Forge's net.minecraftforge.client.event.ScreenEvent: screen lifecycle events (after init, after render).
package net.minecraftforge.client.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public abstract static class Init extends ScreenEvent {
        private final List<GuiEventListener> listeners;
        private final Consumer<GuiEventListener> remove;

        protected Init(Screen screen, List<GuiEventListener> listeners, Consumer<GuiEventListener> remove) {
            super(screen);
            this.listeners = listeners;
            this.remove = remove;
        }

        public List<GuiEventListener> getListenersList() {
            return listeners;
        }

        public void removeListener(GuiEventListener listener) {
            remove.accept(listener);
        }

        /** Adds a widget to the screen, as a listener of this event (e.g. FTB Library's sidebar) does. */
        public void addListener(GuiEventListener listener) {
            getScreen().addEventWidget(listener);
        }

        /** Fired by Screen once its widgets are built. */
        public static class Post extends Init {
            public Post(Screen screen, List<GuiEventListener> listeners, Consumer<GuiEventListener> remove) {
                super(screen, listeners, remove);
            }
        }
    }

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics graphics;

        protected Render(Screen screen, GuiGraphics graphics) {
            super(screen);
            this.graphics = graphics;
        }

        public GuiGraphics getGuiGraphics() {
            return graphics;
        }

        /** Fired by the host after a screen has rendered. */
        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics graphics) {
                super(screen, graphics);
            }
        }
    }
}
