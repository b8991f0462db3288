package com.galvomex.fantasy.client.gui.theme;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.encyclopedia.MountFacts;
import com.galvomex.fantasy.core.progression.MountStat;
import com.galvomex.fantasy.core.taming.TamingSpec;
import com.galvomex.fantasy.core.ui.UiIcon;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;

/**
 * The icon language of the mount shell: one mapping per fact, stat, and action, shared by every
 * tab that renders them so the same meaning wears the same glyph everywhere.
 *
 * <p>Vanilla items carry the semantics Minecraft already teaches - a sugar cube is speed, a diamond
 * chestplate is armor toughness - while {@link UiIcon} glyphs cover what no item means. The exhaustive
 * switches pin coverage: extending the core vocabulary breaks the build until its icon exists here.
 */
public final class MountIcons {

    /** The fallback for an ability entry that carries no usable item icon. */
    public static final Icon ABILITY = Icon.vanilla("book");

    private MountIcons() {
    }

    /** The glyph of a mount stat. */
    public static Icon stat(MountStat stat) {
        // Vanilla glyphs come from the interned item cache, so repeated calls return the same
        // instance. Sheet glyphs are new records on each call.
        return switch (stat) {
            case MAX_HEALTH -> Icon.of(UiIcon.HEART);
            case MOVEMENT_SPEED -> Icon.vanilla("sugar");
            case JUMP_STRENGTH -> Icon.vanilla("rabbit_foot");
            case ARMOR -> Icon.vanilla("iron_chestplate");
            case ARMOR_TOUGHNESS -> Icon.vanilla("diamond_chestplate");
            case ATTACK_DAMAGE -> Icon.vanilla("iron_sword");
            case KNOCKBACK_RESISTANCE -> Icon.vanilla("shield");
            // Elytra also marks the FLIES trait, so flight wears one glyph across stats and
            // traits.
            case FLIGHT_SPEED -> Icon.vanilla("elytra");
            case SWIM_SPEED -> Icon.vanilla("prismarine_shard");
            case STAMINA -> Icon.of(UiIcon.STAMINA);
            case ABILITY_POWER -> Icon.vanilla("nether_star");
            case ABILITY_HASTE -> Icon.of(UiIcon.HOURGLASS);
        };
    }

    /**
     * The glyph of a species ability: its authored {@code icon} item id when present, the generic
     * ability icon otherwise.
     */
    public static Icon ability(AbilitySpec spec) {
        // An absent icon gives ABILITY. A present id that names no known item gives the fallback
        // item from Icon.item instead.
        return Icon.item(spec.icon(), ABILITY);
    }

    /**
     * The glyph of an ability entry straight off the catalog wire: the authored {@code icon} item
     * id when it parses as an id, the generic ability icon otherwise.
     */
    public static Icon ability(JsonObject entry) {
        JsonElement icon = entry.get("icon");
        // Skips a missing key and any non-primitive value, including JSON null, arrays and
        // objects.
        if (icon != null && icon.isJsonPrimitive()) {
            try {
                // A parsable id that names no known item still returns an item icon, the fallback
                // item, not ABILITY.
                return Icon.item(Id.parse(icon.getAsString(), "minecraft"));
            } catch (IllegalArgumentException ignored) {
                // A malformed id degrades to the generic glyph rather than a broken card.
            }
        }
        return ABILITY;
    }

    /** The glyph of a movement trait across every gallery that lists one. */
    public static Icon trait(MountFacts.Trait trait) {
        return switch (trait) {
            case FLIES -> Icon.vanilla("elytra");
            case GLIDES -> Icon.vanilla("phantom_membrane");
            case HOVERS -> Icon.vanilla("ghast_tear");
            case SWIMS_UNDERWATER -> Icon.vanilla("prismarine_shard");
            case WALKS_ON_WATER -> Icon.vanilla("lily_pad");
            case SWIMS_IN_LAVA -> Icon.vanilla("magma_cream");
            case WALKS_ON_LAVA -> Icon.of(UiIcon.LAVA);
            case CLIMBS_WALLS -> Icon.vanilla("ladder");
            case WALKS_ON_CEILINGS -> Icon.vanilla("cobweb");
            // Rabbit foot matches the JUMP_STRENGTH stat glyph.
            case AIR_JUMPS -> Icon.vanilla("rabbit_foot");
            case CHARGED_JUMP -> Icon.vanilla("slime_ball");
        };
    }

