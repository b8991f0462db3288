// Stand-in for DataFixerUpper's Pair (not the real library): two values.
package com.mojang.datafixers.util;

import java.util.Objects;

public final class Pair<F, S> {
    private final F first;
    private final S second;

    public Pair(F first, S second) { this.first = first; this.second = second; }
    public F getFirst() { return first; }
    public S getSecond() { return second; }

    @Override public boolean equals(Object o) {
        return o instanceof Pair<?, ?> p && Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }
    @Override public int hashCode() { return Objects.hash(first, second); }
    @Override public String toString() { return "(" + first + ", " + second + ")"; }
}
