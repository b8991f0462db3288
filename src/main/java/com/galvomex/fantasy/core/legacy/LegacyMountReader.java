/*
 * Turns an old-layout save tag into LegacyMountData without failing: read first checks that the
 * entity has a variant table and that the tag looks like an old save, then each field reader falls
 * back to a default or empty value and appends a readable note to one warnings list. The coat is
 * decoded from Variant and translated through the entity's table, the owner lookup tries several
 * old forms, and known attribute bases become stats. The warnings list is created fresh for each
 * call and handed to the returned record.
 */
package com.galvomex.fantasy.core.legacy;

import com.galvomex.fantasy.core.stats.RolledStats;
import com.galvomex.fantasy.core.stats.StatKey;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

/**
 * Reads the old horse-family save layout into {@link LegacyMountData}, collecting a warning for
 * every value that is missing or unusable.
 */
public final class LegacyMountReader {
    /**
     * Attribute names, without namespace prefix, that are carried over as stats; any other
     * attribute name is dropped without a warning.
     */
    private static final Map<String, StatKey> ATTRIBUTES = Map.of(
            "generic.max_health", StatKey.MAX_HEALTH,
            "generic.movement_speed", StatKey.MOVEMENT_SPEED,
            "horse.jump_strength", StatKey.JUMP_STRENGTH,
            "generic.armor", StatKey.ARMOR,
            "generic.armor_toughness", StatKey.ARMOR_TOUGHNESS,
            "generic.attack_damage", StatKey.ATTACK_DAMAGE,
            "generic.knockback_resistance", StatKey.KNOCKBACK_RESISTANCE
    );
    /**
     * The presence of any one of these keys marks a tag as old layout, whatever its value.
     */
    private static final Set<String> OLD_SAVE_KEYS = Set.of(
            "Variant", "Tame", "Temper", "Bred", "SaddleItem", "ArmorItem", "EatingHaystack"
    );

    private LegacyMountReader() {
    }

    /** True if the tag has any key the old save layout wrote. */
    public static boolean isOldSave(LegacyTag tag) {
        for (String key : OLD_SAVE_KEYS) {
            if (tag.contains(key)) {
                return true;
            }
        }
        return false;
    }

    public static Optional<LegacyMountData> read(String entityTypeId, LegacyTag tag) {
        Optional<LegacyVariantTable> table = LegacyVariantTable.forEntity(entityTypeId);
        // The null check must come before isOldSave, which calls contains on the tag; the
        // short-circuit keeps a null tag from throwing.
        if (table.isEmpty() || tag == null || !isOldSave(tag)) {
            return Optional.empty();
        }
        List<String> warnings = new ArrayList<>();

        // readVariant can return a value with out-of-range ids or high bits set; decode masks and
        // wraps them, so a coat always results.
        LegacyCoat coat = LegacyCoat.decode(readVariant(tag, warnings));
        String variant = table.get().variantFor(coat.color());
        String marking = table.get().markingFor(coat.markings());

        // A missing Tame warns and counts as not tame, while a missing Bred stays silent.
        boolean tame = readBoolean(tag, "Tame", true, warnings);
        int temper = readInt(tag, "Temper", warnings).orElse(0);
        // A missing or non-numeric Temper has already become 0 above; only a present negative
        // number reaches this clamp, for example -5 becomes 0 with a warning.
        if (temper < 0) {
            warnings.add("Temper: negative value " + temper + "; using 0");
            temper = 0;
        }
        boolean bred = readBoolean(tag, "Bred", false, warnings);
        // The owner is read whether or not the mount is tame, so an untamed mount can still keep
        // an owner.
        Optional<UUID> owner = readOwner(tag, warnings);
        if (tame && owner.isEmpty()) {
            warnings.add("Owner: mount is tame but has no owner; it will stay tame with no owner");
        }

        OptionalInt age = readInt(tag, "Age", warnings);
        OptionalInt inLove = readInt(tag, "InLove", warnings);
        Optional<UUID> loveCause = readUuid(tag, "LoveCause", warnings);
        OptionalDouble health = readHealth(tag, warnings);

        RolledStats stats = readAttributes(tag, warnings);

        Optional<LegacyTag> saddle = readCompound(tag, "SaddleItem", warnings);
        Optional<LegacyTag> armor = readCompound(tag, "ArmorItem", warnings);
        // Chest items are taken as given with no warning, unlike the saddle and armour compounds.
        List<LegacyTag> chest = tag.getCompoundList("Items");

        OptionalInt angerTime = readInt(tag, "AngerTime", warnings);
        Optional<UUID> angryAt = readUuid(tag, "AngryAt", warnings);

        return Optional.of(new LegacyMountData(entityTypeId, coat, variant, marking,
                tame, temper, owner, bred, age, inLove, loveCause, health, stats,
                saddle, armor, chest, angerTime, angryAt, warnings));
    }

