// Stand-in for the game's player controls that a rider uses, on the client and their answer on the server: the riding
// jump charged while jump is held and sent on release, the view (yaw, pitch) carried both ways as the move packets
// and the server's rotation packets do, the inventory key, the mouse wheel, and the point of an entity clicked on.
package standin.game;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1316;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_490;
import net.minecraft.class_746;

final class Rider {
    /** Ticks of holding jump that charge the riding jump fully. */
    private static final int FULL_CHARGE_TICKS = 10;

    private final class_310 client;
    private final class_746 local;
    private final class_3222 player;
    private final Wire wire;
    private int jumpTicks;
    private boolean jumpWasDown;
    /** The view the server last heard from the client. */
    private float sentYaw, sentPitch;

    Rider(class_310 client, class_746 local, class_3222 player, Wire wire) {
        this.client = client; this.local = local; this.player = player; this.wire = wire;
        sentYaw = player.method_36454(); sentPitch = player.method_36455();
    }

    /** The client's tick, after the keys are read: the riding jump and the inventory key. */
    void tick() {
        boolean down = client.field_1690.field_1903.method_1434();
        if (local.method_5854() instanceof class_1316 && local.method_5854().method_5642() == local) {
            if (down) jumpTicks++;
            else if (jumpWasDown && jumpTicks > 0) jump(Math.round(Math.min(1.0F, (float) jumpTicks / FULL_CHARGE_TICKS) * 100));
        }
        if (!down) jumpTicks = 0;
        jumpWasDown = down;
        while (client.field_1690.field_1822.method_1436()) {
            if (client.field_1761.method_2895()) wire.toServer(player, p -> { if (p.method_5854() instanceof class_1308 mount) mount.method_6722(p); });
            else client.method_1507(new class_490(local.field_7498, local.method_31548()));
        }
    }

    /** Released: the client's vehicle takes the charge, and the server's vehicle starts the jump. */
    private void jump(int power) {
        ((class_1316) local.method_5854()).method_6154(power);
        wire.toServer(power, p -> {
            if (player.method_5854() instanceof class_1316 vehicle && player.method_5854().method_5642() == player && vehicle.method_6153() && p > 0) {
                vehicle.method_6155(p);
                vehicle.method_6154(p);
            }
        });
    }

    /** The console turns the player's view; the server hears it at once. */
    void turn(float yaw, float pitch) {
        local.method_36456(yaw);
        local.method_36457(pitch);
        local.method_5847(yaw);
        sendView();
        wire.deliverToServer();
    }

    /** The client's view goes to the server (as its move packets carry it). */
    void sendView() {
        float yaw = local.method_36454(), pitch = local.method_36455();
        if (yaw == sentYaw && pitch == sentPitch) return;
        sentYaw = yaw; sentPitch = pitch;
        wire.toServer(player, p -> { p.method_36456(yaw); p.method_36457(pitch); p.method_5847(yaw); });
    }

    /** A view the server gave its player (not the one the client sent) reaches the client. */
    void receiveView() {
        if (player.method_36454() == sentYaw && player.method_36455() == sentPitch) return;
        sentYaw = player.method_36454(); sentPitch = player.method_36455();
        local.method_36456(sentYaw);
        local.method_36457(sentPitch);
        local.method_5847(sentYaw);
    }

    /** The mouse wheel turned by this many notches (up is positive). */
    void scroll(double notches) { client.field_1729.method_1598(0L, 0.0, notches); }

    /** Where the player's look meets the entity's box (its middle when the look passes by), from the entity's position. */
    static class_243 clickPoint(class_1297 from, class_1297 target) {
        class_243 eye = from.method_33571(), look = from.method_5720();
        class_238 box = target.method_5829();
        class_243 hit = box.method_992(eye, new class_243(eye.field_1352 + look.field_1352 * 16, eye.field_1351 + look.field_1351 * 16, eye.field_1350 + look.field_1350 * 16))
                .orElse(box.method_1005());
        return new class_243(hit.field_1352 - target.method_23317(), hit.field_1351 - target.method_23318(), hit.field_1350 - target.method_23321());
    }
}
