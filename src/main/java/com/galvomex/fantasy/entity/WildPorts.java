/*
 * Adapts one FantasyBeast and its level to the WildWorld and WildActor interfaces, so wild
 * behaviour code can read terrain, time, weather, nearby creatures and items, and can move, fight,
 * eat, plant and make sounds through the mount. Each call fetches the level from the mount again,
 * and positions pass between the core types (BlockPos3, Vec3) and game types through toMc and
 * EntityView. Block-changing actions need a server-side level from server() and a true
 * mayChangeBlocks, and return false otherwise. Items move through items, pickUp and dropCarried: a
 * sighting is looked up again by id, the stack is held by the mount, and the dropped hoard is
 * tagged so items skips it. The nearby-entity and item queries return results sorted nearest
 * first.
 */
package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.RiderInput;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.EntityRef;
import com.galvomex.fantasy.core.wild.Terrain;
import com.galvomex.fantasy.core.wild.WildActor;
import com.galvomex.fantasy.core.wild.WildWorld;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_4864;
import net.minecraft.class_5819;
import net.minecraft.class_6025;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Lets the wild behaviour code read and act on the world through a
 * {@link FantasyBeast}.
 *
 * <p>Scanning is bounded: a single {@code find} gives up after a fixed
 * number of cells and candidates.
 */
final class WildPorts implements WildWorld, WildActor {

    /** Marks an item the mount left behind, so it does not collect it back. */
    static final String HOARDED_TAG = "fantasy.hoard";

    /** Most cells a single {@code find} will look at before giving up. */
    static final int FIND_BUDGET = 3000;

    /** Most cells a {@code find} will hand to {@code accept}. A miss is a
     *  normal answer, not an exception. */
    static final int ACCEPT_BUDGET = 512;

    /** How far below the given height {@code floorY} looks for a floor;
     *  it looks half as far upward. */
    static final int FLOOR_REACH = 8;

    /**
     * Base distance for pickUp; the mount's method_17681 value is added to it, so a mount where
     * that value is 1.4 reaches 4.4.
     */
    static final double PICK_UP_REACH = 3.0;

    /**
     * The one mount this adapter reads and acts for; every query and action goes through it.
     */
    private final FantasyBeast mount;

    WildPorts(FantasyBeast mount) { this.mount = mount; }

    // ---- world -----------------------------------------------------------

    private class_1937 level() { return mount.method_73183(); }

    /**
     * Empty whenever the level is not a class_3218; methods that change the world check this first
     * and give up on empty.
     */
    private Optional<class_3218> server() {
        return this.level() instanceof class_3218 level ? Optional.of(level) : Optional.empty();
    }

    /**
     * Builds a new class_2338 from the core position; used wherever a BlockPos3 crosses into game
     * calls.
     */
    private static class_2338 toMc(BlockPos3 pos) { return new class_2338(pos.x(), pos.y(), pos.z()); }

    @Override
    public boolean is(BlockPos3 pos, Terrain terrain) {
        // An unloaded or out-of-range cell (method_22340 false) counts as no terrain at all
        // instead of being read.
        class_2338 at = toMc(pos);
        if (!this.level().method_22340(at)) return false;
        return WildTerrain.is(this.level(), at, this.level().method_8320(at), terrain);
    }

    @Override
    public Optional<BlockPos3> find(BlockPos3 centre, int radius, int height, Set<Terrain> terrains,
                                    Predicate<BlockPos3> accept) {
        // Same scan with a cheap test that passes every cell, so every terrain match counts
        // against ACCEPT_BUDGET.
        return find(centre, radius, height, terrains, pos -> true, accept);
    }

