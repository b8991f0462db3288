// Stand-in for Forge's ModMismatchDisconnectedScreen (not the real loader): the screen shown when the server's mods don't match.
package net.minecraftforge.client.gui;

public class ModMismatchDisconnectedScreen extends net.minecraft.class_437 {
    public ModMismatchDisconnectedScreen(net.minecraft.class_2561 title) { super(title); }
}
