/*
 * Builds interface proxies for tests. Each call is answered from the map by method name, so every
 * overload of a name gets the same answer. Otherwise a default method runs its own body, and any
 * other method returns false, a zero, Optional.empty(), List.of() or null by return type.
 */
package com.galvomex.fantasy.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/** Ports for tests: each method answers from the map by name, else its own default body, else a zero value. */
public final class Fakes {

    private Fakes() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T fake(Class<T> type, Map<String, Supplier<?>> answers) {
        // The checks run in order, so a map entry even replaces a default method's body.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (answers.containsKey(m.getName())) return answers.get(m.getName()).get();
            if (m.isDefault()) return InvocationHandler.invokeDefault(p, m, a);
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == double.class) return 0.0;
            if (r == float.class) return 0f;
            return r == Optional.class ? Optional.empty() : r == List.class ? List.of() : null;
        });
    }

    /**
     * Without answers, only default bodies and the zero values are left.
     */
    public static <T> T fake(Class<T> type) {
        return fake(type, Map.of());
    }
}
