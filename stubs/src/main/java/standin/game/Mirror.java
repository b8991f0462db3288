// Stand-in for the game's entity tracking: fires the entity load and unload events of the server level, and keeps the
// client level's copy of each server entity in step (spawn, synched data, place, attributes, health, riders, removal), as the
// game's entity packets would. The vehicle the client's player drives moves on the client and is sent to the server.
package standin.game;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1324;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2833;
import net.minecraft.class_2940;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3730;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_746;

final class Mirror {
    private final Host host;
    private final class_3218 level;
    private final class_638 clientLevel;
    private final class_3222 player;
    private final class_746 local;
    /** The server's loaded entities and their client copies. */
    private final Map<class_1297, class_1297> copies = new IdentityHashMap<>();

    Mirror(Host host, class_3218 level, class_638 clientLevel, class_3222 player, class_746 local) {
        this.host = host; this.level = level; this.clientLevel = clientLevel; this.player = player; this.local = local;
    }

    class_1297 copyOf(class_1297 serverEntity) { return copies.get(serverEntity); }

    void settle() {
        for (class_1297 e : new ArrayList<>(level.allEntities())) {
            if (e.method_31481() || copies.containsKey(e)) continue;
            host.entityLoad(e, level);
            if (e.method_31481()) continue;
            class_1297 copy = e == player ? local : e instanceof class_3222 other ? new net.minecraft.class_745(clientLevel, other.method_7334()) : (class_1297) e.method_5864().method_5883(clientLevel, class_3730.field_16459);
            copies.put(e, copy);
            copy.method_5838(e.method_5628());
            copy.method_5826(e.method_5667());
            copy.method_5808(e.method_23317(), e.method_23318(), e.method_23321(), e.method_36454(), e.method_36455());
            take(copy, e.method_5841().method_46357());
            clientLevel.method_53875(copy);
            host.clientEntityLoad(copy, clientLevel);
        }
        for (var it = copies.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            class_1297 e = entry.getKey(), copy = entry.getValue();
            if (e.method_31481() || !level.allEntities().contains(e)) {
                it.remove();
                host.entityUnload(e, level);
                host.clientEntityUnload(copy, clientLevel);
                clientLevel.method_2945(copy.method_5628(), e.method_31481() ? e.method_35049() : class_1297.class_5529.field_27002);
                continue;
            }
            take(copy, e.method_5841().method_12781());
            if (!drivenHere(copy, local)) copy.method_5808(e.method_23317(), e.method_23318(), e.method_23321(), e.method_36454(), e.method_36455());
            if (e instanceof class_1309 living && copy instanceof class_1309 livingCopy) {
                attributes(livingCopy, living.attributeInstances());
                livingCopy.method_6033(living.method_6032());
                effects(livingCopy, living.method_6026()); // the player's own, and its vehicle's
            }
            copy.method_5665(e.method_5797());
            class_1297 vehicle = e.method_5854() == null ? null : copies.get(e.method_5854());
            if (copy.method_5854() != vehicle) {
                if (vehicle == null) copy.method_5848(); else copy.method_5873(vehicle, true, false);
            }
        }
        class_1661 from = player.method_31548(), to = local.method_31548();
        for (int slot = 0; slot < from.method_5439(); slot++) {
            if (!class_1799.method_7973(from.method_5438(slot), to.method_5438(slot))) to.method_5447(slot, from.method_5438(slot).method_7972());
        }
        for (net.minecraft.class_1268 hand : net.minecraft.class_1268.values()) {
            if (!class_1799.method_7973(player.method_5998(hand), local.method_5998(hand))) local.method_6122(hand, player.method_5998(hand).method_7972());
        }
    }

    /** The client's copy of a living entity takes on the attributes the server {@code told}: base values and modifiers. */
    static void attributes(class_1309 copy, Map<class_6880<class_1320>, class_1324> told) {
        told.forEach((attribute, instance) -> {
            var mine = copy.method_5996(attribute);
            if (mine != null) mine.takeFrom(instance);
        });
    }

    /** The client hears of each effect added, changed or removed on its copy of a living entity: the server has {@code told}. */
    static void effects(class_1309 copy, java.util.Collection<class_1293> told) {
        for (class_1293 mine : List.copyOf(copy.method_6026())) if (told.stream().noneMatch(e -> e.method_5579() == mine.method_5579())) copy.method_6016(mine.method_5579());
        for (class_1293 effect : told) {
            class_1293 mine = copy.method_6112(effect.method_5579());
            if (mine == null || mine.method_5584() != effect.method_5584() || mine.method_5578() != effect.method_5578())
                copy.method_37222(new class_1293(effect.method_5579(), effect.method_5584(), effect.method_5578(), effect.method_5591(), true, effect.method_5592()), null);
        }
    }

    /** The client copy takes on the server's synched values, and hears of each change as the client does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void take(class_1297 copy, List<class_2945.class_7834<?>> values) {
        if (values == null) return;
        copy.method_5841().method_12779(values);
        for (class_2945.class_7834<?> value : values) copy.method_5674(new class_2940(value.comp_1115(), value.comp_1116()));
    }

    /** Whether the client's player drives this entity (then the client moves it). */
    static boolean drivenHere(class_1297 copy, class_746 local) {
        return copy == local ? local.method_5854() != null : copy.method_5642() == local;
    }

    /** The client level's tick: entities that ride nothing tick, and their riders with them. */
    void tickClient() {
        for (class_1297 e : new ArrayList<>(clientLevel.allEntities())) if (!e.method_5765() && !e.method_31481()) tick(e);
    }

    static void tick(class_1297 e) {
        e.tickStart();
        e.method_5773();
        for (class_1297 rider : new ArrayList<>(e.method_5685())) {
            rider.tickStart();
            rider.method_5842();
            e.method_24201(rider);
        }
    }

    /** The vehicle the client's player drives: where the client moved it goes to the server. */
    void sendVehicleMove(class_3244 connection, Wire wire) {
        class_2833 move = vehicleMove(local);
        if (move != null) wire.toServer(move, connection::method_12078);
    }

    /** Where the client's player says the vehicle it drives now is (null when it drives none). */
    static class_2833 vehicleMove(class_746 local) {
        class_1297 vehicle = local.method_5854();
        return vehicle != null && vehicle.method_5642() == local ? class_2833.method_65307(vehicle) : null;
    }
}
