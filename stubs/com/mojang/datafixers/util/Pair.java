// Stand-in for DataFixerUpper's com.mojang.datafixers.util.Pair.
package com.mojang.datafixers.util;

public class Pair<F, S> {
    /**
     * Has no getFirst or getSecond, unlike DataFixerUpper.
     */
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) { return new Pair<>(first, second); }
}