    /** A missing or non-numeric Variant falls back to 0, as vanilla did. */
    private static int readVariant(LegacyTag tag, List<String> warnings) {
        if (!tag.contains("Variant")) {
            warnings.add("Variant: missing; using 0 (WHITE, no markings) as vanilla did");
            return 0;
        }
        OptionalInt value = tag.getInt("Variant");
        if (value.isEmpty()) {
            warnings.add("Variant: not a number; using 0 (WHITE, no markings) as vanilla did");
            return 0;
        }
        int packed = value.getAsInt();
        int colorBits = LegacyCoat.colorBits(packed);
        int markingBits = LegacyCoat.markingBits(packed);
        // These checks only warn; the value is still returned whole. Example: packed 0x0309 has
        // colour id 9, which wraps to CHESTNUT, and markings id 3, which is in range as
        // WHITE_DOTS.
        if (colorBits >= LegacyCoat.HorseColor.values().length) {
            warnings.add("Variant: colour id " + colorBits + " is out of range; wraps to "
                    + LegacyCoat.HorseColor.byId(colorBits) + " as the old game rendered it");
        }
        if (markingBits >= LegacyCoat.HorseMarkings.values().length) {
            warnings.add("Variant: markings id " + markingBits + " is out of range; wraps to "
                    + LegacyCoat.HorseMarkings.byId(markingBits) + " as the old game rendered it");
        }
        // Bits above the low 16 are only noted here; the masks in LegacyCoat drop them later.
        if ((packed & ~0xFFFF) != 0) {
            warnings.add("Variant: ignoring unused high bits of " + packed);
        }
        return packed;
    }

    /**
     * "Owner" as a UUID, otherwise a UUID string under "Owner" or "OwnerUUID". A string that is not
     * a UUID (an old username) gives no owner.
     */
    private static Optional<UUID> readOwner(LegacyTag tag, List<String> warnings) {
        // The UUID form of Owner wins; only when that fails is Owner tried as a string, and
        // OwnerUUID is consulted only when Owner is absent altogether, even if Owner holds an
        // unusable value.
        Optional<UUID> owner = tag.getUUID("Owner");
        if (owner.isPresent()) {
            return owner;
        }
        if (tag.contains("Owner")) {
            Optional<String> text = tag.getString("Owner");
            if (text.isEmpty()) {
                warnings.add("Owner: neither a UUID nor a string; no owner");
                return Optional.empty();
            }
            return parseOwnerString("Owner", text.get(), warnings);
        }
        if (tag.contains("OwnerUUID")) {
            Optional<String> text = tag.getString("OwnerUUID");
            if (text.isEmpty()) {
                warnings.add("OwnerUUID: not a string; no owner");
                return Optional.empty();
            }
            return parseOwnerString("OwnerUUID", text.get(), warnings);
        }
        return Optional.empty();
    }

    private static Optional<UUID> parseOwnerString(String key, String text, List<String> warnings) {
        // An empty owner string means no owner and adds no warning.
        if (text.isEmpty()) {
            return Optional.empty();
        }
        try {
            UUID uuid = UUID.fromString(text);
            // A parsed string owner is kept but still noted, so the warnings record every owner
            // that was not in UUID form.
            warnings.add(key + ": read a string UUID (pre-1.16 form)");
            return Optional.of(uuid);
        } catch (IllegalArgumentException e) {
            warnings.add(key + ": \"" + text + "\" is not a UUID (old username form); no owner");
            return Optional.empty();
        }
    }

