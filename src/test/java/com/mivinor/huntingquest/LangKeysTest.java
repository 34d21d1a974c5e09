/*
 * Walks every .java file under src/main/java, relative to the working directory, for the two
 * Component calls CALL matches. It keeps each dotted lowercase string literal in a call's first
 * argument, and checks that each one is a key in the merged hunting_quest and minecraft en_us.json
 * files read from the classpath. firstArgument cuts the source down to that argument, so literals
 * in later arguments are never taken for keys.
 */
package com.mivinor.huntingquest;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** Every key literal given to Component.m_237115_ / m_237110_ in the mod's sources has English text. */
class LangKeysTest {
    private static final Pattern CALL = Pattern.compile("Component\\.m_2371(?:15|10)_\\(");
    /**
     * A backslash and the character after it are consumed as a pair, so an escaped quote does not
     * end the match; group 1 is the text without its quotes.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    /**
     * Every part after a dot must be nonempty, which rejects a trailing dot, and uppercase letters
     * never match.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9_]+(?:\\.[a-z0-9_]+)+");

    @Test
    void everyLiteralKeyIsTranslated() throws Exception {
        // The mod's own keys, plus Minecraft's (gui.done, ...) from the stand-in Minecraft language file.
        JsonObject lang = new JsonObject();
        for (String namespace : new String[]{"hunting_quest", "minecraft"}) {
            try (InputStream in = LangKeysTest.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
                assertNotNull(in, "assets/" + namespace + "/lang/en_us.json is not on the classpath");
                // JsonObject.add replaces an existing entry, so a key found in both files keeps
                // the later value; only presence is checked.
                JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()
                        .forEach(entry -> lang.add(entry.getKey(), entry.getValue()));
            }
        }
        Set<String> used = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".java")).toList()) {
                String source = Files.readString(file, StandardCharsets.UTF_8);
                Matcher call = CALL.matcher(source);
                while (call.find()) {
                    // Literals in the first argument (a plain key or both arms of a ternary); a
                    // prefix ending in '.' is concatenated and "OR".equals(...) is no key.
                    Matcher literal = LITERAL.matcher(firstArgument(source, call.end()));
                    while (literal.find()) {
                        if (KEY.matcher(literal.group(1)).matches()) used.add(literal.group(1));
                    }
                }
            }
        }
        // Keeps the check below from passing on an empty set if the path, CALL or the argument cut
        // found nothing.
        assertTrue(used.size() > 100, "found only " + used.size() + " key literals");
        // What remains is only the missing keys, reported in sorted order because used is a
        // TreeSet.
        used.removeIf(lang::has);
        assertTrue(used.isEmpty(), "keys missing from en_us.json: " + used);
    }

    /** Source text from start up to the first top-level ',' or the closing ')'. */
    private static String firstArgument(String source, int start) {
        int depth = 0;
        for (int index = start; index < source.length(); index++) {
            char c = source.charAt(index);
            if (c == '"') {
                // String and char literals are skipped whole, a backslash skipping one more
                // character, so a comma or bracket in quotes never ends the argument.
                for (index++; source.charAt(index) != '"'; index++) if (source.charAt(index) == '\\') index++;
            } else if (c == '\'') {
                for (index++; source.charAt(index) != '\''; index++) if (source.charAt(index) == '\\') index++;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if ((c == ')' || c == ']' || c == '}') && depth-- == 0 || c == ',' && depth == 0) {
                return source.substring(start, index);
            }
        }
        return source.substring(start);
    }
}
