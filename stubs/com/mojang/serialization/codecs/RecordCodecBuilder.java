// Stand-in for DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder (builds the shape of a record codec).
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function4;
import com.mojang.serialization.Codec;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final String name;
    private final Function<O, F> getter;

    public RecordCodecBuilder(String name, Function<O, F> getter) {
        this.name = name;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        builder.apply(new Instance<>());
        return new Codec<>() { };
    }

    public static final class Instance<O> {
        public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> a, RecordCodecBuilder<O, T2> b,
                RecordCodecBuilder<O, T3> c, RecordCodecBuilder<O, T4> d) {
            return new P4<>();
        }
    }

    public static final class P4<O, T1, T2, T3, T4> {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<T1, T2, T3, T4, O> constructor) {
            // The constructor is never called here; DataFixerUpper's builder calls it with the
            // four decoded fields.
            return new RecordCodecBuilder<>("", Function.identity());
        }
    }
}
