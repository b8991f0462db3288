/*
 * Three-value swim state; it carries no data or behavior.
 */
package com.galvomex.fantasy.core.move;

public enum SwimMode {
    NONE,
    SURFACE,
    UNDERWATER
}
