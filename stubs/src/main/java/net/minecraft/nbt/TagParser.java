// Stand-in for Minecraft's net.minecraft.nbt.TagParser: parses SNBT text into tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern DOUBLE_SUFFIXED = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int pos;

    private TagParser(String text) { this.text = text; }

    /**
     * Bad SNBT raises IllegalArgumentException in this stub, unlike Minecraft's TagParser, which
     * throws Brigadier's checked CommandSyntaxException.
     */
    public static CompoundTag m_129359_(String text) { // parseTag; throws IllegalArgumentException on bad SNBT
        TagParser parser = new TagParser(text);
        parser.skipSpace();
        CompoundTag tag = parser.compound();
        parser.skipSpace();
        if (parser.pos < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + pos + ": " + text.substring(0, Math.min(pos, text.length())) + "<--[HERE]");
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean peek(char c) {
        skipSpace();
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void expect(char c) {
        if (!peek(c)) throw error("Expected '" + c + "'");
        pos++;
    }

    private static boolean plain(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String unquoted() {
        int start = pos;
        while (pos < text.length() && plain(text.charAt(pos))) pos++;
        return text.substring(start, pos);
    }

    private String quoted() {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '\\') {
                if (pos >= text.length()) break;
                char escaped = text.charAt(pos++);
                if (escaped != quote && escaped != '\\') { pos--; throw error("Invalid escape sequence '\\" + escaped + "'"); }
                out.append(escaped);
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String key() {
        skipSpace();
        if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) return quoted();
        String key = unquoted();
        if (key.isEmpty()) throw error("Expected key");
        return key;
    }

    private Tag value() {
        skipSpace();
        if (pos >= text.length()) throw error("Expected value");
        char c = text.charAt(pos);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.m_129297_(quoted());
        String token = unquoted();
        if (token.isEmpty()) throw error("Expected value");
        return typed(token);
    }

    private static Tag typed(String token) {
        try {
            String body = token.substring(0, token.length() - 1);
            if (FLOAT.matcher(token).matches()) return FloatTag.valueOf(Float.parseFloat(body));
            if (BYTE.matcher(token).matches()) return ByteTag.valueOf(Byte.parseByte(body));
            if (LONG.matcher(token).matches()) return LongTag.valueOf(Long.parseLong(body));
            if (SHORT.matcher(token).matches()) return ShortTag.valueOf(Short.parseShort(body));
            if (INT.matcher(token).matches()) return IntTag.valueOf(Integer.parseInt(token));
            if (DOUBLE_SUFFIXED.matcher(token).matches()) return DoubleTag.valueOf(Double.parseDouble(body));
            if (DOUBLE.matcher(token).matches()) return DoubleTag.valueOf(Double.parseDouble(token));
            if (token.equalsIgnoreCase("true")) return ByteTag.valueOf(true);
            if (token.equalsIgnoreCase("false")) return ByteTag.valueOf(false);
        } catch (NumberFormatException outOfRange) {
            // falls through to a string, as a number too large for its type
        }
        return StringTag.m_129297_(token);
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) { pos++; return tag; }
        do {
            String key = key();
            expect(':');
            tag.m_128365_(key, value());
        } while (next('}'));
        return tag;
    }

    /** After an element: true on ',' (more follow), false on the closing bracket. */
    private boolean next(char close) {
        if (peek(',')) { pos++; return true; }
        expect(close);
        return false;
    }

    private Tag list() {
        expect('[');
        skipSpace();
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(text.charAt(pos)) >= 0) return array();
        ListTag list = new ListTag();
        if (peek(']')) { pos++; return list; }
        do {
            Tag element = value();
            if (!list.isEmpty() && list.getElementType() != element.getId()) throw error("Can't insert tag of type " + element.getId() + " into list of " + list.getElementType());
            list.add(element);
        } while (next(']'));
        return list;
    }

    private Tag array() {
        char kind = text.charAt(pos);
        pos += 2;
        List<Number> values = new ArrayList<>();
        if (peek(']')) pos++;
        else do {
            Tag element = value();
            boolean fits = kind == 'B' ? element instanceof ByteTag
                    : kind == 'I' ? element instanceof IntTag || element instanceof ShortTag || element instanceof ByteTag
                    : element instanceof LongTag || element instanceof IntTag || element instanceof ShortTag || element instanceof ByteTag;
            if (!fits) throw error("Can't insert tag of type " + element.getId() + " into an array of " + kind);
            values.add(((NumericTag) element).getAsNumber());
        } while (next(']'));
        return switch (kind) {
            case 'B' -> { byte[] a = new byte[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue(); yield new ByteArrayTag(a); }
            case 'I' -> new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
            default -> new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
        };
    }
}
