package com.galvomex.fantasy.whistle;

import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Nbt;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.save.SaveVersion;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.save.Migrations;
import com.galvomex.fantasy.save.SaveSteps;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.class_4844;
import net.minecraft.server.MinecraftServer;

/** Remembered mount sightings: each of a player's mounts' last known place. */
public final class MountLocations extends class_18 {
    /** One entry per mount: who owns it, its last sighting, and when that was recorded. */
    public record Entry(UUID owner, MountSighting sighting, long time) {
    }

    /** How often a tamed, loaded mount re-records itself. */
    public static final int HEARTBEAT_TICKS = 20;

    /** A `gone` marker older than this many ticks is forgotten. */
    private static final long FORGET_GONE_AFTER = 20L * 60 * 60 * 10;

    /** Closer than this and a fresh sighting isn't worth writing back. */
    private static final double MIN_MOVE_SQR = 0.25 * 0.25;

    /**
     * Changing this name means data saved under the old name is no longer found.
     */
    private static final String NAME = "fantasy_mount_locations";
    private static final String MOUNTS = "Mounts";

    /** The save steps for this data. */
    public static final SaveVersion.Steps<class_2487> SAVE_STEPS =
            new SaveVersion.Steps<class_2487>(1).step(tag -> tag);

    private static final class_10741<MountLocations> TYPE =
            new class_10741<>(NAME, MountLocations::new, class_2487.field_25128.xmap(MountLocations::load, MountLocations::toTag), null);

    private final Map<UUID, Entry> entries = new HashMap<>();

    /** The server's shared store, held in the overworld's {@code SavedData} storage. */
    public static MountLocations get(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(TYPE);
    }

    /**
     * Refreshes one mount's entry as it lives (the keep-alive). The store is only marked dirty when the
     * sighting actually changed, so a mount standing still writes nothing to disk.
     */
    public static void record(FantasyBeast mount) {
        if (!(mount.method_73183() instanceof class_3218 level)) {
            return;
        }
        // Mounts without an owner are never stored, since every entry needs an owner id.
        if (mount.ownerUuid().isEmpty() || !mount.method_5805() || !level.method_8503().method_3806()) {
            return;
        }
        // The time comes from the overworld clock whatever the mount's dimension, so the ages of
        // all entries compare on one timeline.
        MountSighting sighting = new MountSighting(
                MountSighting.State.LAST_SEEN,
                Levels.dimensionId(level),
                mount.method_23317(), mount.method_23318(), mount.method_23321(),
                typeId(mount),
                customName(mount),
                false);
        get(level.method_8503()).put(mount.method_5667(), mount.ownerUuid().get(), sighting,
                level.method_8503().method_30002().method_75260());
    }

    /** Marks a mount gone at its current place. Overwrites the last sighting. */
    public static void recordDeath(FantasyBeast mount) {
        if (!(mount.method_73183() instanceof class_3218 level)) {
            return;
        }
        // Unlike record, this has no method_5805 check, so a mount that fails it can still be
        // marked gone.
        if (mount.ownerUuid().isEmpty() || !level.method_8503().method_3806()) {
            return;
        }
        MountSighting sighting = new MountSighting(
                MountSighting.State.GONE,
                Levels.dimensionId(level),
                mount.method_23317(), mount.method_23318(), mount.method_23321(),
                typeId(mount),
                customName(mount),
                false);
        get(level.method_8503()).put(mount.method_5667(), mount.ownerUuid().get(), sighting,
                level.method_8503().method_30002().method_75260());
    }

    /** Marks a mount gone from raw facts rather than a live entity. */
    public static void recordGone(MinecraftServer server, UUID mount, UUID owner, String dimension,
            double x, double y, double z, String type, String name) {
        // Needs no entity. The strings are normalised by the MountSighting constructor like any
        // other sighting.
        MountSighting sighting = new MountSighting(MountSighting.State.GONE, dimension, x, y, z, type, name, false);
        get(server).put(mount, owner, sighting, server.method_30002().method_75260());
    }

    /** The entry for one mount id, if it was ever sighted. */
    public Optional<Entry> find(UUID mount) {
        return Optional.ofNullable(entries.get(mount));
    }

    /**
     * The entry, time included, is replaced on every call, so the time in memory always moves
     * forward. The store is marked dirty only when owner, state, dimension, type, name or place
     * differ, so a changed time alone reaches disk only with some later write.
     */
    private void put(UUID mount, UUID owner, MountSighting sighting, long time) {
        Entry old = entries.get(mount);
        entries.put(mount, new Entry(owner, sighting, time));
        if (old == null || changed(old, owner, sighting)) {
            method_80();
        }
        // Old gone markers are swept only when another gone marker is put, not on a timer. The
        // entry just written has age zero and always survives the sweep.
        if (sighting.state() == MountSighting.State.GONE) {
            forgetOldDeaths(time);
        }
    }

