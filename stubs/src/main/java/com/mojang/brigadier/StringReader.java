// Stand-in for Brigadier's com.mojang.brigadier.StringReader: a cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Reads characters allowed in an unquoted word; fails when there are none. */
    public String readUnquotedString() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            cursor++;
        }
        // Brigadier's readUnquotedString returns an empty string here instead of throwing.
        if (start == cursor) {
            throw new CommandSyntaxException("Expected a word at position " + start + ": " + string.substring(0, start) + "<--[HERE]");
        }
        return string.substring(start, cursor);
    }
}
