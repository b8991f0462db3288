// Stand-in for Minecraft's JoinMultiplayerScreen: only what the mod calls.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public class JoinMultiplayerScreen extends class_437 {
    private final class_437 parent;

    public JoinMultiplayerScreen(class_437 parent) {
        super(class_2561.method_43473());
        this.parent = parent;
    }
}
