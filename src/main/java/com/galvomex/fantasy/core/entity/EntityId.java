/*
 * Generic contract for an identifier that hands back its value of type T through get.
 */
package com.galvomex.fantasy.core.entity;

public interface EntityId<T> {
    T get();
}
