// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: turns values into JSON and back (gson only; errors are JsonParseException).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import java.util.function.Function;

public interface Codec<A> {
    A decode(JsonElement json);

    JsonElement encode(A value);

    Codec<String> STRING = of(json -> {
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) throw new JsonParseException("Not a string: " + json);
        return json.getAsString();
    }, JsonPrimitive::new);

    static <A> Codec<A> of(Function<JsonElement, A> decoder, Function<A, JsonElement> encoder) {
        return new Codec<>() {
            @Override public A decode(JsonElement json) { return decoder.apply(json); }
            @Override public JsonElement encode(A value) { return encoder.apply(value); }
        };
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of(json -> to.apply(decode(json)), value -> encode(from.apply(value)));
    }

    /** The value under field {@code name} of a JSON object; missing is an error. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of(object -> {
            if (!object.has(name)) throw new JsonParseException("No key " + name + " in " + object);
            return decode(object.get(name));
        }, (value, object) -> object.add(name, encode(value)));
    }

    /** The value under field {@code name}, or {@code defaultValue} when it is missing. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.of(object -> object.has(name) ? decode(object.get(name)) : defaultValue,
                (value, object) -> object.add(name, encode(value)));
    }

    /** A JSON object whose field {@code typeKey} (decoded by this codec) picks the codec for the rest of the object. */
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends Codec<? extends E>> codec) {
        return of(json -> {
            if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has(typeKey)) throw new JsonParseException("No key " + typeKey + " in " + json);
            return codec.apply(decode(json.getAsJsonObject().get(typeKey))).decode(json);
        }, value -> {
            A kind = type.apply(value);
            JsonElement encoded = ((Codec<E>) codec.apply(kind)).encode(value);
            JsonObject object = encoded.isJsonObject() ? encoded.getAsJsonObject().deepCopy() : new JsonObject();
            object.add(typeKey, encode(kind));
            return object;
        });
    }
}
