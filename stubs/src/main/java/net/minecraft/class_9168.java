// Stand-in for Minecraft's spawn placement type (intermediary class_9168): only what the mod uses.
package net.minecraft;

public interface class_9168 {
    /** Whether a mob may stand at the spot. */
    boolean isSpawnPositionOk(class_4538 level, class_2338 pos);
}
