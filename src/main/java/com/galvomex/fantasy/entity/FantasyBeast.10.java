package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Attr;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.SaveIO;
import com.galvomex.fantasy.compat.SaveWriter;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.ability.AbilityController;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.core.move.MovementState;
import com.galvomex.fantasy.core.move.Surface;
import com.galvomex.fantasy.core.seat.SeatController;
import com.galvomex.fantasy.core.spawn.SpawnSpec;
import com.galvomex.fantasy.core.stats.Breeding;
import com.galvomex.fantasy.core.stats.RolledStats;
import com.galvomex.fantasy.core.stats.StatKey;
import com.galvomex.fantasy.core.stats.StatRoller;
import com.galvomex.fantasy.core.taming.FoalKeepers;
import com.galvomex.fantasy.core.taming.FoodEffect;
import com.galvomex.fantasy.core.taming.TrustList;
import com.galvomex.fantasy.core.variant.Color;
import com.galvomex.fantasy.core.variant.Look;
import com.galvomex.fantasy.core.variant.Season;
import com.galvomex.fantasy.core.variant.Variant;
import com.galvomex.fantasy.core.variant.VariantSet;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.platform.entity.LoaderMount;
import com.galvomex.fantasy.quest.LevelPlace;
import com.galvomex.fantasy.registry.ModEntities;
import com.galvomex.fantasy.save.Preserved;
import com.galvomex.fantasy.whistle.MountLocations;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1266;
import net.minecraft.class_1296;
import net.minecraft.class_1315;
import net.minecraft.class_1316;
import net.minecraft.class_1429;
import net.minecraft.class_1799;
import net.minecraft.class_1936;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_4538;
import net.minecraft.class_5425;
import net.minecraft.class_6880;
import net.minecraft.class_7248;

public class FantasyBeast extends LoaderMount implements class_1316, class_7248 {

