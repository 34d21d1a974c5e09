// Stand-in for Minecraft's net.minecraft.ChatFormatting: the text formats the mod applies (JSON name = lower-case constant name).
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    GRAY;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
