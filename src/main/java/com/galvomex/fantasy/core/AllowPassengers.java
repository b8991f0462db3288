/*
 * Declares one boolean query, isAllowedTwoSeater, for implementing types to answer.
 */
package com.galvomex.fantasy.core;

public interface AllowPassengers {
    boolean isAllowedTwoSeater();
}
