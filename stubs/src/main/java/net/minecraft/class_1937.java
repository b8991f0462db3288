// Stand-in for Minecraft's level (intermediary class_1937): only what the mod uses. Not the real thing.
// Holds block states, block entities and entities in memory; no physics or world generation; the sky lights a place
// that only blocks letting it through stand on and above, and block light spreads plainly.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

public abstract class class_1937 implements class_1936 {
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("overworld"));

    private final class_5321<class_1937> key;
    private final boolean client;
    private Map<Long, class_2680> blocks = new HashMap<>();
    /** Host side: the flat world's layers, the block wherever nothing else was put (null for air). */
    public java.util.function.Function<class_2338, class_2680> ground = pos -> null;
    private final Map<Long, class_2586> blockEntities = new HashMap<>();
    /** Where the blocks that take random ticks stand. */
    private final java.util.Set<Long> randomTicking = new java.util.HashSet<>();
    private final List<class_1297> entities = new ArrayList<>();
    private final class_5819 random = class_5819.method_43047();
    private long time, timeOfDay;
    private boolean thundering, raining;
    private class_1267 difficulty = class_1267.field_5802;
    private final TickRate tickRate = new TickRate();

    protected class_1937(class_5321<class_1937> key, boolean client) { this.key = key; this.client = client; }

    private static long packed(class_2338 pos) { return ((long) pos.method_10263() & 0x3FFFFFFL) << 38 | ((long) pos.method_10260() & 0x3FFFFFFL) << 12 | ((long) pos.method_10264() & 0xFFFL); }
    private static class_2338 unpacked(long p) { return new class_2338((int) (p >> 38), (int) (p << 52 >> 52), (int) (p << 26 >> 38)); }

    // identity and time
    public class_5321<class_1937> method_27983() { return key; }
    @Override public boolean method_8608() { return client; }
    public MinecraftServer method_8503() { return null; }
    public long method_75260() { return time; }
    public long method_8532() { return timeOfDay; }
    public boolean method_23886() { long t = timeOfDay % 24000L; return t >= 13000L && t < 23000L; }
    public boolean method_8546() { return thundering; }
    public boolean method_8520(class_2338 pos) { return raining; }
    public class_5819 method_8409() { return random; }
    public class_1267 method_8407() { return difficulty; }
    public class_1266 method_8404(class_2338 pos) { return new class_1266(difficulty, timeOfDay, 0L, 0.0F); }
    private final class_8109 damageSources = new class_8109();
    public class_8109 method_48963() { return damageSources; }
    public TickRate method_54719() { return tickRate; }
    private static final class_5455 REGISTRIES = new class_5455() {};
    public class_5455 method_30349() { return REGISTRIES; }
    public int method_31607() { return -64; }
    public int method_31605() { return 384; }
    public boolean method_31601(int y) { return y < method_31607() || y >= method_31607() + method_31605(); }
    public boolean method_31606(class_2338 pos) { return method_31601(pos.method_10264()); }
    public boolean method_22340(class_2338 pos) { return true; }
    public boolean method_33598(int chunkX, int chunkZ) { return true; }
    public int method_8314(class_1944 layer, class_2338 pos) { return layer == class_1944.field_9284 ? (method_8311(pos) ? 15 : 0) : blockLight(pos); }
    /** Whether the sky's light reaches the place: its own block and each one above it, up to the column's top, let it through. */
    public boolean method_8311(class_2338 pos) {
        for (int y = pos.method_10264(), top = method_8624(class_2902.class_2903.field_13197, pos.method_10263(), pos.method_10260()); y < top; y++)
            if (!letsSkyThrough(new class_2338(pos.method_10263(), y, pos.method_10260()))) return false;
        return true;
    }
    /** A block lets the sky's light down when it doesn't occlude or isn't a full cube, and holds no fluid. */
    private boolean letsSkyThrough(class_2338 pos) {
        class_2680 state = method_8320(pos);
        return (!state.method_26204().field_23155.canOcclude || state.method_26220(this, pos) != class_259.full()) && state.method_26227().method_15769();
    }
    /** The brightest placed block's light emission less its distance in blocks along the axes (the flat ground's layers give none). */
    private int blockLight(class_2338 pos) {
        int light = 0;
        for (Map.Entry<Long, class_2680> e : blocks.entrySet()) {
            class_2338 p = unpacked(e.getKey());
            int d = Math.abs(p.method_10263() - pos.method_10263()) + Math.abs(p.method_10264() - pos.method_10264()) + Math.abs(p.method_10260() - pos.method_10260());
            light = Math.max(light, e.getValue().method_26213() - d);
        }
        return Math.min(light, 15);
    }

    /** Advances the clock by one tick (the stand-in server calls this). */
    public void tickTime() { time++; timeOfDay++; }
    /** The /time and /weather commands set these. */
    public void method_29199(long timeOfDay) { this.timeOfDay = timeOfDay; }
    public void method_27910(int clearTicks, int rainTicks, boolean raining, boolean thundering) { this.raining = raining; this.thundering = thundering; }

    // blocks
    @Override public class_2680 method_8320(class_2338 pos) {
        class_2680 s = blocks.get(packed(pos));
        if (s == null) s = ground.apply(pos);
        return s != null ? s : class_2246.field_10124.method_9564();
    }
    @Override public class_2586 method_8321(class_2338 pos) { return blockEntities.get(packed(pos)); }
    @Override public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (method_31606(pos)) return false;
        class_2680 before = method_8320(pos);
        if (state == null || state.method_26215()) {
            if (ground.apply(pos) == null) blocks.remove(packed(pos)); else blocks.put(packed(pos), class_2246.field_10124.method_9564());
        } else blocks.put(packed(pos), state);
        if (state != null && state.method_26229()) randomTicking.add(packed(pos)); else randomTicking.remove(packed(pos));
        // A block with a block entity gets a new one when placed; the old one goes when its block is replaced.
        class_2586 entity = blockEntities.get(packed(pos));
        if (entity != null && (state == null || state.method_26204() != before.method_26204())) { entity.method_11012(); blockEntities.remove(packed(pos)); entity = null; }
        if (entity != null) entity.method_31664(state);
        else if (state != null && state.method_26204() instanceof class_2237 block && (entity = block.method_10123(pos.method_10062(), state)) != null)
            blockEntities.put(packed(pos), entity);
        return true;
    }
    public boolean method_8501(class_2338 pos, class_2680 state) { return method_8652(pos, state, 3); }
    public boolean method_8650(class_2338 pos, boolean moved) { return method_8652(pos, class_2246.field_10124.method_9564(), 3); }
    public boolean method_22352(class_2338 pos, boolean drop) { return method_8650(pos, false); }
    /** The server's block ticks: each block that takes random ticks gets one at the game's rate (a section's randomTickSpeed
     *  picks among its 4096 blocks each tick), then each block entity's ticker runs. */
    void tickBlocks(int randomTickSpeed) {
        for (long p : new ArrayList<>(randomTicking)) {
            if (random.method_43048(4096) >= randomTickSpeed) continue;
            class_2338 pos = unpacked(p);
            method_8320(pos).method_26199((class_3218) this, pos, random);
        }
        for (class_2586 entity : new ArrayList<>(blockEntities.values())) {
            if (entity.method_11015() || !(entity.method_11010().method_26204() instanceof class_2237 block)) continue;
            tick(block.method_31645(this, entity.method_11010(), entity.method_11017()), entity);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends class_2586> void tick(class_5558<T> ticker, class_2586 entity) {
        if (ticker != null) ticker.tick(this, entity.method_11016(), entity.method_11010(), (T) entity);
    }

    /** Host side: the client level shows the server level's blocks (as the game's chunk and block packets keep it). */
    public void showBlocksOf(class_1937 server) { blocks = server.blocks; ground = server.ground; biomes = server.biomes; }
    /** Host side: the biome at a position (the client level shows the server level's, as the game's chunk data tells it). */
    public java.util.function.Function<class_2338, class_6880<class_1959>> biomes = pos -> null;
    @Override public class_6880<class_1959> method_23753(class_2338 pos) { return biomes.apply(pos); }

    // entities
    public boolean method_8649(class_1297 entity) { if (!entities.contains(entity)) entities.add(entity); entity.level = this; return true; }
    public class_1297 method_8469(int id) { for (class_1297 e : entities) if (e.method_5628() == id) return e; return null; }
    public class_1297 method_66347(UUID id) { for (class_1297 e : entities) if (e.method_5667().equals(id)) return e; return null; }
    public class_1657 method_18470(UUID id) { return method_66347(id) instanceof class_1657 p ? p : null; }
    public List<? extends class_1657> method_18456() { List<class_1657> out = new ArrayList<>(); for (class_1297 e : entities) if (e instanceof class_1657 p) out.add(p); return out; }
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : new ArrayList<>(entities)) if (type.isInstance(e) && !e.method_31481() && e.method_5829().method_994(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> filter) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : new ArrayList<>(entities)) if (e != except && !e.method_31481() && e.method_5829().method_994(box) && (filter == null || filter.test(e))) out.add(e);
        return out;
    }
    public <T extends class_1297> void method_47575(class_5575<class_1297, T> test, class_238 box, Predicate<? super T> filter, List<? super T> out, int max) {
        for (class_1297 e : new ArrayList<>(entities)) {
            T t = test.method_31796(e);
            if (t != null && e.method_5829().method_994(box) && filter.test(t)) { out.add(t); if (out.size() >= max) return; }
        }
    }
    public <T extends class_1297> boolean method_74143(class_5575<class_1297, T> test, class_238 box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        method_47575(test, box, filter, found, 1);
        return !found.isEmpty();
    }
    public List<class_1297> allEntities() { entities.removeIf(class_1297::method_31481); return entities; }
    /** Whether the box is clear of the blocks' collision shapes (whole blocks: a block with a shape fills its cell). */
    public boolean method_8587(class_1297 entity, class_238 box) {
        for (int x = (int) Math.floor(box.field_1323); x < box.field_1320; x++) for (int y = (int) Math.floor(box.field_1322); y < box.field_1325; y++)
            for (int z = (int) Math.floor(box.field_1321); z < box.field_1324; z++) { class_2338 pos = new class_2338(x, y, z); if (!method_8320(pos).method_26220(this, pos).method_1110()) return false; }
        return true;
    }
    public void method_8421(class_1297 entity, byte status) {}

    public class_1657 method_18460(class_1297 from, double range) {
        class_1657 best = null; double bestDistance = range < 0 ? Double.MAX_VALUE : range * range;
        for (class_1657 p : method_18456()) { double d = p.method_5858(from); if (d <= bestDistance) { bestDistance = d; best = p; } }
        return best;
    }
    /**
     * The blocks' collision shapes (in the world's coordinates) that reach into the box; for an entity that can stand
     * on a fluid, a source of it holds it up from its half-block surface while the entity is above that.
     */
    public Iterable<class_265> method_20812(class_1297 entity, class_238 box) {
        List<class_265> out = new ArrayList<>();
        for (int x = (int) Math.floor(box.field_1323); x < box.field_1320; x++) for (int y = (int) Math.floor(box.field_1322); y < box.field_1325; y++)
            for (int z = (int) Math.floor(box.field_1321); z < box.field_1324; z++) {
                class_2338 pos = new class_2338(x, y, z);
                List<class_238> parts = new ArrayList<>(method_8320(pos).method_26220(this, pos).method_1090());
                class_3610 fluid = method_8316(pos);
                if (entity != null && fluid.method_15771() && entity.method_26319(fluid) && entity.method_23318() >= y + 0.5 - 1.0E-5) parts.add(new class_238(0, 0, 0, 1, 0.5, 1));
                for (class_238 part : parts) {
                    class_238 placed = part.method_989(x, y, z);
                    if (placed.method_994(box)) out.add(new class_265(List.of(placed)));
                }
            }
        return out;
    }
    public boolean method_22345(class_238 box) { return false; }
    /** The light level: the block light, or the sky light less the sky's darkening (11 at night), whichever is more. */
    public int method_22339(class_2338 pos) { return Math.max(method_8314(class_1944.field_9282, pos), method_8314(class_1944.field_9284, pos) - (method_23886() ? 11 : 0)); }
    public boolean method_8477(class_2338 pos) { return true; }
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        for (int y = method_31607() + method_31605() - 1; y >= method_31607(); y--) if (!method_8320(new class_2338(x, y, z)).method_26215()) return y + 1;
        return method_31607();
    }
    public class_2802 method_8398() { return null; }

    /** A ray test against the stored blocks' shapes (shapeless ones, such as light, let it through), a quarter block
     *  step at a time; a miss at the end otherwise. */
    public class_3965 method_17742(class_3959 context) {
        class_243 from = context.from(), to = context.to();
        double dx = to.field_1352 - from.field_1352, dy = to.field_1351 - from.field_1351, dz = to.field_1350 - from.field_1350;
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 4);
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            class_243 at = new class_243(from.field_1352 + dx * t, from.field_1351 + dy * t, from.field_1350 + dz * t);
            class_2338 pos = class_2338.method_49637(at.field_1352, at.field_1351, at.field_1350);
            if (!method_8320(pos).method_26220(this, pos).method_1110()) return new class_3965(at, class_2350.field_11036, pos, false);
        }
        return new class_3965(to, class_2350.field_11036, class_2338.method_49637(to.field_1352, to.field_1351, to.field_1350), true);
    }
    public void method_43276(class_6880<class_5712> event, class_2338 pos, class_5712.class_7397 emitter) {}

    // sounds and particles (nothing is drawn; the sounds go to soundPlayed: the server's to its players' clients, a
    // client level's own to its sound manager)
    /** A sound played in the level: by whom not to be heard (its client played it already), the entity it is of, if any. */
    public interface Sounds { void play(class_1657 except, class_1297 entity, class_3414 sound, float volume, float pitch); }
    public Sounds soundPlayed = (except, entity, sound, volume, pitch) -> {};
    public void method_8494(class_2394 particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void method_8406(class_2394 particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) { soundPlayed.play(except, null, sound, volume, pitch); }
    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) { soundPlayed.play(except, null, sound, volume, pitch); }
    public void method_43129(class_1657 except, class_1297 entity, class_3414 sound, class_3419 category, float volume, float pitch) { soundPlayed.play(except, entity, sound, volume, pitch); }
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean distanceDelay) { soundPlayed.play(null, null, sound, volume, pitch); }
    public void method_20290(int event, class_2338 pos, int data) {}

    /** The level's tick rate: ticks per second (method_54748) and milliseconds per tick (method_54749). */
    public static final class TickRate {
        private float rate = 20.0F;
        public float method_54748() { return rate; }
        public float method_54749() { return 1000.0F / rate; }
    }
}
