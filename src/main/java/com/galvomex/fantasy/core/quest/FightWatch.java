package com.galvomex.fantasy.core.quest;

public final class FightWatch {

    private boolean fighting;
    private int hurtTime;
    private boolean watching;

    /**
     * @param fighting whether the entity currently has a combat target
     * @param hurtTime the hit flinch timer; a rise means a new hit
     * @return whether a fight began this tick
     */
    public boolean tick(boolean fighting, int hurtTime) {
        // The first sight of a beast is not the moment the fight broke out.
        boolean began = watching && (hurtTime > this.hurtTime || (fighting && !this.fighting));
        this.fighting = fighting;
        this.hurtTime = hurtTime;
        this.watching = true;
        return began;
    }

    public boolean fighting() {
        return fighting;
    }

    /** Forgets the watched state; the next tick only records. */
    public void reset() {
        this.fighting = false;
        this.hurtTime = 0;
        this.watching = false;
    }
}
