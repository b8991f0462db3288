// Stand-in for Minecraft's entity (intermediary class_1297): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    /** Moves a passenger to a position. */
    @FunctionalInterface
    public interface class_4738 { void accept(class_1297 entity, double x, double y, double z); }
    /** Why an entity was removed (field_26998: killed, a dead mob after its death time). */
    public enum class_5529 { field_26998, field_26999, field_27000, field_27001, field_27002 }

    private static final AtomicInteger field_5978 = new AtomicInteger();
    /**
     * Null here; in Minecraft this is the synched data key of the shared flag byte.
     */
    protected static final class_2940<Byte> field_5990 = null;

    private final class_1299<?> type;
    private int id = field_5978.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected class_1937 level;
    private double x, y, z;
    private class_243 velocity;
    private float yaw, pitch, headYaw, bodyYaw;
    private final List<class_1297> passengers = new ArrayList<>();
    private class_1297 vehicle;
    private final Set<String> tags = new HashSet<>();
    private class_2561 customName;
    private boolean customNameVisible, onGround, noGravity, invulnerable, silent, invisible, glowing, sprinting, sneaking;
    private class_5529 removalReason;
    int fireTicks;
    private int frozenTicks;
    private class_4050 pose = class_4050.field_18076;
    protected final class_5819 field_5974 = class_5819.method_43047();
    protected final class_2945 field_6011;
    public int field_6012;
    public double field_6017;
    public boolean field_5976, field_5960, field_6037, field_64356;
    public double field_6014, field_6036, field_5969, field_6038, field_5971, field_5989;
    public float field_5982, field_6004;

    public class_1297(class_1299<?> type, class_1937 level) {
        this.type = type;
        this.level = level;
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        method_5693(builder);
        this.field_6011 = builder.method_56914();
    }

    // identity, type, data
    public int method_5628() { return id; }
    public void method_5838(int id) { this.id = id; }
    public UUID method_5667() { return uuid; }
    public void method_5826(UUID uuid) { this.uuid = uuid; }
    /** Sets the id (the stand-in uses it for players, whose id comes from their profile). */
    void uuid(UUID uuid) { this.uuid = uuid; }
    public String method_5845() { return uuid.toString(); }
    public class_1299<?> method_5864() { return type; }
    public class_2945 method_5841() { return field_6011; }
    /**
     * Defines nothing here; Minecraft's entity defines its shared flags, air supply, custom name,
     * pose and other base values.
     */
    protected void method_5693(class_2945.class_9222 builder) {}
    public void method_5674(class_2940<?> key) {}
    public class_1937 method_73183() { return level; }
    public class_5819 method_59922() { return field_5974; }
    public class_8109 method_48923() { return level == null ? null : level.method_48963(); }
    public class_7225.class_7874 method_56673() { return level == null ? null : level.method_30349(); }
    protected class_2561 method_23315() { return method_5864() == null ? null : method_5864().method_5897(); }

    // position and motion
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public int method_31477() { return (int) Math.floor(x); }
    public int method_31478() { return (int) Math.floor(y); }
    public int method_31479() { return (int) Math.floor(z); }
    public class_243 method_73189() { return new class_243(x, y, z); }
    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }
    public double method_23320() { return y + method_5751(); }
    public double method_23319() { return y + field_5974.method_43058() * method_17682(); }
    public double method_23322(double scale) { return x + method_17681() * (2.0 * field_5974.method_43058() - 1.0) * scale; }
    public double method_23325(double scale) { return z + method_17681() * (2.0 * field_5974.method_43058() - 1.0) * scale; }
    public class_243 method_33571() { return new class_243(x, method_23320(), z); }
    /**
     * These partial-tick forms ignore the partial tick here and give current values; Minecraft
     * blends the previous tick's values with the current ones.
     */
    public class_243 method_5836(float partialTick) { return method_33571(); }
    public class_243 method_30950(float partialTick) { return method_73189(); }
    public class_243 method_5720() {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }
    public class_243 method_5828(float partialTick) { return method_5720(); }
    public class_239 method_5745(double reach, float partialTick, boolean fluids) {
        class_243 eye = method_33571(), look = method_5720();
        class_243 end = new class_243(eye.field_1352 + look.field_1352 * reach, eye.field_1351 + look.field_1351 * reach, eye.field_1350 + look.field_1350 * reach);
        // The fluids flag is ignored here; Minecraft's pick lets fluids stop the ray only when it
        // is true.
        return level.method_17742(new class_3959(eye, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
    }
    public void method_5814(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void method_5808(double x, double y, double z, float yaw, float pitch) { method_5814(x, y, z); this.yaw = yaw; this.pitch = pitch; }
    public void method_5859(double x, double y, double z) { method_5814(x, y, z); }
    public class_243 method_18798() { return velocity == null ? new class_243(0, 0, 0) : velocity; }
    public void method_18799(class_243 motion) { this.velocity = motion; }
    public void method_18800(double x, double y, double z) { method_18799(new class_243(x, y, z)); }
    public void method_5762(double x, double y, double z) { class_243 v = method_18798(); method_18799(new class_243(v.field_1352 + x, v.field_1351 + y, v.field_1350 + z)); }
    /**
     * Moves by the motion as far as the blocks let the entity's box go: it stops against a block below (then it is on
     * the ground), above, or beside it (then field_5976, the horizontal collision, is set), and loses the speed it
     * had toward that block.
     */
    public void method_5784(class_1313 type, class_243 motion) {
        // Only block shapes are collided with here; Minecraft's move also collides with nearby
        // entities and the world border and applies stuck speed and block effects.
        class_243 moved = level == null ? motion : method_20736(this, motion, method_5829(), level, List.of());
        boolean vertical = moved.field_1351 != motion.field_1351, alongX = moved.field_1352 != motion.field_1352, alongZ = moved.field_1350 != motion.field_1350;
        if ((alongX || alongZ) && (onGround || vertical && motion.field_1351 < 0) && method_49476() > 0) {
            // Against a block beside it on the ground, it steps up onto the block when that is no higher than its step.
            class_238 box = method_5829();
            class_243 up = method_20736(this, new class_243(0, method_49476(), 0), box, level, List.of());
            class_243 across = method_20736(this, new class_243(motion.field_1352, 0, motion.field_1350), box.method_997(up), level, List.of());
            class_243 down = method_20736(this, new class_243(0, -up.field_1351, 0), box.method_997(up).method_997(across), level, List.of());
            if (across.method_37268() > moved.method_37268() + 1.0E-7) {
                moved = new class_243(across.field_1352, up.field_1351 + down.field_1351, across.field_1350);
                alongX = moved.field_1352 != motion.field_1352; alongZ = moved.field_1350 != motion.field_1350;
            }
        }
        method_5814(x + moved.field_1352, y + moved.field_1351, z + moved.field_1350);
        field_5976 = alongX || alongZ;
        if (motion.field_1351 != 0) onGround = vertical && motion.field_1351 < 0;
        if (vertical || field_5976) {
            class_243 v = method_18798();
            method_18800(alongX ? 0 : v.field_1352, vertical ? 0 : v.field_1351, alongZ ? 0 : v.field_1350);
        }
        // Landed, it takes its fall (the distance gathered while falling); water breaks a fall.
        if (onGround && field_6017 > 0) method_5747(field_6017, 1.0F, method_48923().fall());
        if (onGround || method_5799()) method_38785(); else if (moved.field_1351 < 0) field_6017 -= moved.field_1351;
    }
    /**
     * How far the box can go by the motion before it meets a block's collision shape or one of the shapes given: first
     * up or down, then along x, then along z.
     */
    public static class_243 method_20736(class_1297 entity, class_243 motion, class_238 box, class_1937 level, List<class_265> shapes) {
        List<class_238> solid = new ArrayList<>();
        for (class_265 shape : shapes) solid.addAll(shape.method_1090());
        for (class_265 shape : level.method_20812(entity, box.method_18804(motion).method_1014(1.0E-7))) solid.addAll(shape.method_1090());
        double dy = clip(solid, box, 1, motion.field_1351);
        box = box.method_989(0, dy, 0);
        // x is always taken before z here; Minecraft takes z first when the motion along z is
        // larger than along x.
        double dx = clip(solid, box, 0, motion.field_1352);
        box = box.method_989(dx, 0, 0);
        return new class_243(dx, dy, clip(solid, box, 2, motion.field_1350));
    }
    /** The part of the distance d along the axis (0 x, 1 y, 2 z) that the box goes before it meets a solid box. */
    private static double clip(List<class_238> solid, class_238 box, int axis, double d) {
        if (d == 0) return 0;
        double[] b = edges(box);
        for (class_238 part : solid) {
            double[] s = edges(part);
            boolean across = true;
            for (int other = 0; other < 3; other++) if (other != axis && (s[other] >= b[other + 3] - 1.0E-7 || s[other + 3] <= b[other] + 1.0E-7)) across = false;
            if (!across) continue;
            if (d > 0 && s[axis] >= b[axis + 3] - 1.0E-7) d = Math.min(d, Math.max(0, s[axis] - b[axis + 3]));
            else if (d < 0 && s[axis + 3] <= b[axis] + 1.0E-7) d = Math.max(d, Math.min(0, s[axis + 3] - b[axis]));
        }
        return d;
    }
    private static double[] edges(class_238 box) { return new double[] {box.field_1323, box.field_1322, box.field_1321, box.field_1320, box.field_1325, box.field_1324}; }
    public class_7422 method_43389() { return null; }
    public boolean method_5787() { return !level.method_8608(); }
    public boolean method_24828() { return onGround; }
    public void method_24830(boolean onGround) { this.onGround = onGround; }
    public boolean method_5740() { return noGravity; }
    public void method_5875(boolean noGravity) { this.noGravity = noGravity; }
    public double method_5649(double x, double y, double z) { double a = this.x - x, b = this.y - y, c = this.z - z; return a * a + b * b + c * c; }
    public double method_5707(class_243 pos) { return method_5649(pos.field_1352, pos.field_1351, pos.field_1350); }
    public double method_5858(class_1297 other) { return method_5649(other.x, other.y, other.z); }
    public float method_5739(class_1297 other) { return (float) Math.sqrt(method_5858(other)); }
    public void method_38785() { field_6017 = 0; }
    public float method_23313() { return 1.0F; }
    public float method_49476() { return 0.6F; }

    // rotation
    protected void method_5710(float yaw, float pitch) { this.yaw = yaw; this.pitch = pitch; }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = pitch; }
    public float method_5705(float partialTick) { return yaw; }
    public float method_5695(float partialTick) { return pitch; }
    public float method_5791() { return headYaw; }
    public void method_5847(float yaw) { this.headYaw = yaw; }
    public void method_5636(float yaw) { this.bodyYaw = yaw; }

    // size
    /** The width and height: the entity's dimensions in its pose, asked afresh each time (so there is nothing to refresh). */
    public float method_17681() { return method_18377(pose).width(); }
    public float method_17682() { return method_18377(pose).height(); }
    public float method_5751() { return method_17682() * 0.85F; }
    public class_238 method_5829() { double w = method_17681() / 2.0; return new class_238(x - w, y, z - w, x + w, y + method_17682(), z + w); }
    /** The dimensions in a pose: its type's. */
    public class_4048 method_18377(class_4050 pose) { return class_4048.method_18384(type == null ? 0.6F : type.width, type == null ? 1.8F : type.height); }
    public void method_18382() {}
    /**
     * A fixed limit of 64 blocks here (4096 is 64 squared); Minecraft scales the limit by the box
     * size and the view scale.
     */
    public boolean method_5640(double distance) { return distance < 4096.0; }

    // riding
    public List<class_1297> method_5685() { return passengers; }
    public class_1297 method_31483() { return passengers.isEmpty() ? null : passengers.get(0); }
    public class_1309 method_5642() { return null; }
    public boolean method_5626(class_1297 passenger) { return passengers.contains(passenger); }
    public boolean method_5782() { return !passengers.isEmpty(); }
    public boolean method_5765() { return vehicle != null; }
    public class_1297 method_5854() { return vehicle; }
    public class_1297 method_5668() { class_1297 e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean method_5804(class_1297 vehicle) { return method_5873(vehicle, false, true); }
    public boolean method_5873(class_1297 vehicle, boolean force, boolean sendEventAndTriggers) {
        if (vehicle == this || vehicle == null || this.vehicle == vehicle) return false;
        if (!force && (!method_5860(vehicle) || !vehicle.method_5818(this))) return false;
        if (this.vehicle != null) method_5848();
        this.vehicle = vehicle;
        vehicle.method_5627(this);
        return true;
    }
    public void method_5848() { class_1297 v = vehicle; if (v != null) { vehicle = null; v.method_5793(this); } }
    public void method_5772() { for (class_1297 p : new ArrayList<>(passengers)) p.method_5848(); }
    protected boolean method_5860(class_1297 vehicle) { return true; }
    protected boolean method_5818(class_1297 passenger) { return passengers.isEmpty(); }
    protected void method_5627(class_1297 passenger) { if (!passengers.contains(passenger)) passengers.add(passenger); }
    protected void method_5793(class_1297 passenger) { passengers.remove(passenger); }
    public void method_24201(class_1297 passenger) { method_5865(passenger, class_1297::method_5814); }
    protected void method_5865(class_1297 passenger, class_4738 moveFunction) {
        // The rider sits on top of the vehicle's box here; Minecraft places it by the vehicle's
        // passenger attachment point less the rider's vehicle attachment point.
        if (method_5626(passenger)) moveFunction.accept(passenger, x, y + method_17682(), z);
    }
    protected class_243 method_52533(class_1297 passenger, class_4048 dimensions, float scale) { return new class_243(0, method_17682(), 0); }
    public class_243 method_55668(class_1297 vehicle) { return new class_243(0, 0, 0); }
    public class_243 method_24829(class_1309 passenger) { return new class_243(x, y, z); }
    public boolean method_49693() { return false; }
    /** Whether it carries exactly one passenger, a player. */
    public boolean method_5817() { return passengers.size() == 1 && passengers.get(0) instanceof class_1657; }
    public boolean method_5698(class_1297 attacker) { return false; }
    public boolean method_5779(class_1297 other) { return other == this; }
    public boolean method_5794(class_1297 other) { return false; }
    public void method_5837(class_3222 player) {}

    // state flags
    public boolean method_5805() { return removalReason == null; }
    public boolean method_31481() { return removalReason != null; }
    public class_5529 method_35049() { return removalReason; }
    public void method_5650(class_5529 reason) { remove(reason); }
    private void remove(class_5529 reason) { if (removalReason == null) removalReason = reason; method_5772(); method_5848(); }
    public void method_31472() { method_5650(class_5529.field_26999); }
    public boolean method_5701() { return silent; }
    public void method_5803(boolean silent) { this.silent = silent; }
    public boolean method_5767() { return invisible; }
    /**
     * Only the invisible flag counts here; Minecraft's entity is never invisible to a spectator
     * and can stay visible to a teammate.
     */
    public boolean method_5756(class_1657 player) { return invisible; }
    public boolean method_5851() { return glowing; }
    public boolean method_5624() { return sprinting; }
    public boolean method_5715() { return sneaking; }
    public boolean method_21749() { return sneaking; }
    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }
    public boolean method_21823() { return sneaking; }
    public int method_5669() { return 300; }
    public boolean method_5722(class_1297 other) { return false; }
    public boolean method_5655() { return invulnerable; }
    public void method_5684(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean method_5753() { return type != null && type.fireImmune(); }
    /**
     * Fire immunity is not checked here; Minecraft's entity is never on fire while fire-immune,
     * whatever its fire ticks.
     */
    public boolean method_5809() { return fireTicks > 0; }
    public void method_5639(float seconds) { fireTicks = Math.max(fireTicks, (int) (seconds * 20)); }
    public void method_5646() { fireTicks = 0; }
    public void method_32317(int ticks) { frozenTicks = ticks; }
    /** In water: the box reaches into water below its surface. */
    public boolean method_5799() { return touches(class_3486.field_15517); }
    /** Under water: the eyes are in water. */
    public boolean method_5869() { return method_5777(class_3486.field_15517); }
    public boolean method_5771() { return touches(class_3486.field_15518); }
    /** Whether the eyes are in a fluid of the tag, below its surface. */
    public boolean method_5777(class_6862<class_3611> fluid) {
        if (level == null) return false;
        class_2338 pos = class_2338.method_49637(x, method_23320(), z);
        class_3610 state = level.method_8316(pos);
        return state.method_15767(fluid) && method_23320() < pos.method_10264() + state.method_15763(level, pos);
    }
    private boolean touches(class_6862<class_3611> fluid) {
        if (level == null) return false;
        class_238 box = method_5829().method_1011(0.001);
        for (int bx = (int) Math.floor(box.field_1323); bx < box.field_1320; bx++)
            for (int by = (int) Math.floor(box.field_1322); by < box.field_1325; by++)
                for (int bz = (int) Math.floor(box.field_1321); bz < box.field_1324; bz++) {
                    class_2338 pos = new class_2338(bx, by, bz);
                    class_3610 state = level.method_8316(pos);
                    if (state.method_15767(fluid) && box.field_1322 < by + state.method_15763(level, pos)) return true;
                }
        return false;
    }
    public boolean method_64421(class_1282 source) { return false; }
    public class_4050 method_18376() { return pose; }
    public void method_18380(class_4050 pose) { this.pose = pose; }
    public boolean method_26319(class_3610 fluid) { return false; }
    public boolean method_7325() { return false; }
    public boolean method_5863() { return method_5805(); }
    public boolean method_5810() { return false; }
    public boolean method_5732() { return false; }
    public boolean method_31746() { return true; }
    public boolean method_5931() { return false; }
    public boolean method_5822(boolean allowPassengers) { return true; }
    public boolean method_5974(double distanceSquared) { return false; }
    public int method_22861() { return 0xFFFFFF; }
    public boolean method_5727(double camX, double camY, double camZ) { return true; }
    public class_1799 method_31480() { return null; }

    // names and tags
    public class_2561 method_5477() { return customName != null ? customName : method_23315(); }
    public class_2561 method_5476() { return method_5477(); }
    public class_2561 method_5797() { return customName; }
    public void method_5665(class_2561 name) { this.customName = name; }
    public boolean method_16914() { return customName != null; }
    public void method_5880(boolean visible) { this.customNameVisible = visible; }
    public Set<String> method_5752() { return tags; }
    /**
     * Gives the name's text when there is one; Minecraft's entity gives its UUID string, and
     * players override it with their name.
     */
    public String method_5820() { return method_5477() == null ? method_5845() : method_5477().getString(); }
    /**
     * No cap here; Minecraft's entity refuses a new tag once it has 1024.
     */
    public boolean method_5780(String tag) { return tags.add(tag); }
    public class_3419 method_5634() { return class_3419.field_15254; }

    // ticking, interaction, damage, sound
    /** Host side: its level starts its tick (before method_5773 or method_5842): where it is now is the previous tick's place. */
    public void tickStart() { field_6014 = x; field_6036 = y; field_5969 = z; }
    /** The entity's tick; on the server, below the world's floor the void hurts it. */
    public void method_5773() {
        field_6012++;
        // On the server, more than 64 blocks below the floor every entity is hurt for 4 here,
        // which a plain entity's method_64397 refuses; Minecraft discards a plain entity there and
        // hurts only living ones.
        if (level instanceof class_3218 server && y < level.method_31607() - 64) method_64397(server, level.method_48963().outOfWorld(), 4.0F);
    }
    /** A passenger's tick: it ticks, then its vehicle places it. */
    public void method_5842() { method_18799(new class_243(0, 0, 0)); method_5773(); if (vehicle != null) vehicle.method_24201(this); }
    public void method_5711(byte id) {}
    public class_1269 method_5688(class_1657 player, class_1268 hand) { return class_1269.field_5811; }
    public class_1269 method_5664(class_1657 player, class_243 location, class_1268 hand) { return class_1269.field_5811; }
    public boolean method_64397(class_3218 level, class_1282 source, float amount) { return false; }
    public boolean method_5747(double distance, float multiplier, class_1282 source) { return false; }
    public void method_5783(class_3414 sound, float volume, float pitch) { if (level != null && !silent) level.method_43128(null, x, y, z, sound, method_5634(), volume, pitch); }
    protected void method_5712(class_2338 pos, class_2680 block) {}
    public class_2596<class_2602> method_18002(class_3231 connection) { return null; }

    public class_1297 method_5731(class_5454 target) {
        if (target.level() != level && level != null) level.allEntities().remove(this);
        method_5808(target.position().field_1352, target.position().field_1351, target.position().field_1350, target.yRot(), target.xRot());
        // The same object moves to the other level and is returned here; Minecraft's cross-level
        // teleport of a non-player entity makes a copy there and removes this one.
        if (target.level() != level) target.level().method_8649(this);
        return this;
    }
    public class_1542 method_5775(class_3218 level, class_1799 stack) {
        if (stack.method_7960()) return null;
        class_1542 item = new class_1542(level, x, y, z, stack);
        level.method_8649(item);
        return item;
    }

    // saving
    protected void method_5749(class_11368 input) {}
    protected void method_5652(class_11372 output) {}
    public void method_5647(class_11372 output) {
        // Only position, rotation and UUID are saved here, under keys of its own; Minecraft saves
        // Pos and Rotation as lists, the UUID as four ints, and much more.
        output.method_71463("PosX", x); output.method_71463("PosY", y); output.method_71463("PosZ", z);
        output.method_71464("Yaw", yaw); output.method_71464("Pitch", pitch);
        output.method_71469("UUID", uuid.toString());
        method_5652(output);
    }
    /** Saves the entity with its type id (the stand-in world's storage); false when it is gone. */
    public boolean method_5786(class_11372 output) {
        // Any removal stops the save here and a passenger saves like any entity; Minecraft still
        // saves one removed by unloading with its chunk and leaves a passenger to be saved with
        // its vehicle.
        if (removalReason != null) return false;
        output.method_71469("id", String.valueOf(class_1299.method_5890(type)));
        method_5647(output);
        return true;
    }
    public void method_5651(class_11368 input) {
        method_5814(input.method_71422("PosX", x), input.method_71422("PosY", y), input.method_71422("PosZ", z));
        yaw = input.method_71423("Yaw", yaw); pitch = input.method_71423("Pitch", pitch);
        input.method_71441("UUID").ifPresent(s -> uuid = UUID.fromString(s));
        method_5749(input);
    }
}
