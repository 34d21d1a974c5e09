// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: a Component that can be appended to and styled.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Map<String, String> language;

    /** Literal text, or for a translation the fallback (may be null). */
    final String text;
    /** The translation key, or null for literal text. */
    final String key;
    final Object[] args;
    final List<Component> siblings = new ArrayList<>();
    final List<ChatFormatting> formats = new ArrayList<>();

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(Objects.requireNonNull(text), null, new Object[0]);
    }

    static MutableComponent translatable(String key, String fallback, Object[] args) {
        return new MutableComponent(fallback, Objects.requireNonNull(key), args == null ? new Object[0] : args);
    }

    public MutableComponent m_7220_(Component sibling) { // append
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String literal) { // append(String)
        return m_7220_(literal(literal));
    }

    public MutableComponent m_130940_(ChatFormatting format) { // withStyle
        formats.remove(format);
        formats.add(format);
        return this;
    }

    @Override public MutableComponent m_6881_() { // copy: same contents, style and parts; appending to it leaves this one alone
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings);
        copy.formats.addAll(formats);
        return copy;
    }

    @Override public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : translate());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    private String translate() {
        String template = language().get(key);
        if (template == null) template = text != null ? text : key;
        StringBuilder out = new StringBuilder();
        Matcher matcher = FORMAT.matcher(template);
        int next = 0, end = 0;
        while (matcher.find()) {
            out.append(template, end, matcher.start());
            end = matcher.end();
            if (matcher.group(2).equals("%") && matcher.group(1) == null) { out.append('%'); continue; }
            if (!matcher.group(2).equals("s")) return template; // unsupported format: shown as it is
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) return template;
            Object arg = args[index];
            out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        }
        return out.append(template.substring(end)).toString();
    }

    /** Every assets/NAMESPACE/lang/en_us.json on the classpath, read once. */
    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        Map<String, String> loaded = new HashMap<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : MutableComponent.class.getClassLoader();
            for (Enumeration<URL> roots = loader.getResources("assets"); roots.hasMoreElements(); ) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                        for (Path file : namespaces.map(dir -> dir.resolve("lang/en_us.json")).filter(Files::isRegularFile).sorted().toList()) {
                            try (InputStream in = Files.newInputStream(file)) { read(in, loaded); }
                        }
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : jar.stream().filter(e -> LANG_ENTRY.matcher(e.getName()).matches()).toList()) {
                            try (InputStream in = jar.getInputStream(entry)) { read(in, loaded); }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException | RuntimeException exception) {
            org.slf4j.LoggerFactory.getLogger(MutableComponent.class).warn("Could not read the language files", exception);
        }
        language = loaded;
        return language;
    }

    private static void read(InputStream in, Map<String, String> into) {
        JsonObject object = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) into.put(entry.getKey(), entry.getValue().getAsString());
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent other && Objects.equals(text, other.text) && Objects.equals(key, other.key)
                && Arrays.equals(args, other.args) && siblings.equals(other.siblings) && formats.equals(other.formats);
    }

    @Override public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), siblings, formats); }

    /**
     * This stub's toString gives the JSON form, while Minecraft's gives a debug listing of
     * contents, siblings and style.
     */
    @Override public String toString() { return Component.Serializer.toJson(this).toString(); }
}
