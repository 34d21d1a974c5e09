// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: one line of text ready to draw (here: its plain characters).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
