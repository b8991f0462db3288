/*
 * Registers the mount menu type when the class loads, a load that bootstrap forces.
 */
package com.galvomex.fantasy.registry;

import com.galvomex.fantasy.entity.MountMenu;
import com.galvomex.fantasy.platform.RegistryEntry;
import com.galvomex.fantasy.platform.Services;

import net.minecraft.class_3917;

/** Screen types. */
public final class ModMenus {

    private ModMenus() {
    }

    /**
     * The factory refers to MOUNT itself, which works because the lambda runs only when the
     * platform creates a menu, and by then the field is set.
     */
    public static final RegistryEntry<class_3917<?>, class_3917<MountMenu>> MOUNT = Services.PLATFORM.registerMenu(
        "mount",
        (containerId, inventory, data) -> MountMenu.fromNetwork(ModMenus.MOUNT.get(), containerId, inventory, data)
    );

    public static void bootstrap() {
        // Loading the class registers the menu types.
    }
}
