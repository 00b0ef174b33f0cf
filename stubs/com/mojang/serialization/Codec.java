// Stand-in for DataFixerUpper's com.mojang.serialization.Codec (shape only: nothing here encodes or decodes).
package com.mojang.serialization;

public interface Codec<A> {
    static Codec<Integer> intRange(int min, int max) { return new Codec<>() { }; }

    default MapCodec<A> fieldOf(String name) { return new MapCodec<>(name); }
}
