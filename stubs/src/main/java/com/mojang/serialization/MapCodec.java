// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: reads and writes fields of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.BiConsumer;
import java.util.function.Function;

public interface MapCodec<A> {
    A decode(JsonObject object);

    void encode(A value, JsonObject object);

    static <A> MapCodec<A> of(Function<JsonObject, A> decoder, BiConsumer<A, JsonObject> encoder) {
        return new MapCodec<>() {
            @Override public A decode(JsonObject object) { return decoder.apply(object); }
            @Override public void encode(A value, JsonObject object) { encoder.accept(value, object); }
        };
    }

    /** This field of a record type O, read from an O by {@code getter}. */
    default <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    /** A codec for a JSON object holding these fields. */
    default Codec<A> codec() {
        return Codec.of(json -> {
            if (json == null || !json.isJsonObject()) throw new JsonParseException("Not a JSON object: " + json);
            return decode(json.getAsJsonObject());
        }, value -> {
            JsonObject object = new JsonObject();
            encode(value, object);
            return object;
        });
    }
}
