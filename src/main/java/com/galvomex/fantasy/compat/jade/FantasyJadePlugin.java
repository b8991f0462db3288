/*
 * Registers one client-side entity component with Jade for FantasyBeast entities, which appends
 * the lines from MountTooltip.lines when such an entity is inspected. The enum singleton is the
 * provider and reports MountTooltip.ID as its id, the same id the WTHIT plugin uses as its config
 * key.
 */
package com.galvomex.fantasy.compat.jade;

import com.galvomex.fantasy.client.MountTooltip;
import com.galvomex.fantasy.entity.FantasyBeast;

import net.minecraft.class_2960;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/** Adds the mount tooltip lines to Jade for fantasy beasts. */
@WailaPlugin("fantasymounts")
public final class FantasyJadePlugin implements IWailaPlugin {

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Registered against the FantasyBeast class, so Jade consults this provider for entities
        // of that class.
        registration.registerEntityComponent(MountInfo.INSTANCE, FantasyBeast.class);
    }

    enum MountInfo implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig ignored) {
            // Checks the type again; any other entity adds no lines.
            if (accessor.getEntity() instanceof FantasyBeast mount) {
                MountTooltip.lines(mount).forEach(tooltip::add);
            }
        }

        @Override
        public class_2960 getUid() {
            return MountTooltip.ID;
        }
    }
}