    /** A missing, non-finite or negative health is dropped so the mount starts at full health. */
    private static OptionalDouble readHealth(LegacyTag tag, List<String> warnings) {
        if (!tag.contains("Health")) {
            warnings.add("Health: missing; the mount will start at full health");
            return OptionalDouble.empty();
        }
        OptionalDouble health = tag.getDouble("Health");
        // Zero health passes and is kept; only negative, infinite or NaN values and non-numeric
        // entries are dropped.
        if (health.isEmpty() || !Double.isFinite(health.getAsDouble()) || health.getAsDouble() < 0.0D) {
            warnings.add("Health: unreadable or invalid; the mount will start at full health");
            return OptionalDouble.empty();
        }
        return health;
    }

    /**
     * Takes the Base value of each known attribute; unknown attributes are skipped and stats
     * without a usable Base are left to be rolled fresh.
     */
    private static RolledStats readAttributes(LegacyTag tag, List<String> warnings) {
        if (!tag.contains("Attributes")) {
            warnings.add("Attributes: missing; stats will be rolled fresh");
            // With no Attributes key every stat is left for a fresh roll; a list that yields no
            // known stats instead passes an empty map to RolledStats.of.
            return RolledStats.EMPTY;
        }
        Map<StatKey, Double> stats = new EnumMap<>(StatKey.class);
        List<LegacyTag> attributes = tag.getCompoundList("Attributes");
        for (int i = 0; i < attributes.size(); i++) {
            LegacyTag attribute = attributes.get(i);
            Optional<String> name = attribute.getString("Name");
            if (name.isEmpty()) {
                warnings.add("Attributes[" + i + "]: no Name; skipped");
                continue;
            }
            // Strips the namespace so "minecraft:generic.max_health" and "generic.max_health" both
            // look up MAX_HEALTH; other namespaces stay attached and so miss the map.
            String path = name.get().startsWith("minecraft:")
                    ? name.get().substring("minecraft:".length())
                    : name.get();
            StatKey key = ATTRIBUTES.get(path);
            if (key == null) {
                continue;
            }
            OptionalDouble base = attribute.getDouble("Base");
            if (base.isEmpty() || !Double.isFinite(base.getAsDouble())) {
                warnings.add("Attributes[" + i + "] " + name.get() + ": no usable Base; it will be rolled fresh");
                continue;
            }
            // If the same attribute appears twice, the later entry's Base replaces the earlier
            // one.
            stats.put(key, base.getAsDouble());
        }
        return RolledStats.of(stats);
    }

    private static boolean readBoolean(LegacyTag tag, String key, boolean warnIfMissing, List<String> warnings) {
        if (!tag.contains(key)) {
            if (warnIfMissing) {
                warnings.add(key + ": missing; using false");
            }
            return false;
        }
        Optional<Boolean> value = tag.getBoolean(key);
        if (value.isEmpty()) {
            warnings.add(key + ": not a boolean; using false");
            return false;
        }
        return value.get();
    }

    private static OptionalInt readInt(LegacyTag tag, String key, List<String> warnings) {
        // A missing key is silent and empty; only a present value of the wrong type adds a
        // warning, and it too comes back empty.
        if (!tag.contains(key)) {
            return OptionalInt.empty();
        }
        OptionalInt value = tag.getInt(key);
        if (value.isEmpty()) {
            warnings.add(key + ": not a number; ignored");
        }
        return value;
    }

    private static Optional<UUID> readUuid(LegacyTag tag, String key, List<String> warnings) {
        if (!tag.contains(key)) {
            return Optional.empty();
        }
        Optional<UUID> value = tag.getUUID(key);
        if (value.isEmpty()) {
            warnings.add(key + ": not a 4-int UUID; ignored");
        }
        return value;
    }

    /**
     * Same rule as readInt and readUuid: an absent key is silent, and a value of the wrong type
     * warns and yields empty.
     */
    private static Optional<LegacyTag> readCompound(LegacyTag tag, String key, List<String> warnings) {
        if (!tag.contains(key)) {
            return Optional.empty();
        }
        Optional<LegacyTag> value = tag.getCompound(key);
        if (value.isEmpty()) {
            warnings.add(key + ": not a compound; ignored");
        }
        return value;
    }
}
