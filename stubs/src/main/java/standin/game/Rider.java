// Stand-in for the game's player controls that a rider uses, on the client and their answer on the server: the movement
// keys, the riding jump charged while jump is held and sent on release, the view (yaw, pitch) carried both ways as the
// move packets and the server's rotation packets do, the inventory key, the mouse wheel, and the point of an entity
// clicked on. The console's player and a joined one (whose packets cross from its own game) have them alike.
package standin.game;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1316;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_490;
import net.minecraft.class_746;

final class Rider {
    /** Ticks of holding jump that charge the riding jump fully. */
    private static final int FULL_CHARGE_TICKS = 10;

    /** What the controls send the player's server side, as the game's packets carry it (each answered below). */
    interface Server {
        void view(float yaw, float pitch);
        void jump(int power);
        void inventory();
    }

    private final class_310 client;
    private final class_746 local;
    private final Server server;
    private int jumpTicks;
    private boolean jumpWasDown;
    /** The view the server last heard from the client. */
    private float sentYaw, sentPitch;

    Rider(class_310 client, class_746 local, Server server) {
        this.client = client; this.local = local; this.server = server;
        sentYaw = local.method_36454(); sentPitch = local.method_36455();
    }

    /** Over the console's connection: what the client sends reaches the server player at the server's next tick. */
    static Server over(Wire wire, class_3222 player) {
        return new Server() {
            @Override public void view(float yaw, float pitch) { wire.toServer(player, p -> face(p, yaw, pitch)); }
            @Override public void jump(int power) { wire.toServer(power, p -> jumped(player, p)); }
            @Override public void inventory() { wire.toServer(player, Rider::inventory); }
        };
    }

    /** The client's tick: the movement keys (forward, sideways, jump), the riding jump and the inventory key. */
    void tick() {
        var keys = client.field_1690;
        local.field_6250 = (keys.field_1894.method_1434() ? 1 : 0) - (keys.field_1881.method_1434() ? 1 : 0);
        local.field_6212 = (keys.field_1913.method_1434() ? 1 : 0) - (keys.field_1849.method_1434() ? 1 : 0);
        boolean down = keys.field_1903.method_1434();
        local.method_6100(down);
        if (local.method_5854() instanceof class_1316 && local.method_5854().method_5642() == local) {
            if (down) jumpTicks++;
            else if (jumpWasDown && jumpTicks > 0) jump(Math.round(Math.min(1.0F, (float) jumpTicks / FULL_CHARGE_TICKS) * 100));
        }
        if (!down) jumpTicks = 0;
        jumpWasDown = down;
        while (client.field_1690.field_1822.method_1436()) {
            if (client.field_1761.method_2895()) server.inventory();
            else client.method_1507(new class_490(local.field_7498, local.method_31548()));
        }
    }

    /** Released: the client's vehicle takes the charge, and the server's vehicle starts the jump. */
    private void jump(int power) {
        ((class_1316) local.method_5854()).method_6154(power);
        server.jump(power);
    }

    /** On the server: the vehicle the player drives starts a riding jump. */
    static void jumped(class_3222 player, int power) {
        if (player.method_5854() instanceof class_1316 vehicle && player.method_5854().method_5642() == player && vehicle.method_6153() && power > 0) {
            vehicle.method_6155(power);
            vehicle.method_6154(power);
        }
    }

    /** On the server: the inventory of the mount the player rides opens. */
    static void inventory(class_3222 player) { if (player.method_5854() instanceof class_1308 mount) mount.method_6722(player); }

    /** The console turns the player's view. */
    void turn(float yaw, float pitch) {
        face(local, yaw, pitch);
        sendView();
    }

    /** The client's view goes to the server (as its move packets carry it). */
    void sendView() {
        float yaw = local.method_36454(), pitch = local.method_36455();
        if (yaw == sentYaw && pitch == sentPitch) return;
        sentYaw = yaw; sentPitch = pitch;
        server.view(yaw, pitch);
    }

    /** A view the server gave its player (not the one the client sent) reaches the client. */
    void receiveView(class_3222 player) {
        if (player.method_36454() == sentYaw && player.method_36455() == sentPitch) return;
        sentYaw = player.method_36454(); sentPitch = player.method_36455();
        face(local, sentYaw, sentPitch);
    }

    /** The player looks that way (its head too). */
    static void face(class_1297 player, float yaw, float pitch) {
        player.method_36456(yaw);
        player.method_36457(pitch);
        player.method_5847(yaw);
    }

    /** The mouse wheel turned by this many notches (up is positive). */
    void scroll(double notches) { client.field_1729.method_1598(0L, 0.0, notches); }

    /** The player clicks the entity at that point (from the entity's position); the entity's own answer first, as the game sends it. */
    static void click(class_1657 player, class_1297 target, class_243 at) {
        if (!target.method_5664(player, at, class_1268.field_5808).method_23665()) player.method_7287(target, class_1268.field_5808);
    }

    /** Where the player's look meets the entity's box (its middle when the look passes by), from the entity's position. */
    static class_243 clickPoint(class_1297 from, class_1297 target) {
        class_243 eye = from.method_33571(), look = from.method_5720();
        class_238 box = target.method_5829();
        class_243 hit = box.method_992(eye, new class_243(eye.field_1352 + look.field_1352 * 16, eye.field_1351 + look.field_1351 * 16, eye.field_1350 + look.field_1350 * 16))
                .orElse(box.method_1005());
        return new class_243(hit.field_1352 - target.method_23317(), hit.field_1351 - target.method_23318(), hit.field_1350 - target.method_23321());
    }
}
