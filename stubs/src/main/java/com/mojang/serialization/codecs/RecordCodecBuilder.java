// Stand-in for DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder: a codec for a record made of named fields.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Function3;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;

/** One field of record type O: how it is coded, and how it is read from an O. */
public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, Codec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    private void write(O value, JsonObject object) {
        field.encode(getter.apply(value), object);
    }

    public static final class Instance<O> {
        /**
         * Returns the constructor unchanged, unlike DataFixerUpper, where stable lifts it into the
         * builder's applicative.
         */
        public <F1, F2, F3> Function3<F1, F2, F3, O> stable(Function3<F1, F2, F3, O> constructor) {
            return constructor;
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
            return new P3<>(f1, f2, f3);
        }
    }

    public record P3<O, F1, F2, F3>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
        /**
         * The instance argument is ignored here, while DataFixerUpper uses it to combine the three
         * fields.
         */
        public Codec<O> apply(Instance<O> instance, Function3<F1, F2, F3, O> constructor) {
            return MapCodec.<O>of(object -> constructor.apply(f1.field.decode(object), f2.field.decode(object), f3.field.decode(object)),
                    (value, object) -> { f1.write(value, object); f2.write(value, object); f3.write(value, object); }).codec();
        }
    }
}
