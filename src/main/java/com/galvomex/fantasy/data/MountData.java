/*
 * Holds two independently published snapshots of compiled mount data, one for the server and one
 * for the client. Each snapshot is built by load from raw JSON files and replaced whole under that
 * side's Tuned lock, and every replacement bumps the side's revision counter. Readers call get or
 * revision, which first call retuneIfChanged; that re-reads the balance tuning when the config
 * state changed or two seconds have passed, and recompiles from the snapshot's kept raw files if
 * the tuning differs. encode and decode turn raw files into one gzip JSON blob and back, with
 * decode bounding decompressed size and nesting depth.
 */
package com.galvomex.fantasy.data;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilityRegistry;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.def.DefinitionLoader;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.progression.ProgressionTuning;
import com.galvomex.fantasy.core.progression.SkillTree;
import com.galvomex.fantasy.core.quest.QuestBook;
import com.galvomex.fantasy.core.seat.SeatLayout;
import com.galvomex.fantasy.core.spawn.SpawnSpec;
import com.galvomex.fantasy.core.taming.TamingSpec;
import com.galvomex.fantasy.core.variant.VariantSet;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Holder of the current mount data: two independent slots (server and client), each a snapshot
 * published by reference, with a revision bumped so caches built from the snapshot know when to
 * rebuild.
 *
 * <p>The raw files are part of the snapshot so a side can compile them again when the balance
 * settings change, and they are also the format sent to the client (see {@link #encode}).
 */
public final class MountData {

    /**
     * Resource folder names, one per RawFiles component; the data-pack listener reads each of them
     * with a ".json" extension, while the wire format uses its own fixed keys (see encode).
     */
    public static final String MOUNTS = "fantasy_mount";
    public static final String TEMPLATES = "fantasy_mount_template";
    public static final String SEAT_LAYOUTS = "fantasy_seat_layout";
    public static final String VARIANT_SETS = "fantasy_variant_set";
    public static final String SPAWNS = "fantasy_spawn";
    public static final String SKILL_TREES = "fantasy_skill_tree";
    public static final String QUESTS = "fantasy_quest";
    public static final String QUEST_SPEAKERS = "fantasy_quest_speaker";

    /**
     * Built once and shared: the loader compiles against this registry and abilities() hands out
     * the same instance.
     */
    private static final AbilityRegistry ABILITIES = AbilityRegistry.builtins();
    private static final DefinitionLoader LOADER = new DefinitionLoader(ABILITIES);

    /**
     * Volatile because get reads these without locking, while writers assign them inside the
     * side's Tuned lock.
     */
    private static volatile Snapshot server = Snapshot.EMPTY;
    private static volatile Snapshot client = Snapshot.EMPTY;
    /**
     * Incremented only inside synchronized blocks on the matching Tuned slot, so two writers on
     * one side never lose an increment.
     */
    private static volatile int serverRevision;
    private static volatile int clientRevision;

    private MountData() {
    }

    /**
     * A JsonNull value marks a file that was found but couldn't be parsed; its id still counts as
     * present for keepLastGood.
     */
    public record RawFiles(
            Map<Id, JsonElement> mounts,
            Map<Id, JsonElement> templates,
            Map<Id, JsonElement> seatLayouts,
            Map<Id, JsonElement> variantSets,
            Map<Id, JsonElement> spawns,
            Map<Id, JsonElement> skillTrees,
            Map<Id, JsonElement> quests,
            Map<Id, JsonElement> questSpeakers) {
    }

    /**
     * Compiled maps plus the raw files they came from, kept so retuneIfChanged can recompile
     * without re-reading resources.
     */
    public record Snapshot(
            Map<Id, MountDefinition> mounts,
            Map<Id, SeatLayout> seatLayouts,
            Map<Id, VariantSet> variantSets,
            Map<Id, SpawnSpec> spawns,
            Map<Id, SkillTree> skillTrees,
            QuestBook quests,
            RawFiles raw) {

        /**
         * Compared by reference in retuneIfChanged: while a side still holds EMPTY, a tuning
         * change triggers no recompile.
         */
        static final Snapshot EMPTY = new Snapshot(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(),
                QuestBook.EMPTY, new RawFiles(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of()));

        public Optional<MountDefinition> mount(Id id) {
            return Optional.ofNullable(mounts.get(id));
        }

        /** Shortcut to a mount's taming rules. */
        public Optional<TamingSpec> taming(Id mount) {
            return mount(mount).map(MountDefinition::taming);
        }

        public Optional<SeatLayout> seatLayout(Id id) {
            return Optional.ofNullable(seatLayouts.get(id));
        }

        public Optional<VariantSet> variantSet(Id id) {
            return Optional.ofNullable(variantSets.get(id));
        }

        public Optional<SpawnSpec> spawn(Id mount) {
            return Optional.ofNullable(spawns.get(mount));
        }
    }

    public static AbilityRegistry abilities() {
        return ABILITIES;
    }

    public static Snapshot get(boolean clientSide) {
        // Retune first, so a snapshot compiled with changed balance settings is the one returned.
        retuneIfChanged(clientSide);
        return clientSide ? client : server;
    }

    /**
     * Retunes first, so a recompile caused by changed settings is already counted in the number
     * returned.
     */
    public static int revision(boolean clientSide) {
        retuneIfChanged(clientSide);
        return clientSide ? clientRevision : serverRevision;
    }

    public static void applyServer(RawFiles files) {
        FantasyConfigs.clearSynced();
        // The same lock retuneIfChanged takes for this side, so an apply and a recompile can't
        // interleave and drop one of the two snapshots. tuneOrKeep also records the state and
        // time, so the next get doesn't recompile straight away.
        synchronized (SERVER_TUNED) {
            // The current snapshot is passed as previous so present-but-broken files keep their
            // last good entries.
            server = load(files, server, "server", tuneOrKeep(SERVER_TUNED));
            serverRevision++;
        }
    }

    public static void applyClient(RawFiles files) {
        synchronized (CLIENT_TUNED) {
            client = load(files, client, "client", tuneOrKeep(CLIENT_TUNED));
            clientRevision++;
        }
    }

    /** One side's last read of the balance settings, with the state and time it was read at. */
    private static final class Tuned {
        volatile ProgressionTuning tuning = ProgressionTuning.DEFAULT;
        /**
         * -1 and a zero check time mark a slot whose settings haven't been read yet.
         */
        volatile int state = -1;
        volatile long checkedAt;

        /**
         * Used by clearServer, so the server's next apply reads the settings afresh instead of
         * comparing against the old record.
         */
        void reset() {
            tuning = ProgressionTuning.DEFAULT;
            state = -1;
            checkedAt = 0;
        }
    }

    private static final Tuned SERVER_TUNED = new Tuned();
    private static final Tuned CLIENT_TUNED = new Tuned();

    /** Re-read the balance settings at most this often while their state is unchanged. */
    static final long TUNING_CHECK_NANOS = 2_000_000_000L;

    /**
     * Re-reads the balance settings ({@code fantasy-balance.toml} / {@code fantasy-skills.toml}) when
     * their state changed or the check interval has passed, and compiles this side's mount definitions
     * again from the kept raw files if the tuning differs.
     */
    private static void retuneIfChanged(boolean clientSide) {
        Tuned slot = clientSide ? CLIENT_TUNED : SERVER_TUNED;
        // Unlocked fast path. Example: state unchanged and last check 1.5 s ago returns here; 2.5
        // s ago falls through. Subtracting nanoTime values keeps the interval right even across
        // counter wrap.
        if (slot.state == FantasyConfigs.tuningState()
                && System.nanoTime() - slot.checkedAt < TUNING_CHECK_NANOS) {
            return;
        }
        synchronized (slot) {
            // Checked again under the lock because another thread may have re-read the settings
            // while this one waited.
            if (slot.state == FantasyConfigs.tuningState()
                    && System.nanoTime() - slot.checkedAt < TUNING_CHECK_NANOS) {
                return;
            }
            ProgressionTuning before = slot.tuning;
            // Always restarts the two-second window, even when the tuning comes back equal.
            ProgressionTuning tuning = tuneOrKeep(slot);
            Snapshot current = clientSide ? client : server;
            // With nothing loaded yet there is nothing to recompile; the new tuning is still
            // recorded in the slot.
            if (tuning.equals(before) || current == Snapshot.EMPTY) {
                return;
            }
            String side = clientSide ? "client" : "server";
            Fantasy.LOGGER.info("[{}] Balance settings changed (fantasy-balance.toml or fantasy-skills.toml):"
                    + " compiling the mount definitions again", side);
            // Recompiles the same raw files with current as previous, so entries that only
            // survived as last-good survive again.
            Snapshot recompiled = load(current.raw(), current, side, tuning);
            if (clientSide) {
                client = recompiled;
                clientRevision++;
            } else {
                server = recompiled;
                serverRevision++;
            }
        }
    }

    /** Reads the current tuning and records the state and time it was read at. */
    private static ProgressionTuning tuneNow(Tuned slot) {
        // State and time are stored before tuning() is called, so if it throws, the failed read
        // still counts as a check and isn't retried until the state changes or the interval
        // passes.
        slot.state = FantasyConfigs.tuningState();
        slot.checkedAt = System.nanoTime();
        slot.tuning = FantasyConfigs.tuning();
        return slot.tuning;
    }

    /** Like {@link #tuneNow}, but keeps the last good tuning if the settings can't be applied. */
    private static ProgressionTuning tuneOrKeep(Tuned slot) {
        try {
            return tuneNow(slot);
        } catch (IllegalArgumentException e) {
            Fantasy.LOGGER.error("Ignoring balance settings that can't be applied: {}", e.getMessage());
            // slot.tuning was left untouched by the failed tuneNow, so this is the last tuning
            // that applied.
            return slot.tuning;
        }
    }

    /**
     * The client's tuning record is left as it is; while this slot holds EMPTY, retuneIfChanged
     * won't recompile.
     */
    public static void clearClient() {
        synchronized (CLIENT_TUNED) {
            client = Snapshot.EMPTY;
            clientRevision++;
        }
    }

    public static void clearServer() {
        synchronized (SERVER_TUNED) {
            server = Snapshot.EMPTY;
            serverRevision++;
            SERVER_TUNED.reset();
        }
    }

    /**
     * Compiles everything through the DefinitionLoader, applies the last-good fallback to its four
     * maps, then parses spawns and quests, and gathers every error into one list that is logged
     * together.
     */
    private static Snapshot load(RawFiles f, Snapshot previous, String side, ProgressionTuning tuning) {
        DefinitionLoader.Result result = LOADER.load(
                new DefinitionLoader.Sources(f.mounts(), f.templates(), f.seatLayouts(),
                        f.variantSets(), f.skillTrees()), tuning);

        // Last-good per file: ids whose files are present but failed to load keep their previous version.
        Map<Id, MountDefinition> mounts = keepLastGood(result.mounts(), previous.mounts(), f.mounts().keySet());
        Map<Id, SeatLayout> seatLayouts = keepLastGood(result.seatLayouts(), previous.seatLayouts(), f.seatLayouts().keySet());
        Map<Id, VariantSet> variantSets = keepLastGood(result.variantSets(), previous.variantSets(), f.variantSets().keySet());
        Map<Id, SkillTree> skillTrees = keepLastGood(result.skillTrees(), previous.skillTrees(), f.skillTrees().keySet());

        // Spawns get no last-good fallback: a spawn file that fails to parse is dropped from this
        // snapshot and its error recorded.
        Map<Id, SpawnSpec> spawns = new TreeMap<>();
        f.spawns().forEach((id, json) -> {
            try {
                spawns.put(id, SpawnSpec.parse(id, json));
            } catch (DefinitionException e) {
                result.errors().add(e);
            }
        });

        // Quests are checked against the ids of all catalog mount types, and the previous book is
        // passed along.
        QuestBook.Result quests = QuestBook.load(f.quests(), f.questSpeakers(), catalogIds(), previous.quests());
        result.errors().addAll(quests.errors());

        // The error count in the summary below includes spawn and quest errors, since both were
        // added to this list.
        for (DefinitionException e : result.errors()) {
            Fantasy.LOGGER.error("[{}] Mount data error in {}", side, e.getMessage());
        }
        Fantasy.LOGGER.info("[{}] Loaded {} mount definitions, {} seat layouts, {} variant sets,"
                        + " {} skill trees, {} spawn specs, {} quests, {} quest speakers ({} errors)",
                side, mounts.size(), seatLayouts.size(), variantSets.size(), skillTrees.size(),
                spawns.size(), quests.book().size(), quests.book().speakers().size(),
                result.errors().size());

        // Map.copyOf makes the published maps unmodifiable. The raw files are kept by reference
        // for later recompiles.
        return new Snapshot(Map.copyOf(mounts), Map.copyOf(seatLayouts), Map.copyOf(variantSets),
                Map.copyOf(spawns), Map.copyOf(skillTrees), quests.book(), f);
    }

    private static Set<Id> catalogIds() {
        Set<Id> ids = new HashSet<>();
        for (MountType type : MountCatalog.all()) {
            ids.add(type.id());
        }
        return ids;
    }

    /** Fresh entries win; ids whose files are currently broken keep their last good version. */
    private static <T> Map<Id, T> keepLastGood(Map<Id, T> loaded, Map<Id, T> previous, Set<Id> present) {
        // Example: present {a, b}, loaded {a}, previous {a, b} gives {a from this load, b kept
        // from before}, with a warning for b. An id that is in previous but no longer present,
        // because its file is gone, is dropped.
        Map<Id, T> out = new LinkedHashMap<>(loaded);
        for (Id id : present) {
            if (!out.containsKey(id) && previous.containsKey(id)) {
                out.put(id, previous.get(id));
                Fantasy.LOGGER.warn("Keeping the previous version of {} until its file is fixed", id);
            }
        }
        return out;
    }

    // Wire format: one gzip blob of folder -> {id -> json}.

    public static byte[] encode(RawFiles f) {
        // The key order written here doesn't matter, because decode looks every section up by
        // name.
        JsonObject root = new JsonObject();
        root.add("mounts", toJson(f.mounts()));
        root.add("templates", toJson(f.templates()));
        root.add("seat_layouts", toJson(f.seatLayouts()));
        root.add("variant_sets", toJson(f.variantSets()));
        root.add("skill_trees", toJson(f.skillTrees()));
        root.add("spawns", toJson(f.spawns()));
        root.add("quests", toJson(f.quests()));
        root.add("quest_speakers", toJson(f.questSpeakers()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the writer closes the GZIP stream, which finishes the compressed data;
        // toByteArray is called only after that, so the blob is complete.
        try (Writer writer = new OutputStreamWriter(new GZIPOutputStream(bytes), StandardCharsets.UTF_8)) {
            writer.write(root.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Limits matter here: this decodes data received from a server, so neither the decompressed
     *  size nor the JSON nesting can grow without bound. */
    static final int MAX_DECOMPRESSED_BYTES = 16 * 1024 * 1024;
    /**
     * The root object counts as depth 1, each section object as 2 and each file's JSON as 3, so a
     * file's content may nest 62 further levels.
     */
    static final int MAX_NESTING = 64;

    public static RawFiles decode(byte[] data) {
        // The bound sits between gunzip and the reader, so it counts decompressed bytes, not the
        // payload size.
        try (Reader reader = new InputStreamReader(
                new BoundedInputStream(new GZIPInputStream(new ByteArrayInputStream(data)), MAX_DECOMPRESSED_BYTES),
                StandardCharsets.UTF_8)) {
            // A root that isn't a JSON object makes getAsJsonObject throw, which the catch below
            // turns into the same IllegalArgumentException.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            requireShallow(root);
            // Arguments follow the record's component order, with spawns before skill trees. A
            // missing key gives an empty map.
            return new RawFiles(fromJson(root, "mounts"), fromJson(root, "templates"),
                    fromJson(root, "seat_layouts"), fromJson(root, "variant_sets"),
                    fromJson(root, "spawns"), fromJson(root, "skill_trees"),
                    fromJson(root, "quests"), fromJson(root, "quest_speakers"));
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Corrupt mount data from server", e);
        }
    }

    /** Iterative nesting check, so deeply nested input can't overflow the call stack here. */
    private static void requireShallow(JsonElement root) {
        // Two stacks pushed and popped in lockstep, so each element pops together with its own
        // depth.
        ArrayDeque<JsonElement> stack = new ArrayDeque<>();
        ArrayDeque<Integer> depths = new ArrayDeque<>();
        stack.push(root);
        depths.push(1);
        while (!stack.isEmpty()) {
            JsonElement element = stack.pop();
            int depth = depths.pop();
            // Checked on every popped element, primitives included: any value at depth 65 fails,
            // whatever its type.
            if (depth > MAX_NESTING) {
                throw new IllegalArgumentException("mount data nested deeper than " + MAX_NESTING + " levels");
            }
            if (element.isJsonObject()) {
                for (var child : element.getAsJsonObject().entrySet()) {
                    stack.push(child.getValue());
                    depths.push(depth + 1);
                }
            } else if (element.isJsonArray()) {
                for (JsonElement child : element.getAsJsonArray()) {
                    stack.push(child);
                    depths.push(depth + 1);
                }
            }
        }
    }

    /** Caps how many bytes a GZIP stream may expand to, so a small payload can't inflate without
     *  bound (a decompression bomb) before parsing even starts. */
    private static final class BoundedInputStream extends FilterInputStream {
        /**
         * A long count can't overflow even though the reads pass int sizes.
         */
        private final long limit;
        private long count;

        BoundedInputStream(InputStream in, long limit) {
            super(in);
            this.limit = limit;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // -1 means end of stream and isn't counted.
            if (b >= 0) {
                count(1);
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int n = super.read(buffer, offset, length);
            // Reads of 0 or -1 add nothing.
            if (n > 0) {
                count(n);
            }
            return n;
        }

        private void count(int n) throws IOException {
            count += n;
            // Exactly the limit is allowed: with 16,777,216 bytes the stream passes, and one byte
            // more throws an IOException that decode wraps.
            if (count > limit) {
                throw new IOException("mount data larger than " + limit + " bytes when decompressed");
            }
        }
    }

    private static JsonObject toJson(Map<Id, JsonElement> files) {
        JsonObject object = new JsonObject();
        // Keys come from Id.toString, and fromJson turns them back with Id.parse, so that parse
        // has to accept this form for the data to round-trip.
        files.forEach((id, json) -> object.add(id.toString(), json));
        return object;
    }

    private static Map<Id, JsonElement> fromJson(JsonObject root, String key) {
        Map<Id, JsonElement> out = new TreeMap<>();
        if (root.has(key)) {
            for (var entry : root.getAsJsonObject(key).entrySet()) {
                // A key that Id.parse rejects throws out of decode as a RuntimeException, so the
                // whole payload is refused, not just that entry.
                out.put(Id.parse(entry.getKey(), "fantasy"), entry.getValue());
            }
        }
        return out;
    }
}
