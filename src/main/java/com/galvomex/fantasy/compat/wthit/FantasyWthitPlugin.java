/*
 * Adds the mount tooltip to WTHIT in two phases. The common phase declares a local boolean option
 * keyed by MountTooltip.ID, and the client phase registers the enum singleton as a body provider
 * for FantasyBeast. When WTHIT builds a tooltip body, the provider reads that option first and, if
 * it is on, adds each line from MountTooltip.lines.
 */
package com.galvomex.fantasy.compat.wthit;

import com.galvomex.fantasy.client.MountTooltip;
import com.galvomex.fantasy.entity.FantasyBeast;

import mcp.mobius.waila.api.IClientRegistrar;
import mcp.mobius.waila.api.ICommonRegistrar;
import mcp.mobius.waila.api.IEntityAccessor;
import mcp.mobius.waila.api.IEntityComponentProvider;
import mcp.mobius.waila.api.IPluginConfig;
import mcp.mobius.waila.api.ITooltip;
import mcp.mobius.waila.api.IWailaClientPlugin;
import mcp.mobius.waila.api.IWailaCommonPlugin;

/** Adds the mount tooltip lines to WTHIT for fantasy beasts. */
public final class FantasyWthitPlugin implements IWailaCommonPlugin, IWailaClientPlugin {

    @Override
    public void register(ICommonRegistrar registrar) {
        // Defaults to true, so tooltips show until the option is turned off.
        registrar.localConfig(MountTooltip.ID, true);
    }

    @Override
    public void register(IClientRegistrar registrar) {
        registrar.body(MountInfo.INSTANCE, FantasyBeast.class);
    }

    enum MountInfo implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendBody(ITooltip tooltip, IEntityAccessor accessor, IPluginConfig config) {
            // Reads the option declared in the common registration; when it is off, no lines are
            // added, even for a mount.
            if (!config.getBoolean(MountTooltip.ID)) {
                return;
            }
            // Any entity that is not a FantasyBeast adds nothing.
            if (accessor.getEntity() instanceof FantasyBeast mount) {
                MountTooltip.lines(mount).forEach(tooltip::addLine);
            }
        }
    }
}
