package com.galvomex.fantasy.core.seat;

/** What a seat's rider is for. */
public enum SeatRole {

    /** The driving seat; at most one per layout. */
    DRIVER,

    /** A rider with no control; by default such seats also accept non-players. */
    PASSENGER,

    /**
     * Does not drive and, by default, does not accept non-players.
     */
    GUNNER
}
