// Stand-in for Minecraft's net.minecraft.network.chat.Component: chat text (literal or translated from every assets/*/lang/en_us.json on the classpath), with its JSON form.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public interface Component {
    static MutableComponent m_237115_(String key) { // translatable
        return MutableComponent.translatable(key, null, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) { // translatable with arguments
        return MutableComponent.translatable(key, null, args);
    }

    static MutableComponent m_264568_(String key, String fallback) { // translatableWithFallback
        return MutableComponent.translatable(key, fallback, new Object[0]);
    }

    static MutableComponent m_237113_(String text) { // literal
        return MutableComponent.literal(text);
    }

    static MutableComponent m_237119_() { // empty
        return MutableComponent.literal("");
    }

    /** The text as shown: translated, arguments filled in, followed by the appended parts. */
    String getString();

    MutableComponent m_6881_(); // copy

    /** Component <-> JSON, as chat and packets carry it. */
    final class Serializer {
        private Serializer() {}

        public static JsonElement toJson(Component component) {
            MutableComponent c = (MutableComponent) component;
            JsonObject json = new JsonObject();
            if (c.key == null) {
                json.addProperty("text", c.text);
            } else {
                json.addProperty("translate", c.key);
                if (c.text != null) json.addProperty("fallback", c.text);
                if (c.args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : c.args) {
                        if (arg instanceof Component argument) with.add(toJson(argument));
                        else if (arg instanceof Number number) with.add(number);
                        else if (arg instanceof Boolean bool) with.add(bool);
                        else with.add(String.valueOf(arg));
                    }
                    json.add("with", with);
                }
            }
            // Every format, including ones such as bold, goes under the "color" key here, so only
            // the last one survives; Minecraft writes styles such as bold as separate boolean
            // keys.
            for (ChatFormatting format : c.formats) json.addProperty("color", format.getName());
            if (!c.siblings.isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : c.siblings) extra.add(toJson(sibling));
                json.add("extra", extra);
            }
            return json;
        }

        public static MutableComponent fromJson(JsonElement json) {
            if (json == null || json.isJsonNull()) throw new JsonParseException("Missing component");
            if (json.isJsonPrimitive()) return m_237113_(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement part : json.getAsJsonArray()) {
                    MutableComponent next = fromJson(part);
                    if (result == null) result = next;
                    else result.m_7220_(next);
                }
                if (result == null) throw new JsonParseException("Empty component array");
                return result;
            }
            JsonObject object = json.getAsJsonObject();
            MutableComponent result;
            if (object.has("text")) {
                result = m_237113_(object.get("text").getAsString());
            } else if (object.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (object.has("with")) {
                    for (JsonElement arg : object.getAsJsonArray("with")) {
                        if (arg.isJsonPrimitive() && arg.getAsJsonPrimitive().isNumber()) args.add(arg.getAsNumber());
                        else if (arg.isJsonPrimitive() && arg.getAsJsonPrimitive().isBoolean()) args.add(arg.getAsBoolean());
                        else if (arg.isJsonPrimitive()) args.add(arg.getAsString());
                        else args.add(fromJson(arg));
                    }
                }
                String fallback = object.has("fallback") ? object.get("fallback").getAsString() : null;
                result = MutableComponent.translatable(object.get("translate").getAsString(), fallback, args.toArray());
            } else {
                // Only "text" and "translate" objects are read in this stub; Minecraft also reads
                // score, selector, keybind and nbt components.
                throw new JsonParseException("Don't know how to turn " + json + " into a Component");
            }
            // Only format names are matched here, so a hex colour such as "#RRGGBB" is dropped;
            // Minecraft keeps it.
            if (object.has("color")) {
                String color = object.get("color").getAsString();
                for (ChatFormatting format : ChatFormatting.values()) if (format.getName().equals(color)) result.m_130940_(format);
            }
            if (object.has("extra")) {
                for (JsonElement part : object.getAsJsonArray("extra")) result.m_7220_(fromJson(part));
            }
            return result;
        }
    }
}
