/*
 * Class whose only constructor takes a package name string and holds no fields.
 */
package com.galvomex.fantasy.core.reflection;

public class ReflectionEngine {

    public ReflectionEngine(String pkg) {
    }
}
