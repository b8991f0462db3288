// Stand-in for Minecraft's server level (intermediary class_3218): only what the mod uses.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 implements class_5425 {
    public static final class_2338 field_25144 = new class_2338(0, 64, 0);

    private final MinecraftServer server;
    private final class_3215 chunkSource = new class_3215(this);
    private final class_1928 gameRules = new class_1928();
    private final DataStorage dataStorage = new DataStorage();
    private final BlockTicks blockTicks = new BlockTicks();
    private final RespawnData respawn = new RespawnData(field_25144);

    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        super(key, false);
        this.server = server;
    }

    /** One level tick: the clock, due block ticks, then every entity's tick (riders after their vehicle). */
    public void tick() {
        tickTime();
        blockTicks.runDue(this);
        tickBlocks(gameRules.method_76185(class_1928.field_19399));
        // Every 400 ticks the natural spawner tries the biome's creatures in the chunk each player stands in.
        if (method_75260() % 400 == 0 && method_64395().method_76185(class_1928.field_19390))
            for (class_3222 player : method_18456()) class_1948.method_8661(this, method_23753(player.method_24515()), new class_1923(player.method_24515()), method_8409());
        for (class_1297 entity : new ArrayList<>(allEntities())) {
            if (!entity.method_31481() && !entity.method_5765()) tickWithRiders(entity);
        }
    }

    private static void tickWithRiders(class_1297 entity) {
        entity.tickStart();
        entity.method_5773();
        for (class_1297 rider : new ArrayList<>(entity.method_5685())) {
            rider.tickStart();
            rider.method_5842();
            for (class_1297 next : new ArrayList<>(rider.method_5685())) tickWithRiders(next);
        }
    }

    @Override public MinecraftServer method_8503() { return server; }
    /** Lookups by id go through method_31424: the entity with that id, or null. */
    @Override public class_1297 method_8469(int id) { return method_31424(id); }
    public class_1297 method_31424(int id) { return super.method_8469(id); }
    @Override public List<class_3222> method_18456() { List<class_3222> out = new ArrayList<>(); for (class_1297 e : allEntities()) if (e instanceof class_3222 p) out.add(p); return out; }
    @Override public class_3218 method_8410() { return this; }

    @Override public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }
    @Override public boolean method_17892(class_1297 entity) { return true; }
    @Override public boolean method_18026(class_238 box) { return true; }
    /**
     * The last argument is ignored, so no player is left out for game mode, while Minecraft leaves
     * out spectators, and creative players according to that flag.
     */
    @Override public class_1657 method_18459(double x, double y, double z, double distance, boolean creativeToo) {
        class_1657 nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (class_1657 player : method_18456()) {
            double dx = player.method_23317() - x, dy = player.method_23318() - y, dz = player.method_23321() - z;
            double d = dx * dx + dy * dy + dz * dz;
            if (d < best) { best = d; nearest = player; }
        }
        return nearest;
    }
    @Override public void method_30771(class_1297 entity) {
        method_8649(entity);
        for (class_1297 passenger : entity.method_5685()) method_30771(passenger);
    }

    /** Sends particles to nearby clients; the stand-in draws none. */
    public <T extends class_2394> int method_65096(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
    public void method_48760(class_1297 entity, class_1282 source) { }
    /**
     * Always true here, while Minecraft first checks that no entity stands in the state's
     * collision shape at that position.
     */
    public boolean method_8628(class_2680 state, class_2338 pos, class_3726 context) { return true; }
    /**
     * Always true here, while Minecraft refuses positions under spawn protection or outside the
     * world border.
     */
    public boolean method_8505(class_1657 player, class_2338 pos) { return true; }
    /**
     * Always null here, while Minecraft returns the chunk at those chunk coordinates and loads it
     * when needed.
     */
    public class_2818 method_8497(int chunkX, int chunkZ) { return null; }
    public Border method_8621() { return Border.NONE; }
    public <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box) { return method_8390(type, box, entity -> true); }

    /** The height of the column: one above its highest non-air block, or the bottom when empty. */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        // The heightmap type is ignored and any non-air block counts, while Minecraft's types
        // differ, for example in whether leaves count.
        for (int y = method_31607() + method_31605() - 1; y >= method_31607(); y--) {
            if (!method_8320(new class_2338(x, y, z)).method_26215()) return y + 1;
        }
        return method_31607();
    }
    public class_2338 method_8598(class_2902.class_2903 type, class_2338 pos) {
        return new class_2338(pos.method_10263(), method_8624(type, pos.method_10263(), pos.method_10260()), pos.method_10260());
    }

    /** Breaks a block (no drops in the stand-in); true when there was one. */
    public boolean method_8651(class_2338 pos, boolean drop, class_1297 breaker) {
        if (method_8320(pos).method_26215()) return false;
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    /** The block states in a box. */
    public Stream<class_2680> method_29546(class_238 box) {
        List<class_2680> states = new ArrayList<>();
        for (int x = class_3532.method_15357(box.field_1323); x < class_3532.method_15384(box.field_1320); x++)
            for (int y = class_3532.method_15357(box.field_1322); y < class_3532.method_15384(box.field_1325); y++)
                for (int z = class_3532.method_15357(box.field_1321); z < class_3532.method_15384(box.field_1324); z++)
                    states.add(method_8320(new class_2338(x, y, z)));
        return states.stream();
    }
    @Override public boolean method_22345(class_238 box) { return method_29546(box).anyMatch(state -> !state.method_26227().method_15769()); }

    /** Follows a ray in small steps to the first block that is not air. */
    public class_3965 method_17742(class_3959 context) {
        class_243 from = context.from(), to = context.to();
        double length = Math.sqrt(from.method_1025(to));
        int steps = Math.max(1, (int) Math.ceil(length * 10));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            class_243 at = new class_243(from.field_1352 + (to.field_1352 - from.field_1352) * t,
                    from.field_1351 + (to.field_1351 - from.field_1351) * t, from.field_1350 + (to.field_1350 - from.field_1350) * t);
            class_2338 pos = new class_2338(class_3532.method_15357(at.field_1352), class_3532.method_15357(at.field_1351), class_3532.method_15357(at.field_1350));
            // Any non-air block stops the ray, always with the same fixed face, while Minecraft
            // tests the block's shape, follows the context's block and fluid modes and reports the
            // face struck.
            if (!method_8320(pos).method_26215()) return new class_3965(at, class_2350.field_11036, pos, false);
        }
        return new class_3965(to, class_2350.field_11036, new class_2338(class_3532.method_15357(to.field_1352), class_3532.method_15357(to.field_1351), class_3532.method_15357(to.field_1350)), true);
    }

    public class_3215 method_14178() { return chunkSource; }
    @Override public class_3215 method_8398() { return chunkSource; }
    public class_1928 method_64395() { return gameRules; }
    public DataStorage method_17983() { return dataStorage; }
    public BlockTicks method_14196() { return blockTicks; }
    public RespawnData method_74854() { return respawn; }
    public void method_64310(class_2338 pos, class_2248 block, int delay) { blockTicks.schedule(pos, block, method_75260() + delay); }
    public boolean method_37116(long chunkPos) { return true; }
    public boolean method_37118(class_2338 pos) { return true; }
    /** The nearest position whose biome passes the test, scanning square rings outward by the step within the radius
     *  (the stand-in's biomes do not change with height, so the start height is the one tried); null when none does. */
    public Pair<class_2338, class_6880<class_1959>> method_42108(Predicate<class_6880<class_1959>> test, class_2338 from, int radius, int horizontalStep, int verticalStep) {
        for (int ring = 0; ring <= radius; ring += Math.max(1, horizontalStep))
            for (int dx = -ring; dx <= ring; dx += Math.max(1, horizontalStep))
                for (int dz = -ring; dz <= ring; dz += Math.max(1, horizontalStep)) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    class_2338 pos = new class_2338(from.method_10263() + dx, from.method_10264(), from.method_10260() + dz);
                    class_6880<class_1959> biome = method_23753(pos);
                    if (biome != null && test.test(biome)) return new Pair<>(pos, biome);
                }
        return null;
    }

    /** The level's saved data, by type, made on first use. */
    public static final class DataStorage {
        private final Map<String, class_18> byId = new HashMap<>();
        private final Map<String, class_10741<?>> types = new HashMap<>();
        private final Map<String, class_2520> saved = new HashMap<>();

        /** The data of this type: read from what was saved, else made fresh. */
        @SuppressWarnings("unchecked")
        public <T extends class_18> T method_17924(class_10741<T> type) {
            types.put(type.id(), type);
            return (T) byId.computeIfAbsent(type.id(), id -> saved.containsKey(id)
                    ? type.codec().parse(class_2509.field_11560, saved.get(id)).result().orElseGet(type.constructor())
                    : type.constructor().get());
        }

        /** Host side: the saved data the world was saved with, read when first asked for. */
        public void restore(Map<String, class_2520> tags) { saved.putAll(tags); }

        /** Host side: every data in use (and every saved one not used since), encoded. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Map<String, class_2520> saveAll() {
            Map<String, class_2520> out = new HashMap<>(saved);
            byId.forEach((id, data) -> ((class_10741) types.get(id)).codec().encodeStart(class_2509.field_11560, data).result()
                    .ifPresent(tag -> { out.put(id, (class_2520) tag); data.method_78(false); }));
            return out;
        }
    }

    /** Scheduled block ticks. */
    public static final class BlockTicks {
        private record Tick(class_2338 pos, class_2248 block, long due) {}
        private final java.util.List<Tick> ticks = new ArrayList<>();

        void schedule(class_2338 pos, class_2248 block, long due) { if (!method_8674(pos, block)) ticks.add(new Tick(pos, block, due)); }
        public boolean method_8674(class_2338 pos, class_2248 block) {
            for (Tick tick : ticks) if (tick.pos.equals(pos) && tick.block == block) return true;
            return false;
        }
        public void method_39380(class_3341 box) {
            ticks.removeIf(t -> t.pos.method_10263() >= box.minX() && t.pos.method_10263() <= box.maxX()
                    && t.pos.method_10264() >= box.minY() && t.pos.method_10264() <= box.maxY()
                    && t.pos.method_10260() >= box.minZ() && t.pos.method_10260() <= box.maxZ());
        }
        void runDue(class_3218 level) {
            for (Iterator<Tick> it = new ArrayList<>(ticks).iterator(); it.hasNext(); ) {
                Tick tick = it.next();
                // Due ticks run in the order they were scheduled, while Minecraft orders them by
                // due time and then by priority.
                if (tick.due > level.method_75260()) continue;
                ticks.remove(tick);
                class_2680 state = level.method_8320(tick.pos);
                if (state.method_26204() == tick.block) tick.block.method_9588(state, level, tick.pos, level.method_8409());
            }
        }
    }

    /** The world border; the stand-in's has no edge. */
    public static final class Border {
        static final Border NONE = new Border();

        public boolean method_11966(class_238 box) { return true; }
    }

    /** Where players respawn by default. */
    public record RespawnData(class_2338 pos) {
        public class_2338 method_74897() { return pos; }
    }
}
