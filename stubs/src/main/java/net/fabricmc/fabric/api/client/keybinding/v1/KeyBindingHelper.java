// Stand-in for Fabric API's KeyBindingHelper (not the real library): keeps the mod's key bindings for the options screen.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

public final class KeyBindingHelper {
    private static final List<net.minecraft.class_304> REGISTERED = new ArrayList<>();

    private KeyBindingHelper() {}

    public static net.minecraft.class_304 registerKeyBinding(net.minecraft.class_304 keyBinding) {
        REGISTERED.add(keyBinding);
        return keyBinding;
    }

    public static net.minecraft.class_3675.class_306 getBoundKeyOf(net.minecraft.class_304 keyBinding) {
        return keyBinding.getKey();
    }

}
