// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key whose presses the host queues as clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final int key;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.key = key;
    }

    public boolean m_90859_() { // consumeClick
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }

    public String getName() {
        return name;
    }

    /** The GLFW key code, or -1 when unbound. */
    public int getKey() {
        return key;
    }

    /** Host: one press of this key. */
    public void click() {
        clicks++;
    }
}
