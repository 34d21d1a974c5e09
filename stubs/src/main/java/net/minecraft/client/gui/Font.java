// Stand-in for Minecraft's net.minecraft.client.gui.Font: fixed-width text metrics (6 px a character, 9 px a line) and word wrap; no glyphs.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public final int f_92710_ = 9; // lineHeight

    public int m_92895_(String text) { // width
        // Every code point counts as 6 px here, whereas Minecraft's font adds each glyph's own
        // advance, so narrow letters such as 'i' measure less.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int m_92852_(Component text) { // width
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) { // width
        return m_92895_(text.text());
    }

    public String m_92834_(String text, int maxWidth) { // plainSubstrByWidth
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Greedy word wrap; a word longer than a line is broken, and empty text gives no lines. */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) { // split
        List<FormattedCharSequence> lines = new ArrayList<>();
        String all = text.getString();
        if (all.isEmpty()) {
            return lines;
        }
        // Wraps by character count, not by measured width.
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : all.split("\r?\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > perLine) {
                    if (line.length() > 0) {
                        lines.add(lineOf(line.toString()));
                        line.setLength(0);
                    }
                    lines.add(lineOf(word.substring(0, perLine)));
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    lines.add(lineOf(line.toString()));
                    line.setLength(0);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(lineOf(line.toString()));
        }
        return lines;
    }

    private static FormattedCharSequence lineOf(String text) {
        return () -> text;
    }
}