    /** The glyph of a rarity tier. */
    public static Icon rarity(MountFacts.Rarity rarity) {
        return switch (rarity) {
            case COMMON -> Icon.vanilla("iron_nugget");
            case UNCOMMON -> Icon.vanilla("emerald");
            case RARE -> Icon.vanilla("diamond");
            case VERY_RARE -> Icon.vanilla("amethyst_shard");
            // Barrier is shared with the NONE taming method.
            case NEVER -> Icon.vanilla("barrier");
        };
    }

    /** The calm-to-threat face of a temperament. */
    public static Icon temperament(MountDefinition.Temperament temperament) {
        return switch (temperament) {
            case PASSIVE -> Icon.of(UiIcon.FACE_PASSIVE);
            case NEUTRAL -> Icon.of(UiIcon.FACE_NEUTRAL);
            case DEFENSIVE -> Icon.of(UiIcon.FACE_DEFENSIVE);
            case HOSTILE -> Icon.of(UiIcon.FACE_HOSTILE);
        };
    }

    /**
     * The glyph of a taming method. For item taming the taming item is its own icon, with a golden
     * carrot when no item is given.
     */
    public static Icon taming(TamingSpec.Method method, Optional<Id> item) {
        return switch (method) {
            case TEMPER -> Icon.vanilla("saddle");
            // Only an absent item yields the golden carrot. An unknown id resolves to the fallback
            // item.
            case ITEM -> Icon.item(item, Icon.vanilla("golden_carrot"));
            case CHALLENGE -> Icon.vanilla("iron_sword");
            case RIDE_UNDERWATER -> Icon.vanilla("heart_of_the_sea");
            case NONE -> Icon.vanilla("barrier");
        };
    }

    /** The glyph of a wild verb, keyed by the verb id's path. */
    public static Icon wild(Id kind) {
        // Only the path is matched, so the same verb in any namespace gets the same glyph.
        return switch (kind.path()) {
            case "graze" -> Icon.vanilla("wheat");
            // Both verbs map to one glyph. Case labels must stay unique across the switch or it
            // does not compile.
            case "drink", "shake" -> Icon.of(UiIcon.WATER);
            case "burrow" -> Icon.vanilla("iron_shovel");
            case "bask" -> Icon.of(UiIcon.SUN);
            case "rest" -> Icon.vanilla("red_bed");
            case "call" -> Icon.vanilla("note_block");
            case "display" -> Icon.vanilla("poppy");
            case "perch" -> Icon.vanilla("oak_fence");
            case "roost" -> Icon.vanilla("hay_block");
            case "soar" -> Icon.vanilla("phantom_membrane");
            case "breach" -> Icon.vanilla("tropical_fish");
            case "hunt" -> Icon.vanilla("arrow");
            case "forage" -> Icon.vanilla("sweet_berries");
            case "hoard" -> Icon.vanilla("gold_nugget");
            // Iron sword is also the ATTACK_DAMAGE stat and the CHALLENGE taming method.
            case "spar" -> Icon.vanilla("iron_sword");
            case "blink" -> Icon.vanilla("ender_pearl");
            case "startle" -> Icon.of(UiIcon.QUESTION);
            case "tend" -> Icon.vanilla("bone_meal");
            case "weave" -> Icon.vanilla("string");
            case "gather" -> Icon.vanilla("honeycomb");
            case "wallow" -> Icon.vanilla("clay_ball");
            // An unknown verb degrades to the generic glyph rather than leaving a hole.
            default -> Icon.vanilla("spyglass");
        };
    }

    /** The glyph of a mount's seat set. */
    public static Icon seats() {
        // Icon interning makes this the same instance as the TEMPER taming glyph.
        return Icon.vanilla("saddle");
    }
}
