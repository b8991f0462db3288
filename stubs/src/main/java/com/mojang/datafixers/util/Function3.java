// Stand-in for DataFixerUpper's Function3 (not the real library): a three-argument function.
package com.mojang.datafixers.util;

@FunctionalInterface
public interface Function3<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
