package com.galvomex.fantasy.core.config.panel;

/**
 * Who's allowed to open the panel, and what they get.
 *
 * <p>The person hosting may always edit. Anyone else needs the world's rules, and then sees the
 * panel read-only if the host has chosen to show it to players, or not at all otherwise.
 */
public enum PanelAccess {
    /** In the hosting player's hands; editable. */
    EDIT,
    /** Shown to a player who isn't hosting; read-only. */
    VIEW,
    /** There, but not shown to players. */
    HIDDEN,
    /** No panel at all. */
    NONE;

    /**
     * Resolves the tier for a player.
     *
     * @param inWorld         a world is loaded
     * @param hosting         this is the player hosting it
     * @param rulesHeld       the player holds the world's rules
     * @param shownToPlayers  the hosting player has chosen to show the panel to players
     */
    public static PanelAccess of(boolean inWorld, boolean hosting, boolean rulesHeld, boolean shownToPlayers) {
        // Without a world there is no panel, whatever the other flags say; checked first so
        // hosting alone never yields EDIT outside a world.
        if (!inWorld) {
            return NONE;
        }
        if (hosting) {
            return EDIT;
        }
        // Checked after hosting, so the host edits even without holding the rules.
        if (!rulesHeld) {
            return NONE;
        }
        return shownToPlayers ? VIEW : HIDDEN;
    }

    /** True if the panel opens at all. */
    public boolean opens() {
        // HIDDEN is a resolved tier but, like NONE, does not open.
        return this == EDIT || this == VIEW;
    }
}
