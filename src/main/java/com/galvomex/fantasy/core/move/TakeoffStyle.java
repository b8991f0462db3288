/*
 * Four takeoff triggers, each one a case in TakeoffDetector.update.
 */
package com.galvomex.fantasy.core.move;

public enum TakeoffStyle {
    DOUBLE_JUMP,
    HOLD_JUMP,
    ABILITY_KEY,
    FALL
}
