/*
 * Keeps one revival record per owned mount in the server's SpiritRecords and moves it from a
 * downed body with a deadline, to a spirit state, to either a return or a close as gone. In the
 * spirit state a spirit entity is placed near a target chosen by the place setting, and the owner
 * is given a numbered memory item. Event hooks supply a body or a spirit, the periodic tick
 * retries whatever is still pending, and login catches up on placement and delivery. Every change
 * marks the records as changed, and sync then pushes fresh notices to the owner. The life and
 * memory counters on each entry decide which bodies, spirits and memory items still match it.
 */
package com.galvomex.fantasy.revival;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.EntityIO;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.revival.SpiritPlace;
import com.galvomex.fantasy.core.revival.SpiritSpots;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.KeptItems;
import com.galvomex.fantasy.entity.MountSpirit;
import com.galvomex.fantasy.item.CompanionMemoryItem;
import com.galvomex.fantasy.item.MountWhistleItem;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.registry.ModEffects;
import com.galvomex.fantasy.registry.ModItems;
import com.galvomex.fantasy.registry.ModSounds;
import com.galvomex.fantasy.whistle.MountLocations;
import com.galvomex.fantasy.whistle.WhistleRecall;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_4208;
import net.minecraft.class_4969;
import net.minecraft.server.MinecraftServer;

/**
 * Tracks a mount through being downed, waiting as a spirit, and either coming back
 * or being gone for good.
 */
public final class Revival {

    /**
     * tick only does work on server ticks that are a multiple of this, so 1 tick in 20.
     */
    private static final int TICK_EVERY = 20;
    /**
     * Healing and tombstone forgetting run on multiples of 100 ticks; because 100 is a multiple of
     * TICK_EVERY, such ticks always get past the first gate in tick.
     */
    private static final int HEAL_EVERY = 100;
    /**
     * Blocks; the owner check compares squared distance against 64 * 64 = 4096, and the spirit
     * search box grows by 64 on every side.
     */
    private static final double HEAL_RANGE = 64.0;
    /**
     * Ticks after entry.since during which the chunk where an unfaded body fell is still held.
     */
    private static final long HOLD_BODY_TICKS = 600L;
    /** At most this many notices are sent to a player. */
    public static final int MAX_NOTICES = 16;
    /**
     * Horizontal distance band, in blocks from the owner's position, used when spirits wait by the
     * owner.
     */
    private static final int OWNER_MIN = 2;
    private static final int OWNER_MAX = 5;
    /** Fallen-site spread. */
    private static final int FALLEN_MAX = 3;
    /**
     * Fallback spirit size used when the stored type does not resolve to a catalog entry.
     */
    private static final float DEFAULT_WIDTH = 0.9F;
    private static final float DEFAULT_HEIGHT = 1.4F;

    /**
     * Never instantiated; every member is static.
     */
    private Revival() {
    }

