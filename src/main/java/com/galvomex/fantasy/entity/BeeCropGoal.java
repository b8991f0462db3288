/*
 * Declares an empty interface with no methods, so implementing it adds nothing.
 */
package com.galvomex.fantasy.entity;

public interface BeeCropGoal {
}
