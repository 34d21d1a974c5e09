// Stand-in for ApricityUI's com.sighs.apricityui.init.Element: a DOM element with attributes, children, click listeners and a laid-out box.
package com.sighs.apricityui.init;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Element {
    final String tag;
    final Document document;
    final Map<String, String> attributes = new LinkedHashMap<>();
    /** Child nodes in order: an Element or a String (a text node). */
    final List<Object> children = new ArrayList<>();
    Element parent;
    double scrollTop;
    private final Map<String, List<Consumer<? super Element>>> listeners = new LinkedHashMap<>();

    Element(String tag, Document document) {
        this.tag = tag.toLowerCase();
        this.document = document;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public void setClassName(String className) {
        attributes.put("class", className);
    }

    List<String> classes() {
        String value = attributes.getOrDefault("class", "").trim();
        return value.isEmpty() ? List.of() : List.of(value.split("\\s+"));
    }

    /** Replaces the children with one text node (none for empty text). */
    public void setTextContent(String text) {
        clearChildren();
        if (text != null && !text.isEmpty()) {
            children.add(text);
        }
    }

    /** The element's own text nodes, joined by spaces. */
    String ownText() {
        List<String> parts = new ArrayList<>();
        for (Object child : children) {
            if (child instanceof String text) {
                parts.add(text);
            }
        }
        return String.join(" ", parts);
    }

    /** Replaces the children with the nodes parsed from the HTML. */
    public void setInnerHTML(String html) {
        clearChildren();
        for (Object node : Html.parse(html, document)) {
            if (node instanceof Element element) {
                append(element);
            } else {
                children.add(node);
            }
        }
    }

    /** Moves the child to the end of this element's children. */
    public void append(Element child) {
        if (child.parent != null) {
            child.parent.children.remove(child);
        }
        child.parent = this;
        children.add(child);
    }

    private void clearChildren() {
        for (Object child : children) {
            if (child instanceof Element element) {
                element.parent = null;
            }
        }
        children.clear();
    }

    List<Element> childElements() {
        List<Element> elements = new ArrayList<>();
        for (Object child : children) {
            if (child instanceof Element element) {
                elements.add(element);
            }
        }
        return elements;
    }

    public void setScrollTop(double value) {
        scrollTop = Math.max(0.0, value);
    }

    /** Listeners receive the element the event was dispatched on. */
    public void addEventListener(String type, Consumer<? super Element> listener) {
        listeners.computeIfAbsent(type, ignored -> new ArrayList<>()).add(listener);
    }

    /** Fires the event's listeners on this element, then on each ancestor in turn (bubbling). */
    public void dispatch(String type) {
        for (Element current = this; current != null; current = current.parent) {
            for (Consumer<? super Element> listener : List.copyOf(current.listeners.getOrDefault(type, List.of()))) {
                listener.accept(this);
            }
        }
    }

    /** The box from the document's layout; all zero when the element is hidden or detached. */
    public DOMRect getBoundingClientRect() {
        return document.layout().getOrDefault(this, new DOMRect(0, 0, 0, 0));
    }

    public static final class DOMRect {
        public final double left;
        public final double top;
        public final double width;
        public final double height;
        public final double right;
        public final double bottom;

        DOMRect(double left, double top, double width, double height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.right = left + width;
            this.bottom = top + height;
        }
    }
}