    /**
     * When this is false, toSpirit closes the record as gone instead of making a spirit.
     */
    private static boolean spiritsOn() {
        return FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT);
    }

    /**
     * Deadlines, downedAt, since and tombstone ages are all read and compared against this one
     * clock taken from the overworld level.
     */
    private static long now(MinecraftServer server) {
        return server.method_30002().method_75260();
    }

    /**
     * Ownerless mounts get no record, so every later lookup for them comes back empty.
     */
    public static void onDowned(FantasyBeast mount, class_3218 level) {
        Optional<UUID> owner = mount.ownerUuid();
        if (owner.isEmpty()) {
            return;
        }
        MinecraftServer server = level.method_8503();
        SpiritRecords records = SpiritRecords.get(server);
        // Every field is assigned below, so whatever the entry held before, it now describes only
        // this downing.
        SpiritRecords.Entry entry = records.open(mount.method_5667());
        entry.owner = owner.get();
        entry.state = SpiritRecords.State.DOWNED;
        // Without a deadline on the body, the spirit leaves on the next check.
        entry.deadline = mount.downedUntil() > 0L ? mount.downedUntil() : now(server);
        entry.downedAt = now(server);
        entry.fell = place(level, mount.method_73189());
        // The spot is cleared so the next placement counts as the first; that is what sends the
        // waits notice in placeSpirit.
        entry.spot = SpiritRecords.Place.NOWHERE;
        entry.placed = false;
        entry.spirit = null;
        entry.bodyLeft = false;
        entry.delivered = false;
        // The life number copied here is later compared against loaded bodies; a body whose life
        // differs is handled as a different copy.
        entry.life = mount.life();
        // The saved copy is what bringBack rebuilds the mount from and what the spirit's looks are
        // read from.
        entry.save = mount.snapshot();
        entry.type = mount.mountType().id().toString();
        // An unnamed mount stores an empty name, so label falls back to the kind's name.
        entry.name = mount.method_5797() != null ? mount.method_5797().getString() : "";
        records.changed();
        sync(server, entry.owner);
    }

    /**
     * Only a mount that already has a record is affected. The record is closed with life 0 and
     * with both the tomb and dies flags false.
     */
    public static void onHelpedUp(FantasyBeast mount, class_3218 level) {
        MinecraftServer server = level.method_8503();
        SpiritRecords records = SpiritRecords.get(server);
        records.find(mount.method_5667()).ifPresent(entry -> {
            records.close(entry.mount, 0, now(server), false, false);
            sync(server, entry.owner);
        });
    }

    /**
     * Once the record is in the spirit state, the saved copy comes from fadeBody, and this filter
     * keeps it from being overwritten.
     */
    public static void onBodySaved(FantasyBeast mount, class_3218 level) {
        SpiritRecords records = SpiritRecords.get(level.method_8503());
        records.find(mount.method_5667())
                .filter(entry -> entry.state == SpiritRecords.State.DOWNED
                        // Only a body of the same life updates the saved copy.
                        && entry.life == mount.life())
                .ifPresent(entry -> {
                    entry.save = mount.snapshot();
                    records.changed();
                });
    }

    /**
     * If the mount is ownerless, onDowned adds nothing and the second lookup stays empty, so no
     * spirit is made.
     */
    public static void downedHealthGone(FantasyBeast mount, class_3218 level) {
        SpiritRecords records = SpiritRecords.get(level.method_8503());
        if (records.find(mount.method_5667()).isEmpty()) {
            // No record yet: open one first.
            onDowned(mount, level);
        }
        records.find(mount.method_5667()).ifPresent(entry -> toSpirit(level.method_8503(), entry, mount));
    }

    /**
     * onDowned first resets or opens the record with fresh fields, and the conversion then runs at
     * once using this body.
     */
    public static void straightToSpirit(FantasyBeast mount, class_3218 level) {
        onDowned(mount, level);
        SpiritRecords.get(level.method_8503()).find(mount.method_5667())
                .ifPresent(entry -> toSpirit(level.method_8503(), entry, mount));
    }

    public static void tick(MinecraftServer server) {
        // For example, on tick 40 the work runs, and on tick 41 it returns at once.
        if (server.method_3780() % TICK_EVERY != 0) {
            return;
        }
        SpiritRecords records = SpiritRecords.get(server);
        long now = now(server);
        // A value of 0 or less turns off both tombstone forgetting and fading for good.
        int forgetDays = FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_FORGET);
        // Less often, heal spirits and drop old tombstones.
        boolean heal = server.method_3780() % HEAL_EVERY == 0;
        if (heal && forgetDays > 0) {
            // The cutoff is in ticks at 24,000 per day. With forgetDays 3, tombstones older than
            // now - 72,000 are dropped.
            records.forgetTombstonesBefore(now - forgetDays * 24_000L);
        }
        if (records.all().isEmpty()) {
            return;
        }
        // The loop walks a copy, so records that are closed or changed by calls inside it do not
        // disturb the iteration.
        for (SpiritRecords.Entry entry : List.copyOf(records.all())) {
            if (entry.state == SpiritRecords.State.DOWNED) {
                // For example, with a deadline of 5,000 the body turns into a spirit on the first
                // 20-tick check at or after 5,000.
                if (now >= entry.deadline) {
                    // The deadline passed; the body is looked up if it is loaded.
                    toSpirit(server, entry, null);
                }
            } else {
                // With forgetDays 2 and since 1,000, a check at now 49,001 gives 48,001 > 48,000,
                // so the record fades for good.
                if (forgetDays > 0 && now - entry.since > forgetDays * 24_000L) {
                    // Waited too long: fade for good.
                    fadeForGood(server, entry);
                } else {
                    // The hold lasts while now - since is under 600 ticks, which gives a body that
                    // has not faded a chance to load and fade.
                    if (entry.bodyLeft && now - entry.since < HOLD_BODY_TICKS) {
                        // Keep the chunk where the body fell loaded for a while.
                        levelOf(server, entry.fell.dimension()).ifPresent(level ->
                                Levels.holdChunk(level, chunkOf(class_2338.method_49637(
                                        entry.fell.x(), entry.fell.y(), entry.fell.z()))));
                    }
                    // Placement is retried on each 20-tick check until a spirit is placed;
                    // tryPlace itself returns early for placed entries.
                    if (!entry.placed) {
                        tryPlace(server, entry);
                    }
                    // tryDeliver does nothing while the owner is offline, dead or spectating.
                    if (!entry.delivered) {
                        tryDeliver(server, entry);
                    }
                    // Only entries that already have a placed spirit are checked here, and only
                    // every 100 ticks.
                    if (heal && entry.placed) {
                        heal(server, entry);
                    }
                }
            }
        }
    }

    /**
     * Runs for a loaded body and brings it in line with its record, or with its tombstone if there
     * is no record.
     */
    public static void checkBody(FantasyBeast mount, class_3218 level) {
        MinecraftServer server = level.method_8503();
        SpiritRecords records = SpiritRecords.get(server);
        Optional<SpiritRecords.Entry> found = records.find(mount.method_5667());
        if (found.isPresent()) {
            SpiritRecords.Entry entry = found.get();
            // Both the record and the body carry a life number, and only an equal number means
            // this body belongs to the record.
            if (mount.life() < entry.life) {
                // A body from an older life is a leftover copy.
                mount.method_31472();
                return;
            }
            // A newer body means the mount has already come back, so the stale record is closed
            // with life 0.
            if (mount.life() > entry.life) {
                // The record belongs to an older life.
                records.close(entry.mount, 0, now(server), false, false);
                sync(server, entry.owner);
            } else if (entry.state == SpiritRecords.State.SPIRIT) {
                // The spirit already left; this body fades.
                fadeBody(mount, level, entry, records);
                sync(server, entry.owner);
            } else if (!mount.downed()) {
                // Restore the downed state the body lost.
                mount.restoreDowned(entry.deadline, entry.downedAt);
            } else if (followBody(entry, mount)) {
                records.changed();
                sync(server, entry.owner);
            }
            return;
        }
        // With no record, a tombstone left by closeAsGone decides the fate of a body from an
        // earlier life.
        Optional<SpiritRecords.Tombstone> tomb = records.tombstone(mount.method_5667());
        if (tomb.isPresent()) {
            // A body of the same or a newer life passes through untouched; an older one uses up
            // the tombstone and is finished off when the tombstone is gone, or else discarded.
            if (mount.life() < tomb.get().life()) {
                records.bury(mount.method_5667());
                if (tomb.get().gone()) {
                    mount.finishOff(level);
                } else {
                    mount.method_31472();
                }
            }
            return;
        }
        // A downed body that has no record or tombstone gets one opened, for example after its
        // record was forgotten.
        if (mount.downed()) {
            onDowned(mount, level);
        }
    }

    /**
     * Returns true only when the fall location was replaced. A body in the recorded dimension
     * whose method_5649 value to the stored point is under 1.0 keeps the old place.
     */
    private static boolean followBody(SpiritRecords.Entry entry, FantasyBeast body) {
        String dimension = Levels.dimensionId(body.method_73183());
        SpiritRecords.Place fell = entry.fell;
        if (dimension.equals(fell.dimension()) && body.method_5649(fell.x(), fell.y(), fell.z()) < 1.0) {
            return false;
        }
        entry.fell = new SpiritRecords.Place(dimension, body.method_23317(),
                body.method_23318(), body.method_23321());
        return true;
    }

    /**
     * A spirit is discarded unless its record is in the spirit state, is placed, and either names
     * no spirit or names this one. A second spirit with another id for the same record is
     * therefore removed.
     */
    public static void checkSpirit(MountSpirit spirit, class_3218 level) {
        Optional<SpiritRecords.Entry> entry = spirit.mountId()
                .flatMap(SpiritRecords.get(level.method_8503())::find);
        if (entry.isEmpty() || entry.get().state != SpiritRecords.State.SPIRIT || !entry.get().placed
                || entry.get().spirit != null && !entry.get().spirit.equals(spirit.method_5667())) {
            spirit.method_31472();
        }
    }

    /**
     * body may be null. In that case a living loaded body is looked up in every level, and a body
     * of another life is ignored.
     */
    static void toSpirit(MinecraftServer server, SpiritRecords.Entry entry, FantasyBeast body) {
        SpiritRecords records = SpiritRecords.get(server);
        FantasyBeast loaded = body != null ? body : findBody(server, entry.mount).orElse(null);
        if (loaded != null && loaded.life() != entry.life) {
            // A body of another life is not this one.
            loaded = null;
        }
        // With spirits off, a tombstone is left only when no body is loaded. A body that loads
        // later then meets checkBody's tombstone branch, because closing set the life number one
        // higher.
        if (!spiritsOn()) {
            // Spirits are off: the mount dies at once.
            Players.connected(server, entry.owner).ifPresent(owner ->
                    Players.actionBar(owner, class_2561.method_43469("fantasy.revival.died", label(entry))));
            closeAsGone(server, entry, loaded == null);
            if (loaded != null && loaded.method_73183() instanceof class_3218 level) {
                loaded.finishOff(level);
            }
            return;
        }
        long now = now(server);
        // The entry moves to the spirit state with no spirit placed and nothing delivered. These
        // flags are what tick, tryPlace and tryDeliver check.
        entry.state = SpiritRecords.State.SPIRIT;
        entry.since = now;
        entry.placed = false;
        entry.spirit = null;
        entry.delivered = false;
        // Raising the memory number makes every memory item handed out before stop matching in
        // bringBack and letGo.
        entry.memory++;
        if (loaded != null && loaded.method_73183() instanceof class_3218 level) {
            fadeBody(loaded, level, entry, records);
        } else {
            // The body isn't loaded: hold the chunk where it fell so it can fade once it loads.
            entry.bodyLeft = true;
            levelOf(server, entry.fell.dimension()).ifPresent(held ->
                    Levels.holdChunk(held, chunkOf(class_2338.method_49637(
                            entry.fell.x(), entry.fell.y(), entry.fell.z()))));
        }
        records.changed();

        Players.connected(server, entry.owner).ifPresent(owner ->
                Players.actionBar(owner, class_2561.method_43469("fantasy.revival.spirit_left", label(entry))));
        // Both placement and delivery are tried right away; if either can't finish now, tick and
        // onLogin try again later.
        tryPlace(server, entry);
        tryDeliver(server, entry);
        sync(server, entry.owner);
    }

    /** Particles and a sound, then remove the body. */
    private static void fadeBody(FantasyBeast body, class_3218 level, SpiritRecords.Entry entry,
            SpiritRecords records) {
        // Unless the rules keep gear, it drops here.
        if (!FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_KEEP_GEAR)) {
            // Gear is dropped before the snapshot, so the saved copy is taken after any drop.
            body.dropGear();
        }
        entry.save = body.snapshot();
        // Clearing bodyLeft stops tick from holding the fall chunk, and stops bringBack from
        // dropping the gear a second time.
        entry.bodyLeft = false;
        records.changed();
        // The effects are centred half the body's height above its position and spread in
        // proportion to its width and height.
        class_243 middle = body.method_73189().method_1031(0, body.method_17682() * 0.5, 0);
        level.method_65096(class_2398.field_23114, middle.field_1352, middle.field_1351, middle.field_1350,
                24, body.method_17681() * 0.4, body.method_17682() * 0.3, body.method_17681() * 0.4, 0.03);
        level.method_65096(class_2398.field_11207, middle.field_1352, middle.field_1351, middle.field_1350,
                12, body.method_17681() * 0.3, body.method_17682() * 0.3, body.method_17681() * 0.3, 0.05);
        level.method_43128(null, middle.field_1352, middle.field_1351, middle.field_1350,
                ModSounds.REVIVAL_FADE.get(), class_3419.field_15254, 1.0F, 1.0F);
        body.method_5772();
        body.method_31472();
    }

    /** Place one waiting spirit near the target; true means a new spirit appeared. */
    static boolean tryPlace(MinecraftServer server, SpiritRecords.Entry entry) {
        // Returns false for downed records and for records whose spirit is already placed.
        if (entry.state != SpiritRecords.State.SPIRIT || entry.placed) {
            return false;
        }
        // There is no target when the owner is offline under the owner or spawn settings, or when
        // the respawn chunk is not loaded yet.
        Optional<Target> target = target(server, entry);
        if (target.isEmpty()) {
            return false;
        }
        class_3218 level = target.get().level();
        class_2338 base = target.get().pos();
        // The 3x3 chunks around the base are held first. If the base is still unloaded, this
        // returns false, and a later tick finds it loaded.
        holdAround(level, base);
        if (!level.method_22340(base)) {
            return false;
        }
        float[] size = size(entry.type);
        // The seed mixes the low bits of the mount's UUID with the clock, so each attempt tries
        // the candidate spots in a different order.
        Random random = new Random(entry.mount.getLeastSignificantBits() ^ now(server));
        class_243 at = findSpot(level, base, size[0], size[1], random,
                target.get().min(), target.get().max());
        return placeSpirit(server, entry, level, at);
    }

    private static boolean placeSpirit(MinecraftServer server, SpiritRecords.Entry entry,
            class_3218 level, class_243 at) {
        float[] size = size(entry.type);
        // The spirit takes its variant, marking, shine and season from the saved copy of the body.
        FantasyBeast.SavedLooks looks = FantasyBeast.savedLooks(entry.save);
        Optional<MountSpirit> made = MountSpirit.of(level, entry.mount, entry.owner, entry.type,
                entry.name, looks.variant(), looks.marking(), looks.shiny(), looks.season(),
                size[0], size[1]);
        // On any failure before the spawn succeeds, the entry stays unplaced so a later call can
        // try again.
        if (made.isEmpty()) {
            return false;
        }
        MountSpirit spirit = made.get();
        spirit.method_5814(at.field_1352, at.field_1351, at.field_1350);
        // The facing is a random value scaled by 360.
        spirit.method_36456(level.method_8409().method_43057() * 360.0F);
        spirit.setHome(class_2338.method_49638(at));
        if (!level.method_8649(spirit)) {
            return false;
        }
        // This is read before spot is overwritten, because the new spot always makes the next
        // placement count as not the first.
        boolean first = !entry.spot.known();
        entry.spot = place(level, at);
        entry.placed = true;
        entry.spirit = spirit.method_5667();
        SpiritRecords.get(server).changed();
        if (first) {
            Players.connected(server, entry.owner).ifPresent(owner -> Players.actionBar(owner,
                    class_2561.method_43469("fantasy.revival.spirit_waits."
                            + placeSetting().name().toLowerCase(Locale.ROOT), label(entry))));
        }
        sync(server, entry.owner);
        return true;
    }

    /**
     * Puts back a missing spirit when its owner is in the same level, within range,
     * and the spot is ticking.
     */
    private static void heal(MinecraftServer server, SpiritRecords.Entry entry) {
        Optional<class_3222> owner = Players.connected(server, entry.owner);
        Optional<class_3218> level = levelOf(server, entry.spot.dimension());
        // Healing needs the owner online and in the same level as the recorded spot.
        if (owner.isEmpty() || level.isEmpty() || owner.get().method_51469() != level.get()) {
            return;
        }
        class_243 spot = new class_243(entry.spot.x(), entry.spot.y(), entry.spot.z());
        class_2338 pos = class_2338.method_49638(spot);
        // For example, an owner 70 blocks away gives 4,900 > 4,096, so nothing is healed.
        if (owner.get().method_5707(spot) > HEAL_RANGE * HEAL_RANGE || !level.get().method_37118(pos)) {
            return;
        }
        if (entry.spirit != null && level.get().method_66347(entry.spirit) instanceof MountSpirit spirit
                && spirit.method_5805()) {
            return; // The spirit is still there.
        }
        // Look for any spirit of this mount nearby.
        boolean any = !level.get().method_8390(MountSpirit.class, new class_238(pos).method_1014(HEAL_RANGE),
                s -> s.mountId().filter(entry.mount::equals).isPresent()).isEmpty();
        if (!any) {
            // A spirit is put back at the recorded spot itself, without findSpot, and placeSpirit
            // records the new spirit's UUID.
            placeSpirit(server, entry, level.get(), spot);
        }
    }

    /**
     * Gives the online owner a memory item, or drops it at their feet if it doesn't fit.
     */
    static boolean tryDeliver(MinecraftServer server, SpiritRecords.Entry entry) {
        // Returns true only when an item was handed out now; remember relies on this to decide
        // whether to show its notice.
        if (entry.state != SpiritRecords.State.SPIRIT || entry.delivered) {
            return false;
        }
        Optional<class_3222> owner = Players.connected(server, entry.owner);
        if (owner.isEmpty() || !owner.get().method_5805() || owner.get().method_7325()) {
            return false;
        }
        class_3222 player = owner.get();
        // The item carries the current memory number, so it only matches until that number is
        // raised again.
        class_1799 memory = CompanionMemoryItem.write(
                new class_1799(ModItems.COMPANION_MEMORY.get()),
                new CompanionMemoryItem.Remembered(entry.mount, entry.owner, entry.type,
                        entry.name, entry.memory));
        // The item goes to the inventory if it fits; otherwise it is laid 0.25 blocks above the
        // player's position, and a different message tells the player where it is.
        if (KeptItems.give(player, memory)) {
            Players.actionBar(player, class_2561.method_43469("fantasy.revival.memory_came", label(entry)));
        } else {
            KeptItems.lay(player.method_51469(), player.method_73189().method_1031(0, 0.25, 0),
                    memory);
            Players.actionBar(player, class_2561.method_43469("fantasy.revival.memory_at_feet", label(entry)));
        }
        player.method_51469().method_43128(null, player.method_23317(), player.method_23318(),
                player.method_23321(), ModSounds.REVIVAL_MEMORY.get(), class_3419.field_15248, 0.8F, 1.0F);
        // It is marked delivered on either path, so the item is not handed out again until the
        // memory number is raised.
        entry.delivered = true;
        SpiritRecords.get(server).changed();
        return true;
    }

    /** A target's world, centre, and the horizontal distance band where its spirit appears. */
    private record Target(class_3218 level, class_2338 pos, int min, int max) {
    }

    private static SpiritPlace placeSetting() {
        return FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_PLACE);
    }

    /**
     * The fallen setting works even while the owner is offline; the other settings need the owner
     * connected.
     */
    private static Optional<Target> target(MinecraftServer server, SpiritRecords.Entry entry) {
        var where = placeSetting();
        if (where == SpiritPlace.FALLEN) {
            Optional<class_3218> level = levelOf(server, entry.fell.dimension());
            if (level.isPresent()) {
                return Optional.of(new Target(level.get(), class_2338.method_49637(
                        entry.fell.x(), entry.fell.y(), entry.fell.z()), 0, FALLEN_MAX));
            }
            // The level is gone: fall back to the world spawn.
            return Optional.of(worldSpawn(server));
        }
        Optional<class_3222> owner = Players.connected(server, entry.owner);
        if (owner.isEmpty()) {
            return Optional.empty();
        }
        if (where == SpiritPlace.OWNER) {
            return Optional.of(new Target(owner.get().method_51469(),
                    owner.get().method_24515(), OWNER_MIN, OWNER_MAX));
        }
        // Any setting other than fallen or owner uses the respawn point or the world spawn.
        return spawnTarget(server, owner.get());
    }

    /** The point a spirit stands by: claimed bed, claimed anchor, or the world spawn. */
    private static Optional<Target> spawnTarget(MinecraftServer server, class_3222 owner) {
        // The respawn and world spawn targets both use the configured distance band, not the owner
        // band.
        int min = FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_MIN_DISTANCE);
        int max = FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_MAX_DISTANCE);
        // The respawn point counts only while its bed or charged anchor still stands,
        // or when the respawn is forced.
        Optional<class_4208> point = Players.respawnPoint(owner);
        if (point.isPresent()) {
            class_3218 level = server.method_3847(point.get().comp_2207());
            if (level != null) {
                class_2338 pos = point.get().comp_2208();
                // Not loaded yet: hold the chunk and try again later.
                if (!level.method_22340(pos)) {
                    Levels.holdChunk(level, chunkOf(pos));
                    return Optional.empty();
                }
                // A broken bed or an anchor with no charges falls through to the world spawn,
                // unless the respawn is forced.
                if (holdsRespawn(level.method_8320(pos)) || Players.respawnForced(owner)) {
                    return Optional.of(new Target(level, pos, min, max));
                }
            }
        }
        // A new Target is built with the band read above, which matches the values worldSpawn
        // reads.
        Target spawn = worldSpawn(server);
        return Optional.of(new Target(spawn.level(), spawn.pos(), min, max));
    }

    /** A bed, or an anchor with charges left. */
    private static boolean holdsRespawn(class_2680 state) {
        // For example, an anchor with charge 0 returns false, while any bed block returns true.
        return state.method_26204() instanceof class_2244
                || (state.method_26204() instanceof class_4969
                && state.method_11654(class_4969.field_23153) > 0);
    }

    private static Target worldSpawn(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        return new Target(overworld, Levels.spawnPos(overworld),
                FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_MIN_DISTANCE),
                FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_MAX_DISTANCE));
    }

    /** Hold the target chunk and its neighbours. */
    private static void holdAround(class_3218 level, class_2338 pos) {
        // An arithmetic shift by 4 gives chunk coordinates that round down; for example x = 17
        // gives 1 and x = -1 gives -1.
        int cx = pos.method_10263() >> 4;
        int cz = pos.method_10260() >> 4;
        // Nine chunks in all: the base chunk and its eight neighbours.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Levels.holdChunk(level, new class_1923(cx + dx, cz + dz));
            }
        }
    }

    /**
     * A spot the spirit fits in within the distance band around base, or else the ground at base.
     */
    private static class_243 findSpot(class_3218 level, class_2338 base, float width, float height,
            Random random, int min, int max) {
        // Candidates come from SpiritSpots in the order the seeded random gives, and the first
        // column with a landing spot wins.
        for (SpiritSpots.Offset offset : SpiritSpots.candidates(random, min, max)) {
            class_2338 column = base.method_10069(offset.dx(), 0, offset.dz());
            // Unloaded columns are skipped rather than loaded.
            if (!level.method_22340(column)) {
                continue;
            }
            var spot = WhistleRecall.landingSpot(level, class_243.method_24955(column), 0, width, height);
            if (spot.isPresent()) {
                return spot.get();
            }
        }
        // If no candidate fits, the ground at base is tried. If even that has no landing spot, its
        // column centre is used as it is.
        class_2338 top = Levels.groundOrSpawn(level, base);
        class_243 topCentre = class_243.method_24955(top);
        return WhistleRecall.landingSpot(level, topCentre, 0, width, height).orElse(topCentre);
    }

    /**
     * An unknown but valid id and an unparsable string both end with 0.9 by 1.4.
     */
    private static float[] size(String type) {
        try {
            Optional<MountType> kind = MountCatalog.byId(Id.parse(type));
            if (kind.isPresent()) {
                return new float[]{kind.get().width(), kind.get().height()};
            }
        } catch (IllegalArgumentException ignored) {
            // The stored text is not a valid id; fall back to a generic size below.
        }
        return new float[]{DEFAULT_WIDTH, DEFAULT_HEIGHT};
    }

    // —— the return —— //

    /**
     * Brings the mount back from its spirit, with the whistle registered to it or the
     * current memory item.
     */
    public static void bringBack(MountSpirit spirit, class_3222 player, class_1799 used,
            boolean whistle) {
        // Spectators, dead players and spirits outside a server level do nothing.
        if (!(spirit.method_73183() instanceof class_3218 level)
                || player.method_7325() || !player.method_5805()) {
            return;
        }
        MinecraftServer server = level.method_8503();
        SpiritRecords records = SpiritRecords.get(server);
        Optional<SpiritRecords.Entry> found = spirit.mountId().flatMap(records::find);
        if (found.isEmpty()) {
            Players.actionBar(player, class_2561.method_43471("fantasy.revival.faded"));
            spirit.method_31472(); // This spirit has no record at all: stale.
            return;
        }
        SpiritRecords.Entry entry = found.get();
        // Both the spirit's own owner and the record's owner must be this player; a mismatch
        // leaves the spirit in place.
        if (!spirit.isOwner(player) || !entry.owner.equals(player.method_5667())) {
            Players.actionBar(player, class_2561.method_43469("fantasy.revival.spirit_not_yours",
                    spirit.mountLabel()));
            return;
        }
        // Only the placed spirit of a waiting record can be used.
        if (entry.state != SpiritRecords.State.SPIRIT || !entry.placed
                || !spirit.method_5667().equals(entry.spirit)) {
            Players.actionBar(player, class_2561.method_43471("fantasy.revival.faded"));
            spirit.method_31472();
            return;
        }
        if (whistle) {
            if (!FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_WHISTLE)) {
                Players.actionBar(player, class_2561.method_43471("fantasy.revival.whistle_off"));
                return;
            }
            // The whistle must be registered to this mount and this player.
            boolean registered = MountWhistleItem.registeredMount(used)
                            .filter(entry.mount::equals).isPresent()
                    && MountWhistleItem.registeredOwner(used)
                            .filter(player.method_5667()::equals).isPresent();
            if (!registered) {
                Players.actionBar(player, class_2561.method_43469("fantasy.revival.wrong_whistle",
                        spirit.mountLabel()));
                return;
            }
        } else {
            Optional<CompanionMemoryItem.Remembered> remembered = CompanionMemoryItem.read(used);
            // The memory must be of this mount.
            if (remembered.isEmpty() || !remembered.get().mount().equals(entry.mount)) {
                Players.actionBar(player, class_2561.method_43469("fantasy.revival.wrong_memory",
                        spirit.mountLabel()));
                return;
            }
            // An older memory, or someone else's, is used up without effect.
            if (remembered.get().number() != entry.memory
                    || !remembered.get().owner().equals(player.method_5667())) {
                Players.actionBar(player, class_2561.method_43471("fantasy.revival.faded"));
                used.method_7934(1);
                return;
            }
        }
        // The mount is rebuilt from the saved copy. A result that is not a FantasyBeast counts as
        // a failure, and nothing is used up.
        Optional<FantasyBeast> made = EntityIO.load(entry.save, level)
                .filter(FantasyBeast.class::isInstance)
                .map(FantasyBeast.class::cast);
        if (made.isEmpty()) {
            // Keep the spirit and its record so it can be tried again.
            Fantasy.LOGGER.error("Couldn't bring back the {} {} from its spirit: this build can't make it; its record is kept", entry.type, entry.mount);
            Players.actionBar(player, class_2561.method_43469("fantasy.revival.cant", label(entry)));
            return;
        }
        // Discard any old copy with this id that is still loaded.
        for (class_3218 world : server.method_3738()) {
            class_1297 old = world.method_66347(entry.mount);
            if (old != null) {
                old.method_31472();
            }
        }
        FantasyBeast mount = made.get();
        long now = now(server);
        // The mount takes the spirit's position and facing.
        mount.moveToPosition(spirit.method_23317(), spirit.method_23318(), spirit.method_23321(),
                spirit.method_36454());
        mount.method_18799(class_243.field_1353);
        mount.method_38785();
        // The mount starts life number entry.life + 1, so any older body that loads later is
        // discarded by checkBody.
        mount.returnFromSpirit(entry.life + 1,
                FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_XP_LOSS), now);
        // The setting is multiplied by 20; a value of 30 gives an effect lasting 600 ticks.
        int sickness = FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_SICKNESS);
        if (sickness > 0) {
            mount.method_6092(ModEffects.resurrectionSickness(sickness * 20,
                    FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_SLOWNESS)));
        }
        // Nothing has been used up or closed before this check, so the player can simply try
        // again.
        if (!level.method_8649(mount)) {
            // The world refused it: keep the spirit, the record and the memory.
            Fantasy.LOGGER.error(
                    "Couldn't bring back {} {}: the world refused it; its record is kept",
                    entry.type, entry.mount);
            Players.actionBar(player, class_2561.method_43469("fantasy.revival.cant", label(entry)));
            return;
        }
        // The spirit and the memory item are removed only once the mount is in the world.
        spirit.method_31472();
        if (!whistle) {
            used.method_7934(1);
        }
        // The body never faded, so its gear wasn't dropped yet.
        if (entry.bodyLeft && !FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_KEEP_GEAR)) {
            mount.dropGear();
        }
        // The record is closed with the new life, a tombstone and dies false. An old body that
        // loads later then goes through checkBody's tombstone branch.
        records.close(entry.mount, entry.life + 1, now, true, false);
        // The returned mount's location is stored for the whistle features.
        MountLocations.record(mount);
        level.method_43128(null, mount.method_23317(), mount.method_23318(), mount.method_23321(),
                ModSounds.REVIVAL_STARFALL.get(), class_3419.field_15254, 1.0F, 1.0F);
        Players.actionBar(player, class_2561.method_43469("fantasy.revival.back", mount.method_5477()));
        sync(server, entry.owner);
    }

    /**
     * Asks the spirit for a new memory item; older memory items stop matching.
     */
    public static void remember(MountSpirit spirit, class_3222 player) {
        // A spirit that is not in a server level does nothing.
        if (!(spirit.method_73183() instanceof class_3218 level)) {
            return;
        }
        MinecraftServer server = level.method_8503();
        SpiritRecords records = SpiritRecords.get(server);
        // Only the record's owner can ask, and any record state passes this filter.
        spirit.mountId().flatMap(records::find)
                .filter(entry -> entry.owner.equals(player.method_5667()))
                .ifPresent(entry -> {
                    // Raising the number voids every earlier memory item, and clearing delivered
                    // lets a new one be handed out.
                    entry.memory++;
                    entry.delivered = false;
                    records.changed();
                    // The remembered message appears only if the item was handed out now;
                    // otherwise tick or login delivers it later.
                    if (tryDeliver(server, entry)) {
                        Players.actionBar(player,
                                class_2561.method_43469("fantasy.revival.remembered", label(entry)));
                    }
                    sync(server, entry.owner);
                });
    }

    // —— login and sync —— //

    /** Places and delivers what is pending for the player, then syncs. */
    public static void onLogin(class_3222 player) {
        MinecraftServer server = player.method_51469().method_8503();
        // Downed records pass through both calls unchanged, because each call checks the state
        // itself.
        for (SpiritRecords.Entry entry : SpiritRecords.get(server).of(player.method_5667())) {
            tryPlace(server, entry);
            tryDeliver(server, entry);
        }
        sync(server, player.method_5667());
    }

    /**
     * The notices for one player's records, at most MAX_NOTICES of them.
     */
    public static List<RevivalNotice> notices(MinecraftServer server, UUID owner) {
        List<SpiritRecords.Entry> mine = SpiritRecords.get(server).of(owner);
        // Keep the last MAX_NOTICES records.
        int from = Math.max(0, mine.size() - MAX_NOTICES);
        int place = placeSetting().ordinal();
        List<RevivalNotice> out = new ArrayList<>();
        for (SpiritRecords.Entry e : mine.subList(from, mine.size())) {
            // A spirit record that is not placed yet is shown as pending.
            RevivalNotice.State state = e.state == SpiritRecords.State.DOWNED
                    ? RevivalNotice.State.DOWNED
                    : e.placed ? RevivalNotice.State.SPIRIT : RevivalNotice.State.PENDING;
            SpiritRecords.Place where = e.where();
            out.add(new RevivalNotice(e.mount, e.name, e.type, state,
                    // a pending spirit has no place yet
                    state == RevivalNotice.State.PENDING ? "" : where.dimension(),
                    where.x(), where.y(), where.z(),
                    e.state == SpiritRecords.State.DOWNED ? e.deadline : 0L, place, e.memory));
        }
        return out;
    }

    /** Sends the owner their current revival notices and settings. */
    public static void sync(MinecraftServer server, UUID owner) {
        // Nothing is sent when the owner is offline; login calls sync again.
        Players.connected(server, owner).ifPresent(player -> Services.PLATFORM.sendToPlayer(player,
                MountNetwork.REVIVAL, new MountNetwork.RevivalPayload(
                        FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_MARKER),
                        FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_DOWNED_REVIVE_HEALTH),
                        notices(server, owner))));
    }

    // —— parting and forgetting —— //

    /**
     * Lets the spirit go for good, using up the matching memory item.
     */
    public static boolean letGo(class_3222 player, UUID mount, int number) {
        // Returns false, with no message, on every path that fails before the memory number check.
        if (!(player.method_51469() instanceof class_3218 level)
                || player.method_7325() || !player.method_5805()) {
            return false;
        }
        MinecraftServer server = level.method_8503();
        Optional<SpiritRecords.Entry> found = SpiritRecords.get(server).find(mount);
        // Only the owner can let go, and only of a record in the spirit state.
        if (found.isEmpty() || !found.get().owner.equals(player.method_5667())
                || found.get().state != SpiritRecords.State.SPIRIT) {
            return false;
        }
        SpiritRecords.Entry entry = found.get();
        // The number comes from the caller and must equal the current memory number.
        if (number != entry.memory) {
            // Not the current memory.
            Players.actionBar(player, class_2561.method_43471("fantasy.revival.faded"));
            return false;
        }
        // Find the matching memory item in the inventory.
        class_1799 memory = class_1799.field_8037;
        // Slots are scanned in order, and the loop condition stops the scan once memory no longer
        // passes the method_7960 check.
        for (int slot = 0; slot < player.method_31548().method_5439() && memory.method_7960(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (CompanionMemoryItem.read(stack)
                    .filter(r -> r.mount().equals(mount) && r.number() == number
                            && r.owner().equals(player.method_5667()))
                    .isPresent()) {
                memory = stack;
            }
        }
        // Without a matching item in the inventory, nothing changes.
        if (memory.method_7960()) {
            return false;
        }
        memory.method_7934(1);
        removeSpirit(server, entry);
        // The label is taken before the record is closed.
        class_2561 label = label(entry);
        // A tombstone is left only if the body never faded, and dies is false here.
        closeAsGone(server, entry, entry.bodyLeft, false);
        level.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                ModSounds.REVIVAL_FADE.get(), class_3419.field_15248, 0.8F, 0.8F);
        Players.actionBar(player, class_2561.method_43469("fantasy.revival.let_go", label));
        sync(server, entry.owner);
        return true;
    }

    /** Waited too long: remove the spirit and close the record as gone. */
    private static void fadeForGood(MinecraftServer server, SpiritRecords.Entry entry) {
        // A tombstone is left only if the body never faded; the other closeAsGone overload passes
        // dies as true.
        removeSpirit(server, entry);
        Players.connected(server, entry.owner).ifPresent(owner ->
                Players.actionBar(owner, class_2561.method_43469("fantasy.revival.forgotten",
                        label(entry))));
        closeAsGone(server, entry, entry.bodyLeft);
        sync(server, entry.owner);
    }

    /**
     * Removes the mount for good: its spirit, its record and any loaded body.
     */
    public static boolean remove(MinecraftServer server, UUID mount) {
        // The mount is handled whether it has a record, a living loaded body, or both.
        SpiritRecords records = SpiritRecords.get(server);
        Optional<SpiritRecords.Entry> entry = records.find(mount);
        Optional<FantasyBeast> body = findBody(server, mount);
        if (entry.isEmpty() && body.isEmpty()) {
            return false;
        }
        entry.ifPresent(e -> {
            removeSpirit(server, e);
            // A tombstone is needed only when no body is loaded, because a loaded body is finished
            // off just below.
            closeAsGone(server, e, body.isEmpty());
            sync(server, e.owner);
        });
        body.ifPresent(b -> {
            // With no record, the body's own life number + 1 is used. It is closed with dies true
            // and no tombstone.
            if (entry.isEmpty()) {
                records.close(mount, b.life() + 1, now(server), false, true);
            }
            class_1937 bodyWorld = b.method_73183();
            if (bodyWorld instanceof class_3218 level) {
                b.finishOff(level);
            }
        });
        return true;
    }

    /**
     * The spirit is removed only if its level is loaded and holds an entity with the recorded
     * UUID.
     */
    private static void removeSpirit(MinecraftServer server, SpiritRecords.Entry entry) {
        if (entry.spirit == null) {
            return;
        }
        levelOf(server, entry.spot.dimension())
                .map(level -> level.method_66347(entry.spirit))
                .ifPresent(class_1297::method_31472);
    }

    /**
     * Passes dies as true.
     */
    private static void closeAsGone(MinecraftServer server, SpiritRecords.Entry entry, boolean tomb) {
        closeAsGone(server, entry, tomb, true);
    }

    private static void closeAsGone(MinecraftServer server, SpiritRecords.Entry entry,
            boolean tomb, boolean dies) {
        // Where the mount was last known is stored for the whistle features before the record is
        // closed.
        SpiritRecords.Place where = entry.where();
        MountLocations.recordGone(server, entry.mount,
                entry.owner, where.dimension(), where.x(), where.y(), where.z(),
                entry.type, entry.name);
        // Closing with life + 1 makes any body of the recorded life count as older from then on.
        SpiritRecords.get(server).close(entry.mount, entry.life + 1, now(server), tomb, dies);
    }

    // —— test hooks (determinism without real waiting) —— //

    /** Fire a downed mount's deadline now, without waiting for game time to pass. */
    public static void expireForTests(MinecraftServer server, UUID mount) {
        // The deadline is moved to now before converting, so the record reads as though the
        // deadline passed naturally.
        SpiritRecords.get(server).find(mount)
                .filter(entry -> entry.state == SpiritRecords.State.DOWNED)
                .ifPresent(entry -> {
                    entry.deadline = now(server);
                    toSpirit(server, entry, null);
                });
    }

    /** Place the spirit anew at the given spot. */
    public static boolean placeForTests(MinecraftServer server, UUID mount,
            class_3218 level, class_243 at) {
        Optional<SpiritRecords.Entry> found = SpiritRecords.get(server).find(mount)
                .filter(entry -> entry.state == SpiritRecords.State.SPIRIT);
        if (found.isEmpty()) {
            return false;
        }
        // Any existing spirit is removed and the entry reset, so placeSpirit does not pass over it
        // as already placed.
        removeSpirit(server, found.get());
        found.get().placed = false;
        found.get().spirit = null;
        return placeSpirit(server, found.get(), level, at);
    }

    /** Ages a record and its tombstone by the given ticks. */
    public static void ageForTests(MinecraftServer server, UUID mount, long ticks) {
        SpiritRecords records = SpiritRecords.get(server);
        // Moving since back affects both the forget check and the 600-tick chunk hold in tick.
        records.find(mount).ifPresent(entry -> entry.since -= ticks);
        records.ageTombstoneForTests(mount, ticks);
        records.changed();
    }

    /** Where a player's spirit would wait, without placing one. */
    public static Optional<class_4208> spawnPointForTests(MinecraftServer server, class_3222 owner) {
        // Gives empty in the same cases spawnTarget does, for example while the respawn chunk is
        // not loaded.
        return spawnTarget(server, owner).map(target -> class_4208.method_19443(
                target.level().method_27983(), target.pos()));
    }

    // —— shared helpers —— //

    /** A spirit's name, or its species when the player never named it. */
    static class_2561 label(SpiritRecords.Entry entry) {
        // Null and empty names both fall back to the kind's name.
        return entry.name != null && !entry.name.isEmpty()
                ? class_2561.method_43470(entry.name)
                : CompanionMemoryItem.kindName(entry.type);
    }

    private static class_1923 chunkOf(class_2338 pos) {
        // For example, x = 33 and z = -20 give chunk (2, -2).
        return new class_1923(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    private static SpiritRecords.Place place(class_3218 level, class_243 at) {
        // Only the dimension id and exact coordinates are stored.
        return new SpiritRecords.Place(Levels.dimensionId(level), at.field_1352, at.field_1351, at.field_1350);
    }

    /** The loaded level with this dimension id. */
    static Optional<class_3218> levelOf(MinecraftServer server, String dimension) {
        // A null or empty dimension always gives empty.
        if (dimension == null || dimension.isEmpty()) {
            return Optional.empty();
        }
        // Levels are compared by their dimension id string in turn; a level that is not loaded
        // gives empty.
        for (class_3218 level : server.method_3738()) {
            if (Levels.dimensionId(level).equals(dimension)) {
                return Optional.of(level);
            }
        }
        return Optional.empty();
    }

    /** A living loaded body with this id, in any level. */
    public static Optional<FantasyBeast> findBody(MinecraftServer server, UUID mount) {
        // Levels are searched in order and the first living match is returned.
        for (class_3218 level : server.method_3738()) {
            if (level.method_66347(mount) instanceof FantasyBeast body && body.method_5805()) {
                return Optional.of(body);
            }
        }
        return Optional.empty();
    }
}
