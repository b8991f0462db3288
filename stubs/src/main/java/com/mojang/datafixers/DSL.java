// Stand-in for DataFixerUpper's DSL (not the real library): only the type-reference key that data fixes are keyed by.
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
