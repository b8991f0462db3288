package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Attr;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilityController;
import com.galvomex.fantasy.core.cargo.ArmorMaterial;
import com.galvomex.fantasy.core.cargo.Saddlebags;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.move.CrawlPose;
import com.galvomex.fantasy.core.move.MovementController;
import com.galvomex.fantasy.core.move.MovementMode;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.move.MovementState;
import com.galvomex.fantasy.core.move.MovementWindow;
import com.galvomex.fantasy.core.move.Surface;
import com.galvomex.fantasy.core.move.SurfaceCrawler;
import com.galvomex.fantasy.core.progression.Loadout;
import com.galvomex.fantasy.core.seat.Seat;
import com.galvomex.fantasy.core.stats.RolledStats;
import com.galvomex.fantasy.core.stats.StatKey;
import com.galvomex.fantasy.core.variant.Escort;
import com.galvomex.fantasy.core.variant.Look;
import com.galvomex.fantasy.core.variant.Season;
import com.galvomex.fantasy.core.variant.VariantSet;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.platform.entity.LoaderMount;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1316;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_7248;

public class FantasyBeast extends LoaderMount implements class_1316, class_7248 {

    /**
     * Tracker ids are assigned in the order these static fields are declared, including those
     * further down; both sides run this class, so the order stays consistent.
     */
    private static final class_2940<Byte> DATA_FLAGS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    private static final class_2940<String> DATA_VARIANT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_MARKING =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /** Owner UUID as text; empty when unowned. */
    private static final class_2940<String> DATA_OWNER =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /** Ordinal of the current {@link MovementMode}. */
    private static final class_2940<Byte> DATA_MODE =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    /** Flight stamina, read by the client. */
    private static final class_2940<Float> DATA_STAMINA =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13320);
    private static final class_2940<String> DATA_SEATS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_ABILITIES =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_PART_IDS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /** Emitted light level. */
    private static final class_2940<Byte> DATA_LIGHT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    /** Armour tint, {@code -1} by default. */
    private static final class_2940<Integer> DATA_ARMOR_TINT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    private static final class_2940<String> DATA_TRUSTED =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<Byte> DATA_SURFACE =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    /** Saddlebag fittings, decoded by {@link Saddlebags}. */
    private static final class_2940<Byte> DATA_SADDLEBAGS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    /** Progression XP, synced with the skills. */
    private static final class_2940<Integer> DATA_XP =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    /** Progression skills as text. */
    private static final class_2940<String> DATA_SKILLS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /** Serialised {@link RolledStats}, see {@link #encodeStats}. */
    private static final class_2940<String> DATA_BASE_STATS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<Integer> DATA_WILD =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);

    private final MountCarry carry = new MountCarry(this);

    private final MountControls controls = new MountControls();

    private final MountTraining training = new MountTraining(this);

    private MountDefinition definition;
    private MovementController movement;
    private MovementSpec movementSpec;
    /** Set from the installed {@link Loadout}. */
    private double abilityPower = 1.0;

    /** Decoded lazily, on the client only - see {@link #baseStats()}. */
    private RolledStats syncedBaseStats = RolledStats.EMPTY;
    private String syncedBaseStatsText = "";
    private final MovementState movementState = new MovementState(0.0);
    private AbilityController abilities = new AbilityController(List.of());
    private SurfaceCrawler crawler;
    private final CrawlPose crawlPose = new CrawlPose();
    private boolean previewLooks;
    private boolean wildBorn;
    private RolledStats rolledStats = RolledStats.EMPTY;
    private final MovementWindow checkWindow = new MovementWindow();
    private int lastAbilityRevision = Integer.MIN_VALUE;
    private boolean abilitySyncPending = true;
    private int requestedLight;
    private OwnerText ownerText;

    private static final class_2940<String> DATA_SEASON =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<Byte> DATA_ARMOR_MATERIAL =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    private static final class_2940<Integer> DATA_CARRIED =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    private static final class_2940<String> DATA_GIFT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<Float> DATA_DOWNED =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13320);
    private static final class_2940<Long> DATA_DOWNED_UNTIL =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_39965);
    private static final class_2940<Float> DATA_REVIVE =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13320);
    private static final class_2940<Integer> DATA_REVIVER =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    private static final class_2940<Long> DATA_RETURNED_AT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_39965);
    private static final class_2940<Long> DATA_SICK_UNTIL =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_39965);

    /**
     * Applies a loadout. When the abilities can't be applied in place, a new controller takes
     * over the old cooldowns; a changed movement spec rebuilds the movement state.
     */
    void installLoadout(Loadout loadout) {
        // A false result means the controller couldn't take the loadout in place. Cooldowns are
        // saved before the replacement so switching loadouts can't reset them.
        if (!abilities.applyLoadout(loadout.slots(), loadout.unlocked())) {
            Map<Id, Integer> cooldowns = abilities.saveCooldowns();
            Map<String, Integer> crew = abilities.saveCrewCooldowns();
            abilities = new AbilityController(loadout.slots(), loadout.unlocked());
            abilities.restoreCooldowns(cooldowns);
            abilities.restoreCrewCooldowns(crew);
            abilitySyncPending = true;
            // Resetting the revision to the lowest int makes the next comparison see a change, so
            // the new controller is always synced.
            lastAbilityRevision = Integer.MIN_VALUE;
        }
        MovementSpec spec = loadout.movement();
        if (!spec.equals(movementSpec)) {
            // Read the old climb, glide and swim settings before movementSpec is replaced two
            // lines down; after that assignment they can't be recovered. On the first install
            // movementSpec is null, so swimModeChanged stays false and goals are not
            // re-registered.
            MovementSpec.Climb oldClimb = movementSpec != null ? movementSpec.climb() : null;
            boolean oldGlides = movementSpec != null && movementSpec.glidesWhenFalling();
            boolean swimModeChanged = movementSpec != null && movementSpec.swim().mode() != spec.swim().mode();
            movementSpec = spec;
            movement = new MovementController(spec);
            if (!spec.climb().crawlsSurfaces()) {
                crawler = null;
            } else if (crawler == null || !spec.climb().equals(oldClimb) || spec.glidesWhenFalling() != oldGlides) {
                crawler = SurfaceCrawler.of(spec);
            }
            // Without a crawler nothing can move the beast off a wall or ceiling, so its surface
            // drops back to the floor.
            if (crawler == null && movementState.surface() != Surface.FLOOR) {
                movementState.setSurface(Surface.FLOOR);
            }
            // Only when the definition doesn't roll its own step height.
            if (definition != null && definition.stats().range(StatKey.STEP_HEIGHT).isEmpty()) {
                Attr.set(this, StatKey.STEP_HEIGHT, spec.ground().stepHeight());
            }
            checkWindow.reset();
            // Goals are re-registered only on the server, and only when the swim mode actually
            // changed.
            if (swimModeChanged && definition != null && !method_73183().method_8608()) {
                registerMountGoals(definition);
            }
        }
        abilityPower = loadout.abilityPower();
        // Stat bonuses go on attributes, which the server owns.
        if (!method_73183().method_8608()) {
            Attr.applyBonuses(this, loadout.stats());
        }
    }

    void syncProgression(int xp, String skills) {
        field_6011.method_12778(DATA_XP, xp);
        field_6011.method_12778(DATA_SKILLS, skills);
    }

    int syncedXp() {
        return field_6011.method_12789(DATA_XP);
    }

    String syncedSkills() {
        return field_6011.method_12789(DATA_SKILLS);
    }

    /** The server's rolled stats; on the client, decoded from the synced text when it changes. */
    public RolledStats baseStats() {
        if (!method_73183().method_8608()) {
            return rolledStats;
        }
        String text = field_6011.method_12789(DATA_BASE_STATS);
        // Decodes only when the synced text changes. The initial empty text matches
        // syncedBaseStatsText, so an unsent value returns EMPTY without parsing.
        if (!text.equals(syncedBaseStatsText)) {
            syncedBaseStatsText = text;
            syncedBaseStats = decodeStats(text);
        }
        return syncedBaseStats;
    }

    /** Encodes stats as {@code name=value} pairs joined by {@code ;}. */
    private static String encodeStats(RolledStats stats) {
        StringBuilder text = new StringBuilder();
        // Values are written at float precision, so a stat of 0.123456789 is sent as 0.12345679.
        // Absent stats are left out, and the separator goes only between entries.
        for (StatKey key : stats.keys()) {
            stats.get(key)
                    .ifPresent(value -> text.append(text.isEmpty() ? "" : ";").append(key.jsonName()).append('=')
                            .append((float) value));
        }
        return text.toString();
    }

    /** Reverses {@link #encodeStats}; malformed, non-finite or unknown entries are skipped. */
    private static RolledStats decodeStats(String text) {
        Map<StatKey, Double> values = new LinkedHashMap<>();
        for (String part : text.split(";")) {
            int equals = part.indexOf('=');
            // Requiring the index to be above zero skips entries with an empty name, and also the
            // single empty part produced by splitting an empty string. A repeated name keeps its
            // last value.
            if (equals > 0) {
                try {
                    double value = Double.parseDouble(part.substring(equals + 1));
                    // "NaN" and "Infinity" parse without an exception, so they are rejected here
                    // instead.
                    if (Double.isFinite(value)) {
                        StatKey.byJsonName(part.substring(0, equals)).ifPresent(key -> values.put(key, value));
                    }
                } catch (NumberFormatException e) {
                    // skip the malformed entry
                }
            }
        }
        return RolledStats.of(values);
    }

    public boolean isTame() {
        return flag(1);
    }

    public boolean hasSaddle() {
        return flag(2);
    }

    public boolean hasChest() {
        return flag(4);
    }

    public boolean isBred() {
        return flag(8);
    }

    public boolean isShiny() {
        return flag(64);
    }

    public void setShiny(boolean shiny) {
        setFlag(64, shiny);
    }

    /** Shiny, wild-born and untamed, with a shiny form to show. */
    public boolean isWildShiny() {
        return wildBorn && !isTame() && isShiny() && definition().isPresent()
                && shinyForm().isPresent();
    }

    public void setWildBorn(boolean wild) {
        wildBorn = wild;
    }

    /** The shiny look, when this beast is shiny and its variant set has one. */
    public Optional<Look> shinyForm() {
        if (!isShiny() || definition == null) {
            return Optional.empty();
        }
        // The flag passed to MountData.get selects client-side or server-side data, matching the
        // side this beast runs on.
        return MountData.get(method_73183().method_8608()).variantSet(definition.variants())
                .flatMap(VariantSet::shiny);
    }

    /** Keeps a saved season id only if it is short and lowercase; anything else becomes empty. */
    private static String cleanSeason(String saved) {
        return saved.length() <= 32 && saved.matches("[a-z0-9_]+") ? saved : "";
    }

    /** The saved season id, whether or not it names a known season. */
    public Optional<String> savedSeason() {
        String saved = field_6011.method_12789(DATA_SEASON);
        return saved.isEmpty() ? Optional.empty() : Optional.of(saved);
    }

    /** Translation key for a season's look name. */
    public static String lookNameKey(MountType type, Season season) {
        return "look.fantasy." + type.name() + "." + season.id();
    }

    /** The saved season, if it names a known one. */
    public Optional<Season> season() {
        String saved = field_6011.method_12789(DATA_SEASON);
        return saved.isEmpty() ? Optional.empty() : Season.byId(saved);
    }

    public void setSeason(Optional<Season> season) {
        String id = season.map(Season::id).orElse("");
        // Only a real change is written, so the refresh runs once per change.
        if (!id.equals(field_6011.method_12789(DATA_SEASON))) {
            field_6011.method_12778(DATA_SEASON, id);
            // training is assigned only after the superclass constructor returns, so a call made
            // during that constructor sees null.
            if (training != null) {
                training.refresh();
            }
        }
    }

    /** The look for the current season, if the variant set has one. */
    public Optional<Look> seasonalLook() {
        Optional<Season> season = season();
        if (season.isEmpty() || definition == null) {
            return Optional.empty();
        }
        return MountData.get(method_73183().method_8608()).variantSet(definition.variants())
                .flatMap(set -> set.look(season.get()));
    }

    /** The look to draw: the seasonal one when shown, otherwise the shiny form. */
    public Optional<Look> drawnLook() {
        Optional<Look> look = showsSeasonalLooks() ? seasonalLook() : Optional.empty();
        return look.isPresent() ? look : shinyForm();
    }

    /** Always on the server; on the client while previewing or when enabled in the config. */
    private boolean showsSeasonalLooks() {
        return !method_73183().method_8608() || previewLooks
                || FantasyConfigs.client().get(FantasySettings.Client.SEASONAL_SHOW_LOOKS);
    }

    /** The bone prefix that matches {@link #drawnLook}, or {@code null} for the base look. */
    public String drawnLookPrefix() {
        // Mirrors drawnLook: the seasonal prefix only when the seasonal look is what gets drawn,
        // otherwise the shiny prefix only when there is a shiny form.
        if (showsSeasonalLooks() && seasonalLook().isPresent()) {
            // Falls back to the base look if the season stops resolving between the two reads.
            return season().map(Season::bonePrefix).orElse(null);
        }
        return shinyForm().isPresent() ? "shiny_" : null;
    }

    /** The escort seats of {@code look} to draw: those not taken by a passenger and shown in this state. */
    public List<String> shownEscorts(Look look) {
        if (look.escorts().isEmpty()) {
            return List.of();
        }
        Set<String> taken = new HashSet<>();
        boolean driven = false;
        // Seats held by passengers hide their escort. The driven flag is set if any seated
        // passenger holds a driver seat.
        for (class_1297 passenger : method_5685()) {
            Optional<Seat> seat = seatOf(passenger);
            if (seat.isPresent()) {
                taken.add(seat.get().id());
                driven |= seat.get().isDriver();
            }
        }
        List<String> shown = new ArrayList<>(look.escorts().size());
        for (Escort escort : look.escorts()) {
            if (!taken.contains(escort.seat()) && escort.shows(driven, isTame())) {
                shown.add(escort.seat());
            }
        }
        return shown;
    }

    /** The seasonal look's name when it is shown, wrapped as shiny when this beast is shiny. */
    @Override
    protected class_2561 method_23315() {
        Optional<Season> season = showsSeasonalLooks() && seasonalLook().isPresent()
                ? season() : Optional.empty();
        class_2561 kind = season.isPresent()
                ? class_2561.method_43471(lookNameKey(mountType(), season.get()))
                : super.method_23315();
        return isShiny()
                ? class_2561.method_43469("entity.fantasy.shiny", new Object[]{kind})
                : kind;
    }

    public boolean isStanding() {
        return flag(16);
    }

    public MountCarry carry() {
        return carry;
    }

    public int carriedId() {
        return field_6011.method_12789(DATA_CARRIED);
    }

    void setCarriedId(int id) {
        field_6011.method_12778(DATA_CARRIED, id);
    }

    public int armorTint() {
        return field_6011.method_12789(DATA_ARMOR_TINT);
    }

    public ArmorMaterial armorMaterial() {
        return ArmorMaterial.byId(field_6011.method_12789(DATA_ARMOR_MATERIAL));
    }

    public boolean hasBodyArmor() {
        return flag(32);
    }

    public boolean armorHidden() {
        return flag(128);
    }

    void setArmorHidden(boolean hidden) {
        setFlag(128, hidden);
    }

    /** Armour is worn and not hidden. */
    public boolean showsBodyArmor() {
        return hasBodyArmor() && !armorHidden();
    }

    public Saddlebags.Harness saddlebagHarness() {
        return Saddlebags.harness(field_6011.method_12789(DATA_SADDLEBAGS));
    }

    /** The fitted saddlebag containers - see {@link Saddlebags#fittedMask}. */
    public int saddlebagContainers() {
        return Saddlebags.fittedMask(field_6011.method_12789(DATA_SADDLEBAGS));
    }

    public String variantId() {
        return field_6011.method_12789(DATA_VARIANT);
    }

    public String markingId() {
        return field_6011.method_12789(DATA_MARKING);
    }

    /** Client-side preview of a season. Nothing is saved. */
    public void showSeason(Optional<Season> season) {
        if (method_73183().method_8608()) {
            field_6011.method_12778(DATA_SEASON, season.map(Season::id).orElse(""));
            // previewLooks is never cleared here, so once a preview runs, seasonal looks stay
            // shown on this client.
            previewLooks = true; // seasonal looks show regardless of the client config
        }
    }

    /** Client-side preview of a variant and marking. */
    public void showLook(String variant, String marking) {
        if (method_73183().method_8608()) {
            field_6011.method_12778(DATA_VARIANT, variant);
            field_6011.method_12778(DATA_MARKING, marking);
        }
    }

    /** Re-parsed only when the synced text changes. */
    public Optional<UUID> ownerUuid() {
        String owner = field_6011.method_12789(DATA_OWNER);
        OwnerText seen = ownerText;
        // Compares by reference, not content. A new string object from the tracker forces a
        // re-parse even when its text is equal. That costs only one parse, and an unchanged object
        // skips parsing entirely.
        if (seen == null || seen.text() != owner) {
            seen = new OwnerText(owner, parseOwner(owner));
            ownerText = seen;
        }
        return seen.uuid();
    }

    private static Optional<UUID> parseOwner(String owner) {
        if (owner.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(owner));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    private record OwnerText(String text, Optional<UUID> uuid) {
    }

    public boolean isOwner(class_1297 entity) {
        return ownerUuid().filter(entity.method_5667()::equals).isPresent();
    }

    public double babyScale() {
        // 0.5 until a definition is known.
        return definition == null ? 0.5 : definition.visuals().babyScale();
    }

    public double sizeScale() {
        // For example, a baby with a baby scale of 0.5 and a size of 2 gives 1.0.
        double age = method_6109() ? babyScale() : 1.0;
        return age * method_55693();
    }

    /** Age scale: the baby scale for babies, otherwise 1. */
    @Override
    public float method_17825() {
        return method_6109() ? (float) babyScale() : 1.0F;
    }

    /** Culling margin: half the width, at least 1. */
    public double cullMargin() {
        // For example, a width of 3 gives 1.5, and a width of 1.2 still gives 1.
        return Math.max(1.0, method_17681() * 0.5);
    }

    /**
     * Every tracked entry must get a default here with a value of its serializer's type, or it
     * cannot be read.
     */
    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(DATA_FLAGS, (byte) 0);
        builder.method_56912(DATA_VARIANT, "");
        builder.method_56912(DATA_MARKING, "");
        builder.method_56912(DATA_OWNER, "");
        builder.method_56912(DATA_MODE, (byte) 0);
        builder.method_56912(DATA_STAMINA, 0.0F);
        builder.method_56912(DATA_SEATS, "");
        builder.method_56912(DATA_ABILITIES, "");
        builder.method_56912(DATA_LIGHT, (byte) 0);
        // Matches the documented default tint of -1.
        builder.method_56912(DATA_ARMOR_TINT, -1);
        builder.method_56912(DATA_PART_IDS, "");
        builder.method_56912(DATA_TRUSTED, "");
        builder.method_56912(DATA_SURFACE, (byte) 0);
        builder.method_56912(DATA_SADDLEBAGS, (byte) 0);
        builder.method_56912(DATA_XP, 0);
        builder.method_56912(DATA_SKILLS, "");
        builder.method_56912(DATA_BASE_STATS, "");
        builder.method_56912(DATA_WILD, 0);
        builder.method_56912(DATA_SEASON, "");
        builder.method_56912(DATA_ARMOR_MATERIAL, (byte) 0);
        // Starts at -1 rather than 0.
        builder.method_56912(DATA_CARRIED, -1);
        builder.method_56912(DATA_GIFT, "");
        builder.method_56912(DATA_DOWNED, -1.0F);
        builder.method_56912(DATA_DOWNED_UNTIL, 0L);
        builder.method_56912(DATA_REVIVE, 0.0F);
        builder.method_56912(DATA_REVIVER, -1);
        builder.method_56912(DATA_RETURNED_AT, 0L);
        builder.method_56912(DATA_SICK_UNTIL, 0L);
    }

    /**
     * Flag bits: 1 tame, 2 saddle, 4 chest, 8 bred, 16 standing, 32 body armour, 64 shiny, 128
     * armour hidden.
     */
    private boolean flag(int f) {
        return (field_6011.method_12789(DATA_FLAGS) & f) != 0;
    }

    private void setFlag(int f, boolean value) {
        byte flags = field_6011.method_12789(DATA_FLAGS);
        // Bit 128 makes the stored byte negative. flag() still works because the byte is
        // sign-extended to an int, which keeps bit 7 set for the mask test.
        field_6011.method_12778(DATA_FLAGS, (byte) (value ? flags | f : flags & ~f));
    }

    /**
     * Cached because values() returns a fresh array on every call.
     */
    private static final MovementMode[] MODES = MovementMode.values();
    private static final double BANK_STEP = 0.3;
    private static final long SERVER_MOVE_CONFIRM_TICKS = 60L;
    private static final double SERVER_MOVE_CONFIRM_DISTANCE_SQR = 0.0001;
    public static final long DRIVER_HANDOVER_TICKS = 60L;

    public MovementMode movementMode() {
        int i = field_6011.method_12789(DATA_MODE);
        // The byte may hold a negative or stale ordinal; anything out of range reads as GROUND.
        return i >= 0 && i < MODES.length ? MODES[i] : MovementMode.GROUND;
    }

    public float staminaFraction() {
        if (definition == null) {
            return 1.0F;
        }
        MovementSpec.Stamina stamina = movementSpec().flight().stamina();

        // The client reads the synced value, the server its live state.
        double value = method_73183().method_8608()
                ? field_6011.method_12789(DATA_STAMINA)
                : movementState.stamina();

        // Clamped to 0..1; for example, 30 stamina out of a maximum of 60 gives 0.5.
        return stamina.unlimited()
                ? 1.0F
                : (float) Math.max(0.0, Math.min(1.0, value / stamina.max()));
    }

    public int emittedLight() {
        return field_6011.method_12789(DATA_LIGHT);
    }

    /** Keeps the highest light requested. */
    void setEmittedLight(int light) {
        requestedLight = Math.max(requestedLight, light);
    }

    @Override
    public void method_5773() {
        // The return value is discarded; the call runs for its effect before the definition field
        // is read below.
        definition();
        // Controls tick before any movement so this tick sees current input.
        controls.tick(method_73183().method_75260());

        // Undriven movement is applied before the superclass tick, which then moves the entity.
        if (!method_73183().method_8608() && definition != null && !(method_5642() instanceof class_1657)) {
            // No player drives: the server moves the beast itself.
            movement.tickUndriven(movementState, method_24828());
        }

        super.method_5773();
        floatOnLava();
        // While carrying passengers, the body turns with the yaw.
        if (method_5782()) {
            field_6283 = method_36454();
        }
        moveParts();

        if (method_73183() instanceof class_3218 server) {
            serverTick(server);
        } else {
            clientTick();
        }

        // Keeps ticking after the crawler is removed until the pose has returned upright.
        if (crawler != null || !crawlPose.upright()) {
            crawlPose.tick(movementState.surface(), crawlFacing(), method_17681(), method_17682());
        }
    }
}
