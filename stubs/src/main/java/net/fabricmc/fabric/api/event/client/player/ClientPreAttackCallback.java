// Stand-in for Fabric API's client pre-attack event (not the real library): listeners really register; true from any listener cancels the attack.
package net.fabricmc.fabric.api.event.client.player;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientPreAttackCallback {

    Event<ClientPreAttackCallback> EVENT = new Event<>(ClientPreAttackCallback.class, ls -> (client, player, clickCount) -> { for (ClientPreAttackCallback l : ls) if (l.onClientPlayerPreAttack(client, player, clickCount)) return true; return false; });

    boolean onClientPlayerPreAttack(net.minecraft.class_310 client, net.minecraft.class_746 player, int clickCount);
}
