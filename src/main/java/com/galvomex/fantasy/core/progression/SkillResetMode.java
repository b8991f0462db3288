package com.galvomex.fantasy.core.progression;

/**
 * How a mount's skill tree can be reset.
 */
public enum SkillResetMode {
	/**
	 * Reset by respeccing.
	 */
	RESPEC,
	
	/**
	 * Reset by a tonic.
	 */
	TONIC;
	
	/**
	 * Whether this mode resets by respeccing.
	 */
	public boolean respecs() {
		// TONIC gives false.
		return this == RESPEC;
	}
}
