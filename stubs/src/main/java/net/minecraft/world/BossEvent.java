// Stand-in for Minecraft's net.minecraft.world.BossEvent: a boss bar's name, colour, style and progress.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    protected Component name;
    protected float progress = 1.0F;
    protected final BossBarColor color;
    protected final BossBarOverlay overlay;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public void m_6456_(Component name) { // setName
        this.name = name;
    }

    public void m_142711_(float progress) { // setProgress
        this.progress = progress;
    }

    // Read by the host to print a player's boss bars.
    public Component getName() { return name; }
    public float getProgress() { return progress; }
    public BossBarColor getColor() { return color; }

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
