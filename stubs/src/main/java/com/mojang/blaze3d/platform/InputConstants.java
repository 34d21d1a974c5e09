// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: the kind of input a key mapping listens to.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type {
        KEYSYM
    }
}