    private static final class_2940<String> DATA_VARIANT = class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_MARKING = class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_SEASON = class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);

    private final MountType type;
    private final MountInventory inventory = new MountInventory(this);
    private final FollowState follow = new FollowState();
    private final MountTraining training = new MountTraining(this);
    private MountDefinition definition;
    private SeatController seats;
    private final MovementState movementState = new MovementState(0);
    private AbilityController abilities = new AbilityController(List.of());

    // Taming helpers

    private int temper;
    private final TrustList trusted = new TrustList();

    // Challenge-tame progress per player; entries under ANYONE are not saved per player.
    private final Map<UUID, Integer> challengeProgress = new LinkedHashMap<>();
    private static final UUID ANYONE = new UUID(0, 0);
    private final FoalKeepers foalKeepers = new FoalKeepers();

    private class_1799 carried = class_1799.field_8037;

    // Wild helpers

    private class_243 wildHome;
    /**
     * Web positions, each with a stored time.
     */
    private final Map<class_2338, Long> webs = new LinkedHashMap<>();
    // Derived tint cache
    private MountDefinition tintDefinition;
    private String tintVariant;
    private Look tintLook;
    private OptionalInt tint = OptionalInt.empty();

    // Set when this beast was brought along by another spawn; it then brings no companions.
    private boolean wildBorn;
    private boolean brought;

    /**
     * Lure bowl this beast is heading for, until {@code lureUntil}.
     */
    private class_2338 lureBowl;
    private long lureUntil;
    /**
     * Whether this beast has come as near to its lure bowl as it can.
     */
    private boolean atLure;

    //  stats

    private RolledStats rolledStats = RolledStats.EMPTY;
    /**
     * Stats written to the save.
     */
    private RolledStats keptStats = RolledStats.EMPTY;
    private class_2487 preservedStats = new class_2487();
    private boolean statsRolled;

    //  Seat bookkeeping

    /**
     * Riders who left this tick, by seat index, so a save still records them.
     */
    private final Map<Integer, UUID> leftThisTick = new HashMap<>();
    private final Map<UUID, SeatReservation> seatReservations = new LinkedHashMap<>();
    private class_2338 lightPos;
    private class_2338 staleLightPos;
    private String staleLightDim;
    private class_2487 preservedKeys = new class_2487();
    private class_2487 pendingLegacyTag;

    /**
     * A seat held for a player; it expires 12000 ticks after {@code since}.
     */
    private record SeatReservation(String seat, long since) {
        /**
         * No start time; such a reservation never expires.
         */
        static final long UNHELD = Long.MIN_VALUE;

        boolean expired(long now) {
            // The UNHELD test runs first, so now - since is never computed against Long.MIN_VALUE,
            // which would overflow. A reservation with since 1000 is still live at 13000 and
            // expires at 13001.
            return since != UNHELD && now - since > 12_000L;
        }
    }

    private int life;
    private int pendingXpLoss;
    private boolean snapshotting;

    /**
     * Whether the stack is a food that puts this beast in love.
     */
    public boolean method_6481(class_1799 stack) {
        if (definition == null || !FantasyConfigs.breedingAllowed(type)) return false;
        return definition.taming().foods().find(Lookup.itemId(stack), name -> Lookup.itemIn(stack, name))
            .map(FoodEffect::love)
            .orElse(false);
    }

    /** Both tame, of the same type, not ridden and in love. */
    public boolean method_6474(class_1429 other) {
        if (other == this) return false;
        return other instanceof FantasyBeast mate
            && mate.type == type
            && isTame() && mate.isTame()
            && !method_5782() && !mate.method_5782()
            && method_6479() && mate.method_6479();
    }

    public class_1296 method_5613(class_3218 level, class_1296 partner) {
        if (!(partner instanceof FantasyBeast mate) || definition == null) return null;

        FantasyBeast child = ModEntities.create(type, level);
        if (child == null) return null;

        // The self-bred foal skips inheritance. onFirstSpawn rolls its stats and picks its look,
        // as for a new spawn.
        if (mate == this) {
            // Breeding with itself gives a freshly rolled foal.
            child.onFirstSpawn();
            child.keepIfNotWild(false);
            return child;
        }

        // One Rng feeds both the stat inheritance and the look inheritance below, so their call
        // order decides which draws each gets.
        Rng rng = Rng.of(new Random(field_5974.method_43055()));

        child.rolledStats = Breeding.inherit(definition.stats(), rolledStats, mate.rolledStats, rng);
        // keptStats must match, since the save writes keptStats rather than rolledStats.
        child.keptStats = child.rolledStats;
        child.statsRolled = true;
        Attr.apply(child, child.rolledStats);
        child.method_6033(child.method_6063());

        // Variant, marking and shininess are inherited from the parents.
        MountData.get(false).variantSet(definition.variants()).ifPresent(set -> {
            child.field_6011.method_12778(DATA_VARIANT, set.inheritVariant(variantId(), mate.variantId(), rng).id());
            child.field_6011.method_12778(DATA_MARKING, set.inheritMarking(markingId(), mate.markingId(), rng).id());
            // Shininess can be inherited only when the set defines a shiny look.
            child.setFlag(64, set.shiny().isPresent() && Look.inherit(isShiny(), mate.isShiny(), rng,
                    FantasyConfigs.server().get(FantasySettings.Server.SHINY_ODDS),
                    FantasyConfigs.server().get(FantasySettings.Server.SHINY_BREEDING_ODDS),
                    FantasyConfigs.server().get(FantasySettings.Server.SHINY_PARENT_ODDS)));
        });

        // Mark as bred.
        child.setFlag(8, true);
        return child;
    }

    /**
     * Puts both parents on cooldown and sets the foal up.
     */
    @Override
    public void method_49794(class_3218 level, class_1429 partner, class_1296 offspring) {
        super.method_49794(level, partner, offspring);

        int rest = FantasyConfigs.breedingCooldownTicks();
        method_5614(rest);
        if (partner instanceof FantasyBeast) partner.method_5614(rest);

        if (offspring instanceof FantasyBeast foal) {
            // The foal gets the negated grow-up ticks, while the parents get the positive breeding
            // cooldown.
            foal.method_5614(-FantasyConfigs.growUpTicks());
            foal.method_5971();
            foal.keepFor(this, partner);
        }

        // Breeding counts toward both parents' training.
        if (offspring != null) {
            training.onBred();
            // The mate != this guard stops a self-pairing from counting twice toward the same
            // training.
            if (partner instanceof FantasyBeast mate && mate != this) mate.training.onBred();
        }
    }

    /**
     * Records who may keep the foal: the breeder, both owners and everyone they trust.
     */
    private void keepFor(FantasyBeast mother, class_1429 partner) {
        // Clearing first means keepers reflect only this breeding, even if keepFor runs again.
        foalKeepers.clear();
        foalKeepers.addKeeper(mother.breederOf(partner));
        mother.ownerUuid().ifPresent(foalKeepers::addKeeper);
        // A self-pairing gives no mate, so the same owner and trust list are not added twice.
        FantasyBeast mate = partner instanceof FantasyBeast other && other != mother ? other : null;
        if (mate != null) mate.ownerUuid().ifPresent(foalKeepers::addKeeper);

        mother.trusted.entries().forEach(e -> foalKeepers.addTrusted(e.id()));
        if (mate != null) mate.trusted.entries().forEach(e -> foalKeepers.addTrusted(e.id()));
    }

    /** The shared owner if both parents have the same one, else the player who caused the breeding, else this owner. */
    private UUID breederOf(class_1429 partner) {
        Optional<UUID> owner = ownerUuid();
        // Both owners must be present and equal; two unowned parents fall through.
        if (owner.isPresent() && partner instanceof FantasyBeast mate && owner.equals(mate.ownerUuid())) {
            return owner.get();
        }
        class_3222 loving = method_6478();
        // This can be null when nobody caused the breeding and this beast has no owner.
        return loving != null ? loving.method_5667() : owner.orElse(null);
    }

    @Override
    public class_1315 method_5943(class_5425 level, class_1266 difficulty, class_3730 reason, class_1315 data) {
        onFirstSpawn();

        boolean generating = reason == class_3730.field_16472;
        // Chunk-generation spawns count as wild too.
        boolean wild = reason == class_3730.field_16459 || generating;
        // Must run before super, so the wild flag is set when the spawn is processed.
        keepIfNotWild(wild);

        class_1315 group = super.method_5943(level, difficulty, reason, data);

        // Wild spawns bring companions unless they were brought along themselves.
        if (wild && !brought) MountSpawning.bringCompanions(this, level, difficulty, generating, group);

        return group;
    }

    // lure

    /**
     * Sends this beast to a lure bowl until the given time.
     */
    public void headForLure(class_2338 bowl, long until) {
        // atLure is kept when re-sent to the same bowl and reset for a new one. Since lureBowl may
        // be null, equals is called on bowl.
        if (!bowl.equals(lureBowl)) atLure = false;
        lureBowl = bowl.method_10062();
        lureUntil = until;
    }

    /** Forgets the lure. */
    public void leaveLure() {
        lureBowl = null;
        atLure = false;
    }

    /** Marks this beast as at the bowl if that bowl is its current lure. */
    void markAsNearAsItCan(class_2338 bowl) {
        atLure = bowl.equals(lureBowl);
    }

    /**
     * Whether this beast has reached the given bowl while its lure is still active.
     */
    public boolean cameAsNearAsItCan(class_2338 bowl, long now) {
        return atLure && lureBowl(now).filter(bowl::equals).isPresent();
    }

    Optional<class_2338> lureBowl(long now) {
        // The lure stays active while now equals lureUntil and is cleared lazily on the first
        // later read. atLure is left as is, but cameAsNearAsItCan still returns false once the
        // bowl is gone.
        if (lureBowl != null && now > lureUntil) lureBowl = null;
        return Optional.ofNullable(lureBowl);
    }

    /** Marks this beast as brought along by another beast's spawn. */
    void broughtByAnother() {
        brought = true;
    }

    private void keepIfNotWild(boolean wild) {
        wildBorn = wild;
        if (!wild) method_5971();
    }

    private void onFirstSpawn() {
        rollStats();
        // An existing variant is never replaced, so a loaded or inherited look survives.
        if (definition != null && variantId().isEmpty()) {
            MountData.get(false).variantSet(definition.variants()).ifPresent(this::pickVariant);
        }
    }

    // Variant

    /**
     * Particle tint from the drawn look, else from the variant.
     */
    public OptionalInt particleTint() {
        if (definition == null) return OptionalInt.empty();
        String variant = variantId();
        Look look = drawnLook().orElse(null);
        // Recompute only when the definition, variant or look changed.
        if (definition != tintDefinition || !variant.equals(tintVariant) || look != tintLook) {
            var set = MountData.get(method_73183().method_8608()).variantSet(definition.variants());
            // Returning before the cache fields are set means the next call tries again.
            if (set.isEmpty()) return OptionalInt.empty();

            Optional<Color> color = look == null ? Optional.empty() : look.particleTint();
            // The variant's tint is used only when the drawn look gives none.
            if (color.isEmpty()) color = set.get().variant(variant).flatMap(Variant::particleTint);
            tint = color.map(c -> OptionalInt.of(c.rgb())).orElse(OptionalInt.empty());
            tintDefinition = definition;
            tintVariant = variant;
            tintLook = look;
        }
        return tint;
    }

    private void pickVariant(VariantSet set) {
        // Draws happen in a fixed order: variant, marking, shiny, then seasons in Season.values()
        // order. Reordering these calls changes the result for the same seed.
        Rng rng = Rng.of(new Random(field_5974.method_43055()));
        field_6011.method_12778(DATA_VARIANT, set.pickVariant(rng).id());
        field_6011.method_12778(DATA_MARKING, set.pickMarking(rng).id());
        setFlag(64, set.shiny().isPresent() && Look.roll(rng, FantasyConfigs.server().get(FantasySettings.Server.SHINY_ODDS)));

        // At most one seasonal look, and only where the set has one for that season.
        for (Season season : Season.values()) {
            // Short-circuit order means the rng is drawn only for seasons the set has a look for
            // and that are enabled. The earliest season in declaration order gets the first roll.
            if (set.look(season).isPresent()
                    && FantasyConfigs.seasonSpawns(season)
                    && Look.roll(rng, FantasyConfigs.seasonOdds(season))) {
                setSeason(Optional.of(season));
                break;
            }
        }
    }

    // Stats

    private void rollStats() {
        // Without a definition, the stats stay EMPTY and statsRolled stays false.
        if (definition == null) return;
        rolledStats = StatRoller.roll(definition.stats(), Rng.of(new Random(field_5974.method_43055())));
        keptStats = rolledStats;
        statsRolled = true;
        Attr.apply(this, rolledStats);
        method_6033(method_6063());
    }

    public RolledStats rolledStats() {
        return rolledStats;
    }

    public RolledStats keptStats() {
        return keptStats;
    }

    /**
     * A copy of the preserved stat data.
     */
    class_2487 preservedStats() {
        return preservedStats.method_10553();
    }

    /**
     * Only untamed, unridden beasts that carry nothing and have no challenge progress despawn.
     */
    public boolean method_5974(double distanceSquared) {
        // Any challenge progress, including entries under ANYONE, keeps the beast from despawning.
        return (FantasyConfigs.despawnFarAway() || type.spawnCategory().movesOn())
            && !isTame() && !method_5782() && !method_60953()
            && carried.method_7960()
            && challengeProgress.isEmpty();
    }

    @Override
    public boolean method_17326() {
        // Parsed as super || (movesOn && (tame || has challenge progress)).
        return super.method_17326() || type.spawnCategory().movesOn() && (isTame() || !challengeProgress.isEmpty());
    }

    @Override
    public float method_6144(class_2338 pos, class_4538 level) {
        return switch (type.spawnCategory()) {
            case CREATURE -> super.method_6144(pos, level);
            case CAVE_CREATURE -> 0;
            case MONSTER -> -level.method_42309(pos);
        };
    }

    @Override
    public boolean method_5979(class_1936 level, class_3730 reason) {
        // A CREATURE whose spec accepts the spot skips the super check. A rejection still falls
        // back to super.
        if (type.spawnCategory() == MountType.SpawnCategory.CREATURE && goesByItsSpec(level, method_24515())) return true;
        return super.method_5979(level, reason);
    }

    private boolean goesByItsSpec(class_1936 level, class_2338 pos) {
        if (inFluid(type.placement()) || !level.method_8597().comp_642()) return true;
        Optional<SpawnSpec> spec = MountData.get(false).spawn(type.id());
        // With no spawn spec this returns false, and method_5979 then defers to super.
        if (spec.isEmpty()) return false;
        // A positive light reading accepts only NIGHT specs, and the cave-biome check below is not
        // reached.
        if (level.method_8314(class_1944.field_9284, pos) > 0) return spec.get().conditions().time() == SpawnSpec.Time.NIGHT;
        // Without sky light, the spawn must be in one of the cave biomes.
        class_6880<class_1959> biome = level.method_23753(pos);
        // Required and optional cave biomes count alike. IntegrationSpawns is asked only when
        // neither matches.
        return java.util.stream.Stream.concat(spec.get().caveBiomes().stream(), spec.get().optionalCaveBiomes().stream())
            .anyMatch(entry -> LevelPlace.biomeIs(biome, entry))
            || IntegrationSpawns.inCaves(biome, type);
    }

    @Override
    public boolean method_5957(class_4538 level) {
        return inFluid(type.placement()) ? level.method_8606(this) : super.method_5957(level);
    }

    private static boolean inFluid(MountType.SpawnPlacement placement) {
        return placement == MountType.SpawnPlacement.IN_WATER || placement == MountType.SpawnPlacement.IN_LAVA;
    }

    // Snapshot save/load

    @Override
    protected void method_5652(class_11372 output) {
        super.method_5652(output);
        MountLocations.record(this);

        // Legacy data not yet read is written back unchanged.
        if (pendingLegacyTag != null) {
            output.method_71468("FantasyLegacyPending", class_2487.field_25128, pendingLegacyTag);
            // Returning here skips the FantasyMount child and MountDowned.onSaved. The live state
            // is not saved until the legacy data has been read.
            return;
        }

        save(SaveIO.writer(output).child("FantasyMount"));

        // While snapshotting, the save is written but MountDowned.onSaved is not called.
        if (!snapshotting) MountDowned.onSaved(this);
    }

    @Override
    protected void method_5749(class_11368 input) {
        super.method_5749(input);

        // Current saves use the FantasyMount child; anything else is read as legacy data.
        Optional<class_11368> ours = input.method_71420("FantasyMount");
        // A FantasyMount child always wins over FantasyLegacyPending when both are present.
        if (ours.isPresent()) {
            load(SaveIO.reader(ours.get()));
            return;
        }

        Optional<class_2487> pending = input.method_71426("FantasyLegacyPending", class_2487.field_25128);
        // Legacy data written back by an earlier save is read first. Otherwise the whole compound
        // is treated as legacy.
        readLegacy(pending.orElseGet(() -> SaveIO.wholeCompound(input)));
    }

    private void save(SaveWriter out) {
        // Keys this build does not read are written back as they were.
        Preserved.write(out, preservedKeys);

        out.putInt("Schema", 1);
        out.putInt("DataVersion", 2);
        out.putString("Variant", variantId());
        out.putString("Marking", markingId());
        out.putBoolean("Tame", isTame());
        out.putBoolean("Bred", isBred());
        out.putBoolean("Shiny", isShiny());
        out.putBoolean("ArmorHidden", armorHidden());
        // Season is written only when set.
        if (!field_6011.method_12789(DATA_SEASON).isEmpty()) out.putString("Season", field_6011.method_12789(DATA_SEASON));
        out.putBoolean("WildBorn", wildBorn);
        out.putBoolean("Chest", hasChest());
        ownerUuid().ifPresent(owner -> out.putUuid("Owner", owner));
        out.putInt("Temper", temper);
        // Highest progress of any tamer.
        out.putInt("ChallengeProgress", challengeProgress.values().stream().mapToInt(Integer::intValue).max().orElse(0));
        // Progress per tamer.
        SaveWriter tamers = out.child("ChallengeProgressBy");
        // t advances only for entries actually written, so the P/N indices run 0..Count-1 with no
        // gaps. With {ANYONE: 7, A: 5} this writes P0=A, N0=5, Count=1, while ChallengeProgress
        // above is 7, because the max includes ANYONE.
        int t = 0;
        for (var entry : challengeProgress.entrySet()) {
            if (entry.getKey().equals(ANYONE)) continue;
            tamers.putUuid("P" + t, entry.getKey());
            tamers.putInt("N" + t, entry.getValue());
            t++;
        }
        tamers.putInt("Count", t);
        foalKeepers.breeder().ifPresent(breeder -> out.putUuid("BredBy", breeder));
        // Keepers (K) and trusted (T) use separate index runs, each with its own count.
        if (!foalKeepers.isEmpty()) {
            // Who may keep the foal.
            SaveWriter keepers = out.child("BredKeepers");
            List<UUID> owners = foalKeepers.keepers();
            for (int k = 0; k < owners.size(); k++) keepers.putUuid("K" + k, owners.get(k));
            keepers.putInt("Keepers", owners.size());
            List<UUID> friends = foalKeepers.trusted();
            for (int k = 0; k < friends.size(); k++) keepers.putUuid("T" + k, friends.get(k));
            keepers.putInt("Trusted", friends.size());
        }
        out.putString("Mode", movementState.mode().name());
        // Stamina is narrowed to float.
        out.putFloat("Stamina", (float) movementState.stamina());
        // The floor surface is the default and is not written.
        if (movementState.surface() != Surface.FLOOR) out.putString("Surface", movementState.surface().name());
        out.putBoolean("StatsRolled", statsRolled);

        // Preserved stat data plus the kept stats.
        SaveWriter stats = out.child("Stats");
        Preserved.write(stats, preservedStats);
        // Keys without a value are skipped. Kept stats are written after the preserved stat data.
        for (StatKey key : keptStats.keys()) {
            keptStats.get(key).ifPresent(value -> stats.putFloat(key.jsonName(), (float) value));
        }

        SaveWriter trust = out.child("Trusted");
        int i = 0;
        for (TrustList.Entry entry : trusted.entries()) {
            // The name is saved with the id.
            trust.putUuid("T" + i, entry.id());
            trust.putString("N" + i, entry.name());
            i++;
        }
        trust.putInt("Count", i);

        if (seats != null) {
            SaveWriter seatMap = out.child("Seats");
            java.util.Map<String, UUID> occupied = seats.snapshot();
            // Riders who left this tick still get their seat saved.
            leftThisTick.forEach((index, rider) -> {
                // Indices past the current layout are dropped. A rider already seated elsewhere in
                // the snapshot is not added twice, and putIfAbsent never displaces a current
                // occupant.
                if (index < seats.layout().size() && !occupied.containsValue(rider)) {
                    occupied.putIfAbsent(seats.layout().seat(index).id(), rider);
                }
            });
            occupied.forEach(seatMap::putUuid);
        }

        // The live light position, else the stale one.
        class_2338 light = lightPos != null ? lightPos : staleLightPos;
        if (light != null) {
            SaveWriter lightOut = out.child("Light");
            lightOut.putInt("X", light.method_10263());
            lightOut.putInt("Y", light.method_10264());
            lightOut.putInt("Z", light.method_10260());
            // The stale dimension is used only when there is no live position and it is known.
            // Otherwise the current level's dimension is written, even for a stale position.
            lightOut.putString("Dim", lightPos == null && staleLightDim != null ? staleLightDim
                : com.galvomex.fantasy.compat.Levels.dimensionId(method_73183()));
        }

        SaveWriter reserved = out.child("ReservedSeats");
        int r = 0;
        for (var entry : seatReservations.entrySet()) {
            reserved.putUuid("P" + r, entry.getKey());
            reserved.putString("S" + r, entry.getValue().seat());
            // T is left out for UNHELD reservations rather than writing Long.MIN_VALUE.
            if (entry.getValue().since() != SeatReservation.UNHELD) {
                reserved.putLong("T" + r, entry.getValue().since());
            }
            r++;
        }
        reserved.putInt("Count", r);
        SaveWriter cooldowns = out.child("Cooldowns");
        // Cooldown ids are stored as their string form.
        abilities.saveCooldowns().forEach((id, ticks) -> cooldowns.putInt(id.toString(), ticks));

        SaveWriter crew = out.child("CrewCooldowns");
        abilities.saveCrewCooldowns().forEach(crew::putInt);

        out.putItems("Inventory", inventory.items());
        if (!inventory.overflow().isEmpty()) out.putItems("Overflow", inventory.overflow());
        // Item data that could not be read is kept as it was.
        out.putCompounds("PreservedItems", inventory.unreadable());
        if (inventory.hasSaddlebags()) out.putString("Cargo", "saddlebags");
        follow.save(out);
        if (!carried.method_7960()) out.putItems("Hoard", java.util.List.of(carried));
        if (!webs.isEmpty()) {
            SaveWriter webList = out.child("Webs");
            // All webs share one Dim, the current level's, regardless of where each was stored.
            webList.putString("Dim", com.galvomex.fantasy.compat.Levels.dimensionId(method_73183()));
            int n = 0;
            for (var web : webs.entrySet()) {
                webList.putInt("X" + n, web.getKey().method_10263());
                webList.putInt("Y" + n, web.getKey().method_10264());
                webList.putInt("Z" + n, web.getKey().method_10260());
                webList.putLong("T" + n, web.getValue());
                n++;
            }
            webList.putInt("Count", n);
        }
        if (wildHome != null) {
            SaveWriter home = out.child("Home");
            home.putString("Dim", com.galvomex.fantasy.compat.Levels.dimensionId(method_73183()));
            // Coordinates are narrowed to float. Near 1,000,000 the spacing between floats is
            // 0.0625, so the reloaded home can differ slightly.
            home.putFloat("X", (float) wildHome.field_1352);
            home.putFloat("Y", (float) wildHome.field_1351);
            home.putFloat("Z", (float) wildHome.field_1350);
        }
        training.save(out.child("Progression"));
        out.putFloat("Health", method_6032());
        out.putInt("Life", life);
        MountDowned.save(this, out);
        // Zero or negative losses are not written.
        if (pendingXpLoss > 0) out.putInt("RevivalXpLoss", pendingXpLoss);
    }

}
