// Stand-in for Minecraft's DisconnectedScreen: only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public class DisconnectedScreen extends class_437 {
    private final class_437 parent;
    private final class_2561 reason;

    public DisconnectedScreen(class_437 parent, class_2561 title, class_2561 reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    /** Host side: why the connection ended (the stand-in prints it). */
    public class_2561 reason() { return reason; }
}