    private static boolean changed(Entry old, UUID owner, MountSighting now) {
        MountSighting was = old.sighting();
        // Time is not compared. A move counts only when the squared distance exceeds 0.0625, that
        // is beyond 0.25 blocks: a 0.3 step along one axis gives 0.09 and marks the store dirty.
        double dx = was.x() - now.x();
        double dy = was.y() - now.y();
        double dz = was.z() - now.z();
        return !old.owner().equals(owner)
                || was.state() != now.state()
                || !was.dimension().equals(now.dimension())
                || !was.type().equals(now.type())
                || !was.name().equals(now.name())
                || (dx * dx + dy * dy + dz * dz) > MIN_MOVE_SQR;
    }

    /**
     * Drops `gone` markers older than {@link #FORGET_GONE_AFTER}. Other sightings are never forgotten here.
     */
    private void forgetOldDeaths(long now) {
        // FORGET_GONE_AFTER is 720,000 ticks, ten hours at 20 ticks per second. Ages use the
        // overworld clock every put uses, and a marker exactly that old is kept.
        if (entries.values().removeIf(e -> e.sighting().state() == MountSighting.State.GONE
                && now - e.time() > FORGET_GONE_AFTER)) {
            method_80();
        }
    }

    /** The type id a sighting stores. */
    static String typeId(FantasyBeast mount) {
        return mount.mountType().id().toString();
    }

    /** The mount's custom name, or empty. */
    static String customName(FantasyBeast mount) {
        return mount.method_5797() != null ? mount.method_5797().getString() : "";
    }

    private static MountLocations load(class_2487 saved) {
        // Bring older saves up to date before reading.
        class_2487 tag = SaveSteps.upToDate(saved, SAVE_STEPS, "mount locations");
        MountLocations data = new MountLocations();
        // A missing or non-list Mounts tag loads as an empty store, and non-compound elements are
        // skipped.
        if (tag.method_10580(MOUNTS) instanceof class_2499 list) {
            for (class_2520 element : list) {
                if (element instanceof class_2487 entry) {
                    readEntry(entry, data.entries);
                }
            }
        }
        return data;
    }

    private static void readEntry(class_2487 tag, Map<UUID, Entry> into) {
        Optional<UUID> mount = uuid(tag, "Mount");
        Optional<UUID> owner = uuid(tag, "Owner");
        // An entry whose mount or owner id is missing or not a four-int array is dropped.
        if (mount.isEmpty() || owner.isEmpty()) {
            return;
        }
        // Any State other than "gone", a missing one included, reads as LAST_SEEN, so only the two
        // stored states come back.
        MountSighting.State state = "gone".equals(string(tag, "State")) ? MountSighting.State.GONE : MountSighting.State.LAST_SEEN;
        String type = string(tag, "Type");
        // Apply any recorded rename of the type id.
        try {
            type = Migrations.current().mount(Id.parse(type)).map(Object::toString).orElse(type);
        } catch (IllegalArgumentException ignored) {
            // An unparseable id; keep the string rather than drop the entry.
        }
        // Missing strings read as "" and missing numbers as 0.0, so a partial entry still loads.
        // Time is read through a double and then cast to long.
        MountSighting sighting = new MountSighting(
                state,
                string(tag, "Dimension"),
                number(tag, "X"), number(tag, "Y"), number(tag, "Z"),
                type,
                string(tag, "Name"),
                false);
        // A mount id that appears twice keeps the last entry read.
        into.put(mount.get(), new Entry(owner.get(), sighting, (long) number(tag, "Time")));
    }

    private class_2487 toTag() {
        class_2499 list = new class_2499();
        entries.forEach((mount, entry) -> {
            MountSighting s = entry.sighting();
            class_2487 tag = new class_2487();
            tag.method_10539("Mount", class_4844.method_26275(mount));
            tag.method_10539("Owner", class_4844.method_26275(entry.owner()));
            tag.method_10582("State", s.state() == MountSighting.State.GONE ? "gone" : "seen");
            tag.method_10582("Dimension", s.dimension());
            tag.method_10549("X", s.x());
            tag.method_10549("Y", s.y());
            tag.method_10549("Z", s.z());
            tag.method_10582("Type", s.type());
            // An empty name is left out. string() reads the absent key back as "", so the round
            // trip keeps it empty.
            if (!s.name().isEmpty()) {
                tag.method_10582("Name", s.name());
            }
            tag.method_10544("Time", entry.time());
            list.add(tag);
        });
        class_2487 root = new class_2487();
        root.method_10566(MOUNTS, list);
        root.method_10569("DataVersion", 2);
        return root;
    }

    private static java.util.Optional<UUID> uuid(class_2487 tag, String key) {
        // Only a four-int array is taken as a UUID, matching how toTag writes ids with
        // class_4844.method_26275.
        return tag.method_10580(key) instanceof class_2495 ints && ints.method_10588().length == 4
                ? java.util.Optional.of(class_4844.method_26276(ints.method_10588()))
                : java.util.Optional.empty();
    }

    private static String string(class_2487 tag, String key) {
        return tag.method_10580(key) instanceof class_2519 value ? Nbt.stringValue(value) : "";
    }

    private static double number(class_2487 tag, String key) {
        return tag.method_10580(key) instanceof class_2514 value ? Nbt.doubleValue(value) : 0.0;
    }
}