    @Override
    public Optional<BlockPos3> find(BlockPos3 centre, int radius, int height, Set<Terrain> terrains,
                                    Predicate<BlockPos3> cheap, Predicate<BlockPos3> accept) {
        // Scans outward in square rings around the centre; for each ring it walks every height
        // level before moving to the next ring, so nearer rings are always tried first. The first
        // cell that matches any terrain and passes both tests is returned.
        class_1937 level = this.level();
        // Counts every cell visited, including ones skipped because they are unloaded or match no
        // terrain.
        int examined = 0;
        int offered = 0;
        class_2338.class_2339 at = new class_2338.class_2339();

        for (int ring = 0; ring <= radius; ring++) {
            // Ring 0 is the centre cell alone; ring r is the border of a (2r+1) by (2r+1) square,
            // which has 8r cells.
            int offsets = ring == 0 ? 1 : 8 * ring;
            for (int drop = 0; drop <= 2 * height; drop++) {
                // Alternates below and above the centre height: drop 0,1,2,3,4 gives dy
                // 0,-1,+1,-2,+2, up to plus or minus height, so 2*height+1 levels in all.
                int dy = drop % 2 == 0 ? drop / 2 : -((drop + 1) / 2);
                for (int slot = 0; slot < offsets; slot++) {
                    // The cost of a ring is levels times 8r. With height 2 (five levels), rings 0
                    // to 11 use 2645 cells and ring 12 runs past 3000 partway, so the search ends
                    // there with no result.
                    if (++examined > FIND_BUDGET) return Optional.empty();
                    int dx, dz;
                    // Slot layout for ring r: the first 2r+1 slots run along dz=-r, the next 2r+1
                    // along dz=+r, then 2r-1 along dx=-r and 2r-1 along dx=+r, the side edges
                    // leaving out their corners. For r=1: slots 0-2 are (-1,-1),(0,-1),(1,-1); 3-5
                    // are (-1,1),(0,1),(1,1); slot 6 is (-1,0); slot 7 is (1,0).
                    if (ring == 0) { dx = 0; dz = 0; }
                    else if (slot < 2 * ring + 1) { dx = -ring + slot; dz = -ring; }
                    else if (slot < 4 * ring + 2) { dx = -ring + (slot - (2 * ring + 1)); dz = ring; }
                    else if (slot < 6 * ring + 1) { dx = -ring; dz = -ring + 1 + (slot - (4 * ring + 2)); }
                    else { dx = ring; dz = -ring + 1 + (slot - (6 * ring + 1)); }

                    // One mutable position is reused for every cell, so a fresh BlockPos3 is built
                    // below for any cell handed to the predicates.
                    at.method_10103(centre.x() + dx, centre.y() + dy, centre.z() + dz);
                    if (!level.method_22340(at)) continue;
                    class_2680 state = level.method_8320(at);

                    boolean matched = false;
                    for (Terrain terrain : terrains) {
                        if (WildTerrain.is(level, at, state, terrain)) { matched = true; break; }
                    }
                    if (!matched) continue;

                    // Built from the mutable position's current coordinates so the predicates
                    // receive a value the next iteration will not change.
                    BlockPos3 found = new BlockPos3(at.method_10263(), at.method_10264(), at.method_10260());
                    // Only cells that pass the cheap test are offered to
                    // `accept`, and only up to the budget.
                    if (!cheap.test(found)) continue;
                    // The 513th cell that passes the cheap test ends the scan with a miss, before
                    // accept ever sees it.
                    if (++offered > ACCEPT_BUDGET) return Optional.empty();
                    if (accept.test(found)) return Optional.of(found);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Returns Integer.MIN_VALUE when method_33598 is false for the column, without reading any
     * height.
     */
    @Override
    public int surfaceY(int x, int z) {
        // Callers have to treat Integer.MIN_VALUE as no answer; it is the same value floorY
        // returns on a miss.
        if (!this.level().method_33598(x, z)) return Integer.MIN_VALUE;
        return this.level().method_8624(class_2902.class_2903.field_13197, x, z);
    }

    @Override
    public int floorY(int x, int z, int nearY) {
        // With FLOOR_REACH 8 the loop tests nearY+4 down to nearY-8, 13 heights in all; for nearY
        // 64 that is 68 down to 56, top first.
        class_1937 level = this.level();
        var at = new class_2338.class_2339(x, nearY, z);
        // Only the starting cell is checked with method_22340; the heights tried in the loop are
        // not checked one by one.
        if (!level.method_22340(at)) return Integer.MIN_VALUE;
        // Search from a little above down to FLOOR_REACH below, taking the
        // highest open cell with something solid or liquid underneath.
        for (int y = nearY + FLOOR_REACH / 2; y >= nearY - FLOOR_REACH; y--) {
            at.method_33098(y);
            class_2680 here = level.method_8320(at);
            // Once both states are read, at points at y-1, and the shape tests below are made
            // relative to that position.
            at.method_33098(y - 1);
            class_2680 below = level.method_8320(at);
            boolean roomAbove = here.method_26220(level, at.method_10084()).method_1110() && here.method_26227().method_15769();
            boolean solidBelow = !below.method_26220(level, at).method_1110() || !below.method_26227().method_15769();
            if (roomAbove && solidBelow) return y;
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public boolean biome(Vec3 pos, IdRef biome) {
        var at = class_2338.method_49637(pos.x(), pos.y(), pos.z());
        class_6880<class_1959> holder = this.level().method_23753(at);
        if (biome.tag()) {
            // Tag keys are cached per id.
            class_6862<class_1959> tag = BIOME_TAGS.computeIfAbsent(biome.id(),
                id -> class_6862.method_40092(class_7924.field_41236, Lookup.identifier(id)));
            return holder.method_40220(tag);
        }
        return holder.method_40230()
            .map(key -> Lookup.id(Levels.keyId(key)).equals(biome.id()))
            .orElse(false);
    }

    /**
     * Shared by every instance and never cleared, so it holds one entry per distinct tag id ever
     * asked for.
     */
    private static final Map<Id, class_6862<class_1959>> BIOME_TAGS = new ConcurrentHashMap<>();

    @Override
    public long dayTime() { return Math.floorMod(Levels.dayTime(this.level()), 24000L); }

    @Override
    public boolean rainingAt(BlockPos3 pos) { return this.level().method_8520(toMc(pos)); }

    @Override
    public boolean thundering() { return this.level().method_8546(); }

    @Override
    public int moonPhase() { return Levels.moonPhase(this.level()); }

    // ---- life ------------------------------------------------------------

    @Override
    public List<EntityRef> prey(Vec3 centre, double radius, List<IdRef> species) {
        // The query box is a cube of side 2*radius; the squared-distance test in the filter trims
        // it to a sphere.
        class_238 area = box(centre, radius);
        class_243 at = EntityView.toMc(centre);
        var found = new ArrayList<class_1309>();
        for (class_1309 candidate : this.level().method_8390(class_1309.class, area, entity -> {
            // The cheap type checks come before the id and tag lookup in isOneOf, which is the
            // costlier test here.
            if (entity == this.mount || entity instanceof class_1657 || entity instanceof FantasyBeast) return false;
            if (!isOneOf(entity, species)) return false;
            if (!entity.method_5805()) return false;
            if (entity.method_73189().method_1025(at) > radius * radius) return false;
            return isWild(entity);
        })) found.add(candidate);
        found.sort(Comparator.comparingDouble(e -> e.method_73189().method_1025(at)));
        var refs = new ArrayList<EntityRef>(found.size());
        for (var entity : found) refs.add(new EntityView(entity));
        return refs;
    }

    /**
     * Any one of the listed flags, an owner reported by WorldActions.ownerOf, or any of the three
     * class_1308 flags rules the entity out; strike applies this same test.
     */
    private static boolean isWild(class_1309 entity) {
        if (entity.method_16914() || entity.method_5782() || entity.method_5765()) return false;
        if (entity instanceof class_6025 ownable && WorldActions.ownerOf(ownable).isPresent()) return false;
        if (entity instanceof class_1308 mob) {
            if (mob.method_60953() || mob.method_5947() || mob.method_17326()) return false;
        }
        return true;
    }

    /**
     * True on the first entry that matches; an empty species list matches nothing. Unlike biome
     * tags, the entity tag key is built again on every call.
     */
    private static boolean isOneOf(class_1297 entity, List<IdRef> species) {
        class_2960 key = class_7923.field_41177.method_10221(entity.method_5864());
        Id id = Lookup.id(key);
        for (IdRef want : species) {
            if (want.tag()) {
                if (entity.method_5864().method_40124()
                    .method_40220(class_6862.method_40092(class_7924.field_41266, Lookup.identifier(want.id()))))
                    return true;
            } else if (want.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<WildWorld.Kin> kin(double radius) {
        // Same-type mounts within a sphere around this mount, nearest first; the box is the
        // mount's own box grown by the radius, then cut to the sphere.
        var at = this.mount.method_73189();
        var found = this.level().method_8390(FantasyBeast.class,
            this.mount.method_5829().method_1014(radius),
            other -> other != this.mount && other.method_5805()
                && other.mountType() == this.mount.mountType()
                && other.method_73189().method_1025(at) <= radius * radius);
        found.sort(Comparator.comparingDouble(e -> e.method_73189().method_1025(at)));
        var views = new ArrayList<WildWorld.Kin>(found.size());
        for (FantasyBeast other : found) views.add(new KinView(other));
        return views;
    }

    @Override
    public java.util.Optional<WildWorld.Kin> kin(java.util.UUID id, double radius) {
        // Looked up by id; the radius still limits how far away it may be.
        if (!(this.level() instanceof class_3218 server)) return java.util.Optional.empty();
        var entity = server.method_66347(id);
        if (!(entity instanceof FantasyBeast other)) return java.util.Optional.empty();
        if (other == this.mount || !other.method_5805()) return java.util.Optional.empty();
        if (other.mountType() != this.mount.mountType()) return java.util.Optional.empty();
        // Compared as squared distance, so a radius of 16 allows up to 256.
        if (other.method_5858(this.mount) > radius * radius) return java.util.Optional.empty();
        return java.util.Optional.of(new KinView(other));
    }

    /**
     * Another mount of the same type, seen from this one's goals.
     */
    private record KinView(FantasyBeast other) implements WildWorld.Kin {
        @Override public EntityRef ref() { return new EntityView(other); }
        @Override public boolean idle() { return other.wildIdle(); }
        @Override public boolean tame() { return other.isTame(); }
        @Override public boolean baby() { return other.method_6109(); }
        @Override public java.util.Optional<String> running() { return other.wildRunning(); }
        /**
         * Hands the other mount a behaviour to take part in; the result is whatever wildJoin
         * returns.
         */
        @Override public boolean join(String behavior, java.util.UUID initiator, int delay) {
            return other.wildJoin(behavior, initiator, delay);
        }
    }

    @Override
    public List<WildWorld.ItemSighting> items(Vec3 centre, double radius, List<IdRef> items) {
        var at = EntityView.toMc(centre);
        var found = this.level().method_8390(class_1542.class, box(centre, radius),
            drop -> drop.method_5805()
                // Hoarded items are skipped, so they are not collected back.
                && !WorldActions.hasTag(drop, HOARDED_TAG)
                && drop.method_73189().method_1025(at) <= radius * radius
                && matches(drop.method_6983(), items));
        // Nearest first; squared distances are enough for the order.
        found.sort(Comparator.comparingDouble(e -> e.method_73189().method_1025(at)));
        var sightings = new ArrayList<WildWorld.ItemSighting>(found.size());
        for (class_1542 drop : found) sightings.add(new WildWorld.ItemSighting(
            drop.method_5667(), EntityView.toCore(drop.method_73189()), Lookup.itemId(drop.method_6983())));
        return sightings;
    }

    /**
     * True if any entry matches: a tag entry goes to Lookup.itemIn, a plain entry must equal the
     * stack's item id. An empty list gives false.
     */
    static boolean matches(class_1799 stack, List<IdRef> items) {
        Id id = Lookup.itemId(stack);
        for (IdRef want : items) {
            if (want.tag() ? Lookup.itemIn(stack, want.id()) : want.id().equals(id)) return true;
        }
        return false;
    }

    @Override
    public boolean mayChangeBlocks(BlockPos3 pos) {
        // On a non-server level the answer is always false. The config rule is tested first, then
        // WorldActions.mobGriefing, then TemporaryBlocks.mayChange.
        return this.server()
            .map(level -> FantasyConfigs.RULES.wildBlockChanges() && WorldActions.mobGriefing(level)
                && TemporaryBlocks.mayChange(this.mount, level, toMc(pos)))
            .orElse(false);
    }

    @Override
    public boolean eat(BlockPos3 pos) {
        Optional<class_3218> server = this.server();
        // Each action that changes blocks checks mayChangeBlocks itself; callers do not need to
        // check it first.
        if (server.isEmpty() || !this.mayChangeBlocks(pos)) return false;
        class_3218 level = server.get();
        class_2338 at = toMc(pos);
        class_2680 state = level.method_8320(at);
        // Grass blocks are grazed down to dirt; plants are broken off.
        if (WildTerrain.is(level, at, state, Terrain.GRASS)) {
            // The level event is raised with the old state's id before the block is replaced, so
            // it still describes the block being eaten.
            level.method_20290(2001, at, class_2248.method_9507(state));
            level.method_8652(at, class_2246.field_10566.method_9564(), 2);
            return true;
        }
        // A class_4864 block is refused even if it would match one of the plant terrains below.
        if (state.method_26204() instanceof class_4864) return false;
        if (!WildTerrain.is(level, at, state, Terrain.GRASS_PLANT)
            && !WildTerrain.is(level, at, state, Terrain.FLOWER)
            && !WildTerrain.is(level, at, state, Terrain.NETHER_PLANT)
            && !WildTerrain.is(level, at, state, Terrain.SEAGRASS)) return false;
        // Only GRASS_PLANT, FLOWER, NETHER_PLANT and SEAGRASS get here; the result of method_8651
        // becomes the return value.
        return level.method_8651(at, false, this.mount);
    }

    @Override
    public boolean boneMeal(BlockPos3 pos) {
        // Both the block permission and the WorldActions call have to succeed for true.
        return this.server()
            .map(level -> this.mayChangeBlocks(pos) && WorldActions.bonemealPlant(level, toMc(pos)))
            .orElse(false);
    }

    @Override
    public boolean plant(BlockPos3 pos, Id block) {
        Optional<class_3218> server = this.server();
        // An id with no registered block makes plant return false before anything else is tested.
        Optional<class_2248> found = class_7923.field_41175.method_17966(Lookup.identifier(block));
        if (server.isEmpty() || found.isEmpty() || !this.mayChangeBlocks(pos)) return false;
        class_3218 level = server.get();
        class_2338 at = toMc(pos);
        class_2680 state = found.get().method_9564();
        // Only into air, and only where the block can survive.
        if (!level.method_8320(at).method_26215() || !state.method_26184(level, at)) return false;
        // The level event only follows a placement that passed both checks.
        level.method_8501(at, state);
        level.method_20290(1505, at, 6);
        return true;
    }

    @Override
    public boolean spinWeb(BlockPos3 pos, int ticks) {
        Optional<class_3218> server = this.server();
        if (server.isEmpty() || !this.mayChangeBlocks(pos)) return false;
        class_2338 at = toMc(pos);
        // Only fills the cell when method_26215 holds for what is there now; otherwise nothing is
        // placed and nothing is remembered.
        if (!server.get().method_8320(at).method_26215()) return false;
        server.get().method_8501(at, class_2246.field_10343.method_9564());
        // The mount remembers the web so it can be removed once it expires.
        this.mount.rememberWeb(at, server.get().method_75260() + Math.max(1, ticks));
        return true;
    }

    @Override
    public void drop(Id item, int count, Vec3 at) {
        Optional<class_3218> server = this.server();
        Optional<class_1792> found = Lookup.item(item);
        // A missing level, unknown item or count of zero or less drops nothing.
        if (server.isEmpty() || found.isEmpty() || count <= 0) return;
        class_1799 stack = new class_1799(found.get());
        // Capped at one stack: asking for 100 of an item whose method_7914 is 64 drops 64, and the
        // rest is not dropped.
        stack.method_7939(Math.min(count, stack.method_7914()));
        var entity = new class_1542(server.get(), at.x(), at.y(), at.z(), stack);
        // Random sideways motion scaled by 0.04 with a fixed 0.22 upward, drawn from the mount's
        // own random source.
        entity.method_18800(this.mount.method_59922().method_43059() * 0.04D, 0.22D,
            this.mount.method_59922().method_43059() * 0.04D);
        // method_6982 gets 10 here and 20 for the hoard in dropCarried.
        entity.method_6982(10);
        server.get().method_8649(entity);
    }

    /**
     * Axis-aligned cube of side 2*radius around the centre; callers that want a sphere filter by
     * distance afterwards.
     */
    private static class_238 box(Vec3 centre, double radius) {
        return new class_238(centre.x() - radius, centre.y() - radius, centre.z() - radius,
            centre.x() + radius, centre.y() + radius, centre.z() + radius);
    }

    // ---- acting ----------------------------------------------------------

    @Override
    public boolean walkTo(Vec3 target, double speed) {
        // Clears any steering left by steer before navigation starts; stop does the same after
        // ending navigation.
        this.mount.clearWildSteering();
        // Requested speed is scaled to 90%: a speed of 1.0 becomes 0.9. The navigation result is
        // returned as is.
        return this.mount.method_5942().method_6337(target.x(), target.y(), target.z(), speed * 0.9);
    }

    /**
     * True while method_6357 on the navigator is false.
     */
    @Override
    public boolean walking() { return !this.mount.method_5942().method_6357(); }

    @Override
    public void stop() {
        this.mount.method_5942().method_6340();
        this.mount.clearWildSteering();
    }

    @Override
    public void face(Vec3 point) {
        this.mount.method_5988().method_6230(point.x(), point.y(), point.z(), 30, 30);
        // The body turns too, unless the point is right on top of the mount.
        double dx = point.x() - this.mount.method_23317();
        double dz = point.z() - this.mount.method_23321();
        // 1.0E-4 is a squared distance, so the body only turns when the point is more than 0.01
        // blocks away sideways.
        if (dx * dx + dz * dz > 1.0E-4) {
            // atan2(-dx, dz) in degrees: a point straight along +z gives 0, one along +x gives
            // -90.
            float yaw = (float) (Math.atan2(-dx, dz) * 180.0D / Math.PI);
            this.mount.method_36456(yaw);
            // Both yaw fields get the same value, so the two turn together.
            this.mount.field_6283 = yaw;
        }
    }

    @Override
    public void steer(RiderInput input, boolean jump) {
        // Navigation is stopped before steering is set; the two are not used at the same time.
        this.mount.method_5942().method_6340();
        // Taking off only counts for a mount that can fly.
        this.mount.setWildSteering(input, jump && this.canFly());
    }

    @Override
    public boolean canFly() { return this.mount.wildCanFly(); }

    @Override
    public boolean airborne() { return this.mount.movementMode().isAirborne(); }

    @Override
    public void leap(Vec3 velocity) {
        // leap also calls Players.syncVelocity after setting the velocity; swim below sets it
        // without that call.
        this.mount.method_18799(EntityView.toMc(velocity));
        Players.syncVelocity(this.mount);
    }

    @Override
    public void swim(Vec3 velocity) {
        this.mount.method_18799(EntityView.toMc(velocity));
    }

    @Override
    public boolean blinkTo(Vec3 feet) {
        // Server side only, and never while carrying or riding anything.
        if (this.server().isEmpty() || this.mount.method_5782() || this.mount.method_5765()) return false;
        // Navigation is stopped before the move so an old path is not followed from the new place.
        this.mount.method_5942().method_6340();
        this.mount.method_5859(feet.x(), feet.y(), feet.z());
        return true;
    }

    @Override
    public boolean canStandAt(Vec3 feet) {
        // The test box has the mount's width centred on the feet and its height above them.
        double half = this.mount.method_17681() / 2.0D;
        class_238 box = new class_238(feet.x() - half, feet.y(), feet.z() - half,
            feet.x() + half, feet.y() + this.mount.method_17682(), feet.z() + half);
        class_1937 level = this.level();
        // An unloaded feet cell is never a place to stand.
        if (!level.method_22340(class_2338.method_49637(feet.x(), feet.y(), feet.z()))) return false;
        // Lava is only a place to stand for a fire-immune mount.
        if (!this.mount.method_5753()
            && level.method_8320(class_2338.method_49637(feet.x(), feet.y(), feet.z()))
                .method_26227().method_15767(class_3486.field_15518)) return false;
        // The whole body box has to pass method_8587 before the floor is looked at.
        if (!level.method_8587(this.mount, box)) return false;
        // There must be something just underneath: a solid floor or liquid.
        var under = box.method_989(0.0D, -0.25D, 0.0D).method_35578(feet.y());
        var below = class_2338.method_49637(feet.x(), feet.y() - 0.5D, feet.z());
        // True when method_8587 fails for that strip, or the block half a block below the feet has
        // a fluid state that is not empty.
        return !level.method_8587(this.mount, under) || !level.method_8320(below).method_26227().method_15769();
    }

    @Override
    public java.util.Optional<EntityRef> entity(java.util.UUID id) {
        // Only a class_3218 level can look entities up by UUID; elsewhere the answer is always
        // empty.
        if (!(this.level() instanceof class_3218 server)) return Optional.empty();
        var found = server.method_66347(id);
        if (found == null || !found.method_5805()) return Optional.empty();
        // Anything farther than 64 blocks is ignored.
        if (found.method_5858(this.mount) > 64.0D * 64.0D) return Optional.empty();
        return Optional.of(new EntityView(found));
    }

    @Override
    public boolean strike(EntityRef target, float amount) {
        if (this.server().isEmpty()) return false;
        // Only targets built by this code as EntityView can be struck; any other EntityRef gives
        // false.
        if (!(target instanceof EntityView view)) return false;
        // Wild hunting has to be allowed by the rules.
        if (!FantasyConfigs.RULES.wildHunting()) return false;
        if (!(view.entity() instanceof class_1309 living)) return false;
        // Players and other fantasy mounts are never prey.
        if (living instanceof class_1657 || living instanceof FantasyBeast) return false;
        if (!isWild(living)) return false;
        // The swing happens only after every check passes, just before damage is dealt with a
        // source made from the mount.
        this.mount.swingForWild();
        // The result is whatever WorldActions.hurt reports.
        return WorldActions.hurt(view.entity(), this.server().get(), this.mount.method_48923().method_48812(this.mount), amount);
    }

    @Override
    public boolean pickUp(WildWorld.ItemSighting item) {
        // The mount carries one stack at a time, so any pick-up while carrying is refused.
        if (!(this.level() instanceof class_3218 server) || this.carrying() || item == null) return false;
        var entity = server.method_66347(item.entity());
        // A sighting whose drop is gone or no longer alive fails here, since it is looked up again
        // by UUID.
        if (!(entity instanceof class_1542 drop) || !drop.method_5805()) return false;
        // Only items within reach of the mouth.
        if (drop.method_5739(this.mount) > PICK_UP_REACH + this.mount.method_17681()) return false;
        // Picking up needs the same permission as changing the block it lies in.
        if (drop.method_6977() || !this.mayChangeBlocks(new BlockPos3(drop.method_31477(), drop.method_31478(), drop.method_31479()))) return false;
        // The stack is taken from method_7972 before the drop is discarded, and that taken stack
        // is what the mount holds.
        class_1799 taken = drop.method_6983().method_7972();
        drop.method_31472();
        this.mount.setCarried(taken);
        this.mount.playBoundSound(class_3417.field_15197, class_3419.field_15254, 0.4F, 1.4F);
        return true;
    }

    @Override
    public void dropCarried(Vec3 at) {
        // Does nothing on a non-server level or when nothing is carried.
        class_1799 carried = this.mount.carried();
        if (!(this.level() instanceof class_3218 server) || carried.method_7960()) return;
        // The mount's carried stack is cleared before the drop enters the world.
        this.mount.setCarried(class_1799.field_8037);
        var drop = new class_1542(server, at.x(), at.y() + 0.2, at.z(), carried);
        drop.method_18800(0.0D, 0.1D, 0.0D);
        // Unless configured otherwise, the hoard does not despawn.
        if (!FantasyConfigs.hoardedItemsDespawn()) drop.method_35190();
        drop.method_6982(20);
        // The tag makes items skip this drop, so the mount does not collect its own hoard again.
        drop.method_5780(HOARDED_TAG);
        server.method_8649(drop);
    }

    @Override
    public boolean carrying() { return !this.mount.carried().method_7960(); }

    @Override
    public Vec3 home() { return EntityView.toCore(this.mount.wildHome()); }

    @Override
    public void blockParticles(BlockPos3 block, Vec3 at, int count, double spread) {
        var pos = toMc(block);
        if (!this.level().method_22340(pos)) return;
        var state = this.level().method_8320(pos);
        if (state.method_26215()) return;
        var particle = new class_2388(class_2398.field_11217, state);
        if (this.level() instanceof class_3218 server) {
            // On the server the particles are sent to nearby clients.
            server.method_65096(particle, at.x(), at.y(), at.z(), count,
                spread, spread * 0.4D, spread, 0.15D);
            return;
        }
        class_5819 random = this.mount.method_59922();
        // Client-side particles are placed one at a time: x and z within plus or minus spread, y
        // from 0 to 0.6 of spread above, sideways speed within plus or minus 0.15, upward speed
        // 0.15 to 0.35.
        for (int i = 0; i < count; i++) {
            this.level().method_8406(particle,
                at.x() + (random.method_43058() - 0.5D) * 2.0D * spread,
                at.y() + random.method_43058() * spread * 0.6D,
                at.z() + (random.method_43058() - 0.5D) * 2.0D * spread,
                (random.method_43058() - 0.5D) * 0.3D,
                0.15D + random.method_43058() * 0.2D,
                (random.method_43058() - 0.5D) * 0.3D);
        }
    }

    @Override
    public void blockSound(BlockPos3 block, Vec3 at, boolean broken, float volume) {
        var pos = toMc(block);
        if (!this.level().method_22340(pos)) return;
        var state = this.level().method_8320(pos);
        if (state.method_26215()) return;
        class_2498 sounds = state.method_26231();
        class_3414 sound = broken ? sounds.method_10595() : sounds.method_10594();
        // Volume is volume times (group volume + 1) / 2: volume 1 with group volume 1 gives 1.0,
        // and pitch 1.0 becomes 0.8.
        float loud = volume * (sounds.method_10597() + 1.0F) * 0.5F;
        float pitch = sounds.method_10599() * 0.8F;
        if (this.level().method_8608()) {
            // Played locally on the client, scaled by the mount volume setting.
            this.level().method_8486(at.x(), at.y(), at.z(), sound,
                class_3419.field_15254, loud * clientMountVolume(), pitch, false);
        } else if (this.mount.soundsFromBody(at)) {
            this.mount.playBoundSound(sound, class_3419.field_15254, loud, pitch);
        } else {
            // Played at the point with no player passed in.
            this.level().method_43128(null, at.x(), at.y(), at.z(), sound,
                class_3419.field_15254, loud, pitch);
        }
    }

    @Override
    public void localSound(Id sound, Vec3 at, float volume, float pitch) {
        // A sound id with no event does nothing at all.
        Lookup.sound(sound).ifPresent(event -> {
            if (this.level().method_8608()) {
                // Sounds from other namespaces follow the mount volume
                // setting; the mod's own sounds are played unscaled.
                float scale = "fantasy".equals(sound.namespace()) ? 1.0F : clientMountVolume();
                this.level().method_8486(at.x(), at.y(), at.z(), event,
                    class_3419.field_15254, volume * scale, pitch, false);
            } else if (this.mount.soundsFromBody(at)) {
                // Server-side sounds are played at the given volume, with no scaling by the
                // setting.
                this.mount.playBoundSound(event, class_3419.field_15254, volume, pitch);
            } else {
                this.level().method_43128(null, at.x(), at.y(), at.z(), event, class_3419.field_15254, volume, pitch);
            }
        });
    }

    /** The client's mount volume setting. */
    private static float clientMountVolume() {
        // Only the client branches of blockSound and localSound use this value.
        return FantasyConfigs.client().get(FantasySettings.Client.VOLUME_MOUNTS).floatValue();
    }

    @Override
    public void glow(int level) { this.mount.requestWildLight(level); }
}
