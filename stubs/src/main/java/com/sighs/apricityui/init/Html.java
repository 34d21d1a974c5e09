// Stand-in part of ApricityUI: a small parser for plain HTML (tags, attributes, text, nesting, comments) and for the simple CSS in <style>.
package com.sighs.apricityui.init;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Html {
    private static final Set<String> VOID_TAGS = Set.of("img", "br", "hr", "input", "meta", "link");
    private static final Set<String> RAW_TEXT_TAGS = Set.of("style", "script");
    private static final Pattern SELECTOR_PART = Pattern.compile("([#.]?)([A-Za-z0-9_-]+)");

    private Html() {
    }

    /** The top-level nodes of the HTML: Elements (with their subtrees) and text Strings. */
    static List<Object> parse(String html, Document document) {
        Element fragment = new Element("#fragment", document);
        Deque<Element> open = new ArrayDeque<>();
        open.push(fragment);
        int i = 0;
        int n = html.length();
        while (i < n) {
            if (html.startsWith("<!--", i)) {
                int end = html.indexOf("-->", i + 4);
                i = end < 0 ? n : end + 3;
            } else if (html.startsWith("<!", i) || html.startsWith("<?", i)) {
                i = skipPast(html, '>', i);
            } else if (html.startsWith("</", i)) {
                int end = skipPast(html, '>', i);
                String name = html.substring(i + 2, end - 1).trim().toLowerCase();
                if (open.stream().anyMatch(element -> element.tag.equals(name))) {
                    while (!open.pop().tag.equals(name)) {
                        // closes elements left open inside this one
                    }
                }
                i = end;
            } else if (html.charAt(i) == '<' && i + 1 < n && Character.isLetter(html.charAt(i + 1))) {
                i = openTag(html, i + 1, document, open);
            } else {
                int end = html.indexOf('<', i + 1);
                end = end < 0 ? n : end;
                // Text is trimmed and its whitespace runs are collapsed during parsing, whereas an
                // HTML parser keeps that whitespace in the text node and collapses it only when
                // rendering.
                String text = decode(html.substring(i, end)).replaceAll("\\s+", " ").trim();
                if (!text.isEmpty()) {
                    open.peek().children.add(text);
                }
                i = end;
            }
        }
        List<Object> nodes = new ArrayList<>(fragment.children);
        for (Element element : fragment.childElements()) {
            element.parent = null;
        }
        return nodes;
    }

    /** Reads a start tag from just after '<'; returns the index after it (and after raw text). */
    private static int openTag(String html, int i, Document document, Deque<Element> open) {
        int n = html.length();
        int start = i;
        while (i < n && !Character.isWhitespace(html.charAt(i)) && html.charAt(i) != '>' && html.charAt(i) != '/') {
            i++;
        }
        Element element = new Element(html.substring(start, i), document);
        boolean selfClosing = false;
        while (i < n && html.charAt(i) != '>') {
            char c = html.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '/') {
                selfClosing = true;
                i++;
            } else {
                int nameStart = i;
                while (i < n && "=>/".indexOf(html.charAt(i)) < 0 && !Character.isWhitespace(html.charAt(i))) {
                    i++;
                }
                String name = html.substring(nameStart, i).toLowerCase();
                String value = "";
                if (i < n && html.charAt(i) == '=') {
                    i++;
                    if (i < n && (html.charAt(i) == '"' || html.charAt(i) == '\'')) {
                        int end = html.indexOf(html.charAt(i), i + 1);
                        end = end < 0 ? n : end;
                        value = html.substring(i + 1, end);
                        i = Math.min(n, end + 1);
                    } else {
                        int valueStart = i;
                        while (i < n && html.charAt(i) != '>' && !Character.isWhitespace(html.charAt(i))) {
                            i++;
                        }
                        value = html.substring(valueStart, i);
                    }
                }
                element.attributes.put(name, decode(value));
                selfClosing = false;
            }
        }
        i = Math.min(n, i + 1);
        open.peek().append(element);
        if (RAW_TEXT_TAGS.contains(element.tag)) {
            int end = html.toLowerCase().indexOf("</" + element.tag, i);
            end = end < 0 ? n : end;
            element.children.add(html.substring(i, end));
            return end;
        }
        if (!selfClosing && !VOID_TAGS.contains(element.tag)) {
            open.push(element);
        }
        return i;
    }

    private static int skipPast(String html, char c, int from) {
        int end = html.indexOf(c, from);
        return end < 0 ? html.length() : end + 1;
    }

    private static String decode(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        Matcher matcher = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String replacement = switch (entity) {
                case "amp" -> "&";
                case "lt" -> "<";
                case "gt" -> ">";
                case "quot" -> "\"";
                case "apos" -> "'";
                // The stub turns &nbsp; into a plain space, while HTML maps it to the no-break
                // space character.
                case "nbsp" -> " ";
                default -> entity.startsWith("#x") ? Character.toString(Integer.parseInt(entity.substring(2), 16))
                        : entity.startsWith("#") ? Character.toString(Integer.parseInt(entity.substring(1)))
                        : matcher.group();
            };
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** "a: b; c: d" -> {a=b, c=d}, names lower-cased. */
    static Map<String, String> declarations(String css) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String declaration : css == null ? new String[0] : css.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon > 0) {
                result.put(declaration.substring(0, colon).trim().toLowerCase(), declaration.substring(colon + 1).trim());
            }
        }
        return result;
    }

    /** Rules of a style sheet; each selector is a compound of tag, #id and .class parts (others are skipped). */
    static List<Rule> styleSheet(String css) {
        List<Rule> rules = new ArrayList<>();
        for (String block : css.replaceAll("(?s)/\\*.*?\\*/", "").split("}")) {
            int brace = block.indexOf('{');
            if (brace < 0) {
                continue;
            }
            Map<String, String> declarations = declarations(block.substring(brace + 1));
            for (String selector : block.substring(0, brace).split(",")) {
                Rule rule = Rule.of(selector.trim(), declarations);
                if (rule != null) {
                    rules.add(rule);
                }
            }
        }
        return rules;
    }

    record Rule(String tag, String id, List<String> classes, int specificity, Map<String, String> declarations) {
        static Rule of(String selector, Map<String, String> declarations) {
            if (selector.isEmpty() || !selector.replaceAll(SELECTOR_PART.pattern(), "").isEmpty()) {
                return null;
            }
            String tag = null;
            String id = null;
            List<String> classes = new ArrayList<>();
            Matcher matcher = SELECTOR_PART.matcher(selector);
            while (matcher.find()) {
                switch (matcher.group(1)) {
                    case "#" -> id = matcher.group(2);
                    case "." -> classes.add(matcher.group(2));
                    default -> tag = matcher.group(2).toLowerCase();
                }
            }
            int specificity = (id == null ? 0 : 100) + classes.size() * 10 + (tag == null ? 0 : 1);
            return new Rule(tag, id, classes, specificity, declarations);
        }

        boolean matches(Element element) {
            return (tag == null || tag.equals(element.tag))
                    && (id == null || id.equals(element.attributes.get("id")))
                    && element.classes().containsAll(classes);
        }
    }
}
