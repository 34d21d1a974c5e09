// Stand-in for ApricityUI's document: the element tree parsed from a template, its <style> rules, a simple block layout and a text outline.
package com.sighs.apricityui.init;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Document {
    private static final Set<String> UNRENDERED_TAGS = Set.of("head", "title", "style", "script", "meta", "link");
    private static final double LINE_HEIGHT = 10.0;

    private final Element root = new Element("#document", this);
    private final List<Html.Rule> rules = new ArrayList<>();
    private double viewportWidth;

    /** Parses the template read from the classpath. */
    public static Document load(String template) {
        try (InputStream in = Document.class.getClassLoader().getResourceAsStream(template)) {
            if (in == null) {
                throw new IllegalArgumentException("No ApricityUI template on the classpath: " + template);
            }
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static Document parse(String html) {
        Document document = new Document();
        document.root.setInnerHTML(html);
        document.collectRules(document.root);
        return document;
    }

    private void collectRules(Element element) {
        if (element.tag.equals("style")) {
            rules.addAll(Html.styleSheet(element.ownText()));
        }
        element.childElements().forEach(this::collectRules);
    }

    /** The screen's width: the layout's outermost width. */
    public void setViewportWidth(int width) {
        viewportWidth = width;
    }

    public Element getElementById(String id) {
        return findById(root, id);
    }

    private static Element findById(Element element, String id) {
        if (id.equals(element.attributes.get("id"))) {
            return element;
        }
        for (Element child : element.childElements()) {
            Element found = findById(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Element createElement(String tag) {
        return new Element(tag, this);
    }

    /** A player's click on the element with this id; false when it is missing or not shown. */
    public boolean click(String id) {
        Element element = getElementById(id);
        if (element == null || !isShown(element)) {
            return false;
        }
        element.dispatch("click");
        return true;
    }

    /** A player's click on the first shown element whose own text is this label (ignoring case). */
    public boolean clickText(String label) {
        Element element = findShownByText(root, label.trim());
        if (element == null) {
            return false;
        }
        element.dispatch("click");
        return true;
    }

    private Element findShownByText(Element element, String label) {
        if (element != root && hidden(element)) {
            return null;
        }
        if (element.ownText().equalsIgnoreCase(label)) {
            return element;
        }
        for (Element child : element.childElements()) {
            Element found = findShownByText(child, label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Attached to this document and neither it nor an ancestor has display:none. */
    private boolean isShown(Element element) {
        for (Element current = element; current != root; current = current.parent) {
            if (current == null || hidden(current)) {
                return false;
            }
        }
        return true;
    }

    private boolean hidden(Element element) {
        return "none".equals(style(element).get("display"));
    }

    /** The element's style: matching <style> rules by specificity then order, then its style attribute. */
    private Map<String, String> style(Element element) {
        Map<String, String> style = new HashMap<>();
        Map<String, Integer> weight = new HashMap<>();
        if (UNRENDERED_TAGS.contains(element.tag)) {
            style.put("display", "none");
        }
        for (Html.Rule rule : rules) {
            if (rule.matches(element)) {
                rule.declarations().forEach((name, value) -> {
                    // Specificity is one number here, so eleven classes (110) outweigh one id
                    // (100); in CSS an id outranks any number of classes.
                    if (rule.specificity() >= weight.getOrDefault(name, -1)) {
                        style.put(name, value);
                        weight.put(name, rule.specificity());
                    }
                });
            }
        }
        style.putAll(Html.declarations(element.attributes.get("style")));
        return style;
    }

    /** Block layout of the shown elements: each a full-width row below the previous, a line per own text or image. */
    Map<Element, Element.DOMRect> layout() {
        Map<Element, Element.DOMRect> boxes = new IdentityHashMap<>();
        layout(root, 0.0, 0.0, viewportWidth, boxes);
        return boxes;
    }

    private double layout(Element element, double left, double top, double width, Map<Element, Element.DOMRect> boxes) {
        if (element != root && hidden(element)) {
            return 0.0;
        }
        Map<String, String> style = style(element);
        double x = left + pixels(style.get("margin-left"), 0.0);
        double boxWidth = pixels(style.get("width"), width - (x - left));
        double cursor = top - element.scrollTop;
        if (!element.ownText().isEmpty() || element.tag.equals("img")) {
            cursor += LINE_HEIGHT;
        }
        for (Element child : element.childElements()) {
            cursor += layout(child, x, cursor, boxWidth, boxes);
        }
        double height = pixels(style.get("height"), cursor - (top - element.scrollTop));
        boxes.put(element, new Element.DOMRect(x, top, boxWidth, height));
        return height;
    }

    private static double pixels(String value, double fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(value.trim().replaceFirst("px$", ""));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /** Host: one line per shown element that has an id, a class, text or an image, indented by depth. */
    public List<String> outline() {
        List<String> lines = new ArrayList<>();
        outline(root, 0, lines);
        return lines;
    }

    private void outline(Element element, int depth, List<String> lines) {
        if (element != root && hidden(element)) {
            return;
        }
        String id = element.attributes.get("id");
        String text = element.ownText();
        boolean image = element.tag.equals("img");
        boolean listed = element != root && (id != null || !element.classes().isEmpty() || !text.isEmpty() || image);
        if (listed) {
            StringBuilder line = new StringBuilder("  ".repeat(depth)).append(element.tag);
            if (id != null) {
                line.append('#').append(id);
            }
            element.classes().forEach(name -> line.append('.').append(name));
            if (image) {
                line.append(" [").append(element.attributes.getOrDefault("src", "")).append(']');
            }
            if (!text.isEmpty()) {
                line.append(" \"").append(text).append('"');
            }
            lines.add(line.toString());
        }
        for (Element child : element.childElements()) {
            outline(child, listed ? depth + 1 : depth, lines);
        }
    }
}
