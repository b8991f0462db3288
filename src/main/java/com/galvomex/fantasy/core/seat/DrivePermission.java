package com.galvomex.fantasy.core.seat;

/** Who is allowed to take the {@link SeatRole#DRIVER} seat. */
public enum DrivePermission {
    /** The owner alone. */
    OWNER,
    /** The owner and their trusted riders. */
    TRUSTED,
    /** Anyone. */
    ANYONE;

    /**
     * Each level also admits everyone the stricter levels admit, so the owner passes every check.
     */
    public boolean allows(boolean isOwner, boolean isTrusted) {
        return switch (this) {
            case OWNER -> isOwner;
            case TRUSTED -> isOwner || isTrusted;
            case ANYONE -> true;
        };
    }
}
