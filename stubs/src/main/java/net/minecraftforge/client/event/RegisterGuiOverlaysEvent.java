// Stand-in for Forge's net.minecraftforge.client.event.RegisterGuiOverlaysEvent: collects the mod's HUD overlays, in drawing order, for the host.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final List<IGuiOverlay> overlays = new ArrayList<>();

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        overlays.add(overlay);
    }

    public List<IGuiOverlay> getOverlays() {
        return overlays;
    }
}
