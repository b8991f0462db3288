// Stand-in for Jade's IEntityComponentProvider (not the real mod): adds tooltip lines for a looked-at entity.
package snownee.jade.api;

import snownee.jade.api.config.IPluginConfig;

public interface IEntityComponentProvider {
    void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config);

    net.minecraft.class_2960 getUid();
}
