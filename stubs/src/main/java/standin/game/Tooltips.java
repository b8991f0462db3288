// Stand-in for Jade's and WTHIT's registrars and overlay: the plugins register their entity components here, and
// `look` prints the lines each component gives for the entity the player looks at.
package standin.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1297;
import net.minecraft.class_2960;

final class Tooltips {
    private record Component(String mod, Class<?> entityClass, Object provider) {}

    private static final List<Component> COMPONENTS = new ArrayList<>();
    private static final Map<class_2960, Boolean> WTHIT_CONFIG = new HashMap<>();
    private static boolean registered;

    private Tooltips() {}

    private static void register(List<Object> plugins) {
        // Plugins register on the first look, not at client start as under Jade and WTHIT. Later
        // calls reuse the components gathered then, whatever list they pass.
        if (registered) return;
        registered = true;
        for (Object plugin : plugins) {
            if (plugin instanceof snownee.jade.api.IWailaPlugin jade)
                jade.registerClient((provider, entityClass) -> COMPONENTS.add(new Component("Jade", entityClass, provider)));
            if (plugin instanceof mcp.mobius.waila.api.IWailaCommonPlugin common) common.register(WTHIT_CONFIG::put);
            if (plugin instanceof mcp.mobius.waila.api.IWailaClientPlugin wthit)
                wthit.register((provider, entityClass) -> COMPONENTS.add(new Component("WTHIT", entityClass, provider)));
        }
    }

    static void look(List<Object> plugins, class_1297 entity) {
        register(plugins);
        if (entity == null) { System.out.println("[look] no mount within reach"); return; }
        String health = entity instanceof net.minecraft.class_1309 living ? String.format(java.util.Locale.ROOT, ", health %.1f/%.1f", living.method_6032(), living.method_6063()) : "";
        System.out.println("[look] " + entity.method_5477().getString() + " at " + Session.where(entity) + health + (net.minecraft.class_310.method_1551().method_27022(entity) ? ", outlined" : ""));
        for (Component c : COMPONENTS) {
            if (!c.entityClass.isInstance(entity)) continue;
            List<String> lines = new ArrayList<>();
            if (c.provider instanceof snownee.jade.api.IEntityComponentProvider jade)
                jade.appendTooltip(line -> lines.add(line.getString()), () -> entity, new snownee.jade.api.config.IPluginConfig() {});
            else if (c.provider instanceof mcp.mobius.waila.api.IEntityComponentProvider wthit)
                wthit.appendBody(line -> lines.add(line.getString()), () -> entity, key -> WTHIT_CONFIG.getOrDefault(key, false));
            lines.forEach(line -> System.out.println("[" + c.mod + "] " + line));
        }
    }
}
