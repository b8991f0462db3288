// Stand-in for Fabric API's server living entity events (not the real library): listeners really register and the invoker calls them in order.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    public static final Event<AllowDamage> ALLOW_DAMAGE = new Event<>(AllowDamage.class, ls -> (entity, source, amount) -> { for (AllowDamage l : ls) if (!l.allowDamage(entity, source, amount)) return false; return true; });

    @FunctionalInterface
    public interface AllowDamage {
        boolean allowDamage(net.minecraft.class_1309 entity, net.minecraft.class_1282 source, float amount);
    }

    public static final Event<AfterDeath> AFTER_DEATH = new Event<>(AfterDeath.class, ls -> (entity, damageSource) -> { for (AfterDeath l : ls) l.afterDeath(entity, damageSource); });

    @FunctionalInterface
    public interface AfterDeath {
        void afterDeath(net.minecraft.class_1309 entity, net.minecraft.class_1282 damageSource);
    }
}
