/*
 * Declares every setting of the mod's three TOML files as static descriptors, one nested class per
 * file. Server, Client and Balance each own a ConfigSchema and add their section comments and then
 * their settings to it while their static fields initialise, so registration follows the textual
 * order of each class. A setting carries its path, key, comment and default, plus bounds for
 * numbers; the live values are read back through a SettingsSource, as Balance.tuning does. The
 * per-season, per-integration and per-mount groups are generated by looping over Season,
 * IntegrationCatalog and MountCatalog, and are kept in read-only maps behind lookup methods.
 * Balance.tuning folds the balance values and the skill settings into one ProgressionTuning.
 */
package com.galvomex.fantasy.core.config;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.TemporaryBlockRule;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.integration.BiomeIntegration;
import com.galvomex.fantasy.core.integration.IntegrationCatalog;
import com.galvomex.fantasy.core.move.ControlStyle;
import com.galvomex.fantasy.core.progression.LevelCurve;
import com.galvomex.fantasy.core.progression.MountStat;
import com.galvomex.fantasy.core.progression.ProgressionTuning;
import com.galvomex.fantasy.core.progression.SkillResetMode;
import com.galvomex.fantasy.core.quest.QuestDialogue;
import com.galvomex.fantasy.core.quest.TextSpeed;
import com.galvomex.fantasy.core.quest.TrackerSize;
import com.galvomex.fantasy.core.revival.SpiritPlace;
import com.galvomex.fantasy.core.seat.DrivePermission;
import com.galvomex.fantasy.core.ui.HudAnchor;
import com.galvomex.fantasy.core.variant.Season;
import com.galvomex.fantasy.core.variant.SeasonWindow;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The mod's setting groups and their files: {@code fantasy-server.toml} (what the
 * server allows), {@code fantasy-balance.toml} (multipliers on every mount's
 * numbers) and {@code fantasy-client.toml} (this computer).
 *
 * <p>Every setting is defined here, with its section, key, comment, default and range.
 */
public final class FantasySettings {
    /**
     * Never instantiated. All state lives in static fields of Server, Client and Balance, and the
     * records declared here bundle the generated per-season, per-integration, per-mount and
     * per-HUD-piece settings.
     */
    private FantasySettings() {}

    /** {@code fantasy-server.toml}: what a player may do and what the server allows. */
    public static final class Server {
        /**
         * The schema that receives every Server section and setting. It must stay the first static
         * field of the class. Java initialises static fields and static blocks in textual order,
         * and the builder methods further down reach SCHEMA through method calls, which escape the
         * compiler's forward-reference check, so a later declaration would leave it null when they
         * run.
         */
        public static final ConfigSchema SCHEMA = new ConfigSchema(ConfigHistory.SERVER);

        // ---- Sections ------------------------------------------------------

        private static final List<String> RIDING = List.of("riding");
        /**
         * Section paths are lists of TOML table names, and a one-element list is a top-level table
         * such as [flight]. Each constant is handed both to the section registration in the static
         * block and to that section's setting constructors, so a section's comment and its
         * settings share one path object.
         */
        private static final List<String> FLIGHT = List.of("flight");
        private static final List<String> ABILITIES = List.of("abilities");
        private static final List<String> WHISTLE = List.of("whistle");
        private static final List<String> SHINY = List.of("shiny");
        private static final List<String> SEASONAL = List.of("seasonal");
        private static final List<String> LURE = List.of("lure");
        private static final List<String> PROGRESSION = List.of("progression");
        private static final List<String> ENCYCLOPEDIA = List.of("encyclopedia");
        private static final List<String> QUESTS = List.of("quests");
        /**
         * A two-element path nests one table in another. This one is [quests.earnMounts], a child
         * of [quests], and its keys enabled, riding, breeding and bondItems live there. [quests]
         * has its own, separate enabled key.
         */
        private static final List<String> EARN_MOUNTS = List.of("quests", "earnMounts");
        private static final List<String> TAMING = List.of("taming");
        private static final List<String> REVIVAL = List.of("revival");
        /**
         * The two revival child tables each hold a key named enabled, as do [flight], [quests],
         * [lure], [quests.earnMounts] and [integrations]. Keys repeat across paths throughout this
         * class, so a setting can only be told apart by path plus key.
         */
        private static final List<String> REVIVAL_DOWNED_AT = List.of("revival", "downed");
        private static final List<String> REVIVAL_SPIRIT_AT = List.of("revival", "spirit");
        private static final List<String> WILD = List.of("wild");
        private static final List<String> UPDATES = List.of("updates");
        private static final List<String> INTEGRATIONS = List.of("integrations");
        private static final List<String> MOUNTS = List.of("mounts");

        static {
            // Registers the fixed sections' comments before any setting is added. Each section
            // call returns an object with a further section method, which lets the calls chain.
            // The order here differs from the order settings are added below: encyclopedia and
            // quests are registered after seasonal here, but their settings are added before
            // taming. The [integrations.<id>] and [mounts.<name>] children are not registered
            // here; the builder methods register them much later.
            SCHEMA.section(RIDING, "Who may ride and drive mounts.")
                    .section(
                            FLIGHT,
                            "Rules for flying mounts. These only restrict what a mount's definition allows.")
                    .section(ABILITIES, "Server-wide switches for mount abilities.")
                    .section(
                            PROGRESSION,
                            "Mount levels, ability unlocks, stat growth and skill trees. To fine-tune the level"
                                    + " curve, the level cap, skill points or XP per activity, see"
                                    + " fantasy-balance.toml; to make single skills stronger or weaker, see"
                                    + " fantasy-skills.toml.")
                    .section(
                            TAMING,
                            "What taming gives a mount. How quickly mounts are tamed is in fantasy-balance.toml.")
                    .section(
                            REVIVAL,
                            "When a tamed mount falls: it is downed, and can be helped up; if no one comes in time"
                                    + " its spirit appears and its owner gets a Companion Memory to bring it back"
                                    + " with. taming.immortal overrides all of this.")
                    .section(REVIVAL_DOWNED_AT, "A downed mount, and helping it up.")
                    .section(REVIVAL_SPIRIT_AT, "A fallen mount's spirit, and bringing it back.")
                    .section(
                            WILD,
                            "What untamed mounts do on their own where they live: grazing, burrowing, howling,"
                                    + " hunting and more. Which behaviours a mount has is set in data packs (its"
                                    + " definition's wild block).")
                    .section(WHISTLE, "The Mount Whistle, which calls a tamed mount to follow you.")
                    .section(
                            SHINY,
                            "Shiny mounts: a rare look of their own (a new colour, glow, extra parts and an aura),"
                                    + " rolled once when a mount first spawns.")
                    .section(
                            LURE,
                            "Scent Lures: a Pheromone (brewed) mixed at a crafting table with one to three foods,"
                                    + " and optionally an Echo Shard, then placed on the ground. Every so often it"
                                    + " brings a wild mount that lives where it stands and eats every one of its"
                                    + " foods, under that mount's own spawn rules.")
                    .section(
                            SEASONAL,
                            "Seasonal looks: at times of the year some wild mounts spawn in a look of the season"
                                    + " (a new coat, extra parts, an aura, and abilities that look and sound the"
                                    + " part), rolled once when a mount first spawns and kept for life.");
            // Adds one [seasonal.<id>] section per season, in Season's declaration order, between
            // [seasonal] and [encyclopedia]. For a season whose id is s, the path is [seasonal, s]
            // and the comment is "The s looks.". The settings inside these sections are only added
            // when PER_SEASON initialises, so each section exists well before its contents.
            for (Season season : Season.values()) {
                SCHEMA.section(seasonPath(season), "The " + season.id() + " looks.");
            }
            // The chain restarts after the season loop, so these sections follow the per-season
            // ones in registration order. The integrations and mounts comments describe only the
            // parent tables; their generated children get their own comments from
            // buildPerIntegration and buildPerMount.
            SCHEMA.section(
                            ENCYCLOPEDIA,
                            "The Riders Encyclopedia: each player's guide to the mounts they have come across.")
                    .section(
                            QUESTS,
                            "Quests: the narrator (in the shipped quests Professor Thornquill, the wandering"
                                    + " bestiarist) writes to players in their Field Journal when they meet or tame"
                                    + " a mount, with tasks about it. Rewards and hints are scaled in"
                                    + " fantasy-balance.toml; the quests and the people in them are data"
                                    + " (data/<namespace>/fantasy_quest and fantasy_quest_speaker).")
                    .section(
                            EARN_MOUNTS,
                            "Earn mounts through their quests (off unless enabled is true). While on, a player"
                                    + " who hasn't finished one of a kind of mount's quests can still tame, saddle,"
                                    + " equip and whistle for one, but can't do what is switched on below until"
                                    + " they finish one. Mounts with no quests are never held back, and nothing is"
                                    + " while quests.enabled is false. A quest that asks the player to ride one or"
                                    + " raise one to a level opens that early, so a quest is never held back by"
                                    + " this.")
                    .section(
                            UPDATES,
                            "Whether a dedicated server says in its log when a new Fantasy Mounts is out.")
                    .section(
                            INTEGRATIONS,
                            "Other mods' biomes the mounts spawn in, when those mods are installed (a mod that"
                                    + " isn't changes nothing). Which of a mod's biomes each mount takes is set in"
                                    + " data packs: the biome tag #fantasy:integrations/<mod>/<mount>. How often"
                                    + " they spawn there is in fantasy-balance.toml. A change applies to the next"
                                    + " spawn, with no restart.")
                    .section(
                            MOUNTS,
                            "Per-mount switches. Each mount's stats can be scaled in fantasy-balance.toml; its"
                                    + " seats, foods, spawns and art are set in data packs"
                                    + " (data/<namespace>/fantasy_mount/<mount>.json and friends).");
        }

        // ---- Riding --------------------------------------------------------

        public static final Setting.Choice<DrivePermission> RIDER_PERMISSION =
                SCHEMA.add(
                        new Setting.Choice<>(
                                RIDING,
                                "riderPermission",
                                "Who may take a mount's driver seat: OWNER, TRUSTED (owner + trusted list) or ANYONE.",
                                DrivePermission.OWNER,
                                DrivePermission.class));
        /**
         * Default true. Two other settings name this one as a condition: riderPermission's TRUSTED
         * value, and revival.downed.trustedMayRevive, whose comment says it needs
         * riding.trustedRiders on.
         */
        public static final Setting.Bool TRUSTED_RIDERS =
                SCHEMA.add(
                        new Setting.Bool(
                                RIDING,
                                "trustedRiders",
                                "Let owners trust other players from the mount screen. Trusted players may open the"
                                        + " saddlebags and, with riderPermission TRUSTED, drive. Off: the list is hidden and"
                                        + " ignored.",
                                true));
        /**
         * Default true. Its comment makes this a server-wide gate on top of each seat's own data:
         * a pet or villager needs both this and a seat that permits it.
         */
        public static final Setting.Bool NON_PLAYER_PASSENGERS =
                SCHEMA.add(
                        new Setting.Bool(
                                RIDING,
                                "nonPlayerPassengers",
                                "Allow tamed pets and villagers on passenger seats that permit them.",
                                true));

        // ---- Flight --------------------------------------------------------

        public static final Setting.Bool FLIGHT_ENABLED =
                SCHEMA.add(
                        new Setting.Bool(FLIGHT, "enabled", "Allow mounts to fly at all.", true));
        /**
         * A Strings setting whose default is an immutable List.of holding two dimension ids, the
         * overworld and the End. The Nether is left out. Values are dimension ids written as
         * strings.
         */
        public static final Setting.Strings FLIGHT_DIMENSIONS =
                SCHEMA.add(
                        new Setting.Strings(
                                FLIGHT,
                                "allowedDimensions",
                                "Dimensions where mounts may fly (dimension ids).",
                                List.of("minecraft:overworld", "minecraft:the_end")));
        /**
         * A decimal Y bound, default 320.0, accepted from -64.0 to 4096.0. The lower bound is the
         * modern overworld's lowest build height, so even the minimum is a reachable Y.
         */
        public static final Setting.Decimal FLIGHT_MAX_ALTITUDE =
                SCHEMA.add(
                        new Setting.Decimal(
                                FLIGHT,
                                "maxAltitude",
                                "Highest Y a flying mount may climb to.",
                                320.0,
                                -64.0,
                                4096.0));
        /**
         * Measured in blocks per tick, default 1.8, range 0.1 to 4.0. At Minecraft's 20 ticks a
         * second, 1.8 is 36 blocks a second and the 4.0 ceiling is 80. Balance's stats.flightSpeed
         * multiplier says in its comment that it is still capped by this value.
         */
        public static final Setting.Decimal FLIGHT_MAX_SPEED =
                SCHEMA.add(
                        new Setting.Decimal(
                                FLIGHT,
                                "maxSpeed",
                                "Upper bound on any mount's flight speed, in blocks per tick (keep below chunk loading).",
                                1.8,
                                0.1,
                                4.0));
        /**
         * Whole seconds, default 10, range 0 to 600, which is ten minutes. Per its comment, only
         * damage from another player starts the lockout.
         */
        public static final Setting.Int FLIGHT_COMBAT_LOCKOUT =
                SCHEMA.add(
                        new Setting.Int(
                                FLIGHT,
                                "combatLockoutSeconds",
                                "Seconds a rider can't take off after taking damage from another player.",
                                10,
                                0,
                                600));
        /**
         * Default false. With the default, a flyer that runs out of stamina lands without fall
         * damage. Balance's stats.stamina and stats.staminaDrain decide how soon stamina runs out.
         */
        public static final Setting.Bool FLIGHT_FALL_ON_STALL =
                SCHEMA.add(
                        new Setting.Bool(
                                FLIGHT,
                                "fallDamageOnStall",
                                "If true, a mount that runs out of stamina takes fall damage when it lands.",
                                false));
        /**
         * Seconds of slow falling, default 10, range 0 to 60, where 0 gives none. Its comment
         * covers both a mount going down, which ties it to the revival settings, and a mount dying
         * outright.
         */
        public static final Setting.Int FLIGHT_DEATH_SLOW_FALL =
                SCHEMA.add(
                        new Setting.Int(
                                FLIGHT,
                                "deathSlowFallSeconds",
                                "Seconds of slow falling given to riders when their mount goes down or dies in the air (0: none).",
                                10,
                                0,
                                60));

        // ---- Abilities -----------------------------------------------------

        public static final Setting.Bool ALLOW_BLOCK_DAMAGE =
                SCHEMA.add(
                        new Setting.Bool(
                                ABILITIES,
                                "allowBlockDamage",
                                "Allow abilities to change blocks beyond temporary crusts: fire breath sets fire to what"
                                        + " it hits. Needs mobGriefing too; claim mods can still deny it.",
                                false));
        /**
         * Default false. Web shots are carved out into webShotPvP, so turning this on still leaves
         * web shots unable to hurt players until that switch is on too, and the reverse holds as
         * well.
         */
        public static final Setting.Bool ALLOW_PVP =
                SCHEMA.add(
                        new Setting.Bool(
                                ABILITIES,
                                "allowPvP",
                                "Allow mount abilities to damage other players (web shots have their own switch:"
                                        + " webShotPvP).",
                                false));
        /**
         * A key separate from allowPvP, default false. Its comment sends the web's hold time and
         * damage to data packs, as root_ticks and damage on fantasy:web_shot, rather than to this
         * file or to fantasy-balance.toml.
         */
        public static final Setting.Bool WEB_SHOT_PVP =
                SCHEMA.add(
                        new Setting.Bool(
                                ABILITIES,
                                "webShotPvP",
                                "Let web shots (the Giant Spider's) hold other players in place and hurt them. Separate"
                                        + " from allowPvP, so a server can allow one without the other. How long the web holds"
                                        + " and how much it hurts are set in data packs (root_ticks and damage on"
                                        + " fantasy:web_shot).",
                                false));
        /**
         * Blocks, default 500, range 0 to 10000. Only the reach is set here. How long the stew's
         * vision lasts is Balance's items.stewVisionSeconds, so this effect is tuned across two
         * files.
         */
        public static final Setting.Int GLOWING_VISION_RANGE =
                SCHEMA.add(
                        new Setting.Int(
                                ABILITIES,
                                "glowingVisionRange",
                                "Range in blocks of the Golden Carrot Stew's glowing vision.",
                                500,
                                0,
                                10000));
        /**
         * A Choice over TemporaryBlockRule, default WITH_MOB_GRIEFING. ALWAYS and NEVER ignore the
         * game rule in opposite directions. allowBlockDamage above covers the lasting changes;
         * this setting covers only blocks that fade.
         */
        public static final Setting.Choice<TemporaryBlockRule> TEMPORARY_BLOCKS =
                SCHEMA.add(
                        new Setting.Choice<>(
                                ABILITIES,
                                "temporaryBlocks",
                                "When abilities may place blocks that fade by themselves (frost-walk ice, lava crusts,"
                                        + " sky bridges, wisp lights, crystal and ice walls). WITH_MOB_GRIEFING: only while"
                                        + " the mobGriefing game rule is on. ALWAYS: whatever mobGriefing says (lava walking"
                                        + " and sky bridges keep working on servers that turn mob griefing off). NEVER: those"
                                        + " abilities run without their blocks. Claim mods can still deny a block either way.",
                                TemporaryBlockRule.WITH_MOB_GRIEFING,
                                TemporaryBlockRule.class));
        /**
         * The file key glowingMountsLightTheWorld differs from the field name MOUNT_LIGHT.
         * Renaming the field leaves the file alone; editing the key string changes what the file
         * holds. Default true.
         */
        public static final Setting.Bool MOUNT_LIGHT =
                SCHEMA.add(
                        new Setting.Bool(
                                ABILITIES,
                                "glowingMountsLightTheWorld",
                                "Glowing mounts (and wild ones whose behaviour glows) light up what is around them: an"
                                        + " invisible light block follows each one as it moves. Off: they still glow, but"
                                        + " light nothing, which spares a busy server those block and lighting updates.",
                                true));

        // ---- Progression ---------------------------------------------------

        public static final Setting.Bool PROGRESSION_ENABLED =
                SCHEMA.add(
                        new Setting.Bool(
                                PROGRESSION,
                                "enabled",
                                "Tamed mounts earn experience, level up, unlock abilities and learn skills. Off: every"
                                        + " ability is there from taming and nothing grows (progress is kept for when it is"
                                        + " turned back on).",
                                true));
        /**
         * Decimal, default 1.0, range 0.0 to 100.0, where 0 stops levelling. It stacks with
         * Balance's per-activity multipliers under [progression.xp] and with quests.mountXp. Going
         * by both comments, riding at 2.0 here and 1.5 there gives three times the shipped riding
         * XP.
         */
        public static final Setting.Decimal PROGRESSION_XP_MULTIPLIER =
                SCHEMA.add(
                        new Setting.Decimal(
                                PROGRESSION,
                                "xpMultiplier",
                                "Multiplies all experience mounts earn (2.0 levels them twice as fast, 0 stops levelling)."
                                        + " Quests' bond items are multiplied as they are handed out, and keep the worth"
                                        + " they show.",
                                1.0,
                                0.0,
                                100.0));
        /**
         * Default true. Per progression.enabled's comment, turning that off already grants every
         * ability from taming, so this switch only changes anything while progression is on.
         */
        public static final Setting.Bool PROGRESSION_LOCK_ABILITIES =
                SCHEMA.add(
                        new Setting.Bool(
                                PROGRESSION,
                                "lockAbilitiesByLevel",
                                "Abilities wait for the level they unlock at. Off: every ability from taming.",
                                true));
        /**
         * A Bool keyed statGrowth. Balance has a Decimal with the same key under [progression] in
         * fantasy-balance.toml. They are separate settings in separate schemas: this one turns
         * growth on or off, the other scales it, and 0 there also means no growth.
         */
        public static final Setting.Bool PROGRESSION_STAT_GROWTH =
                SCHEMA.add(
                        new Setting.Bool(
                                PROGRESSION,
                                "statGrowth",
                                "Mounts' stats rise a little with each level, as their definition says.",
                                true));
        /**
         * Default true. Per its comment, turning it off keeps learned skills stored but without
         * effect. How many points each level gives is Balance's progression.skillPointsPerLevel.
         */
        public static final Setting.Bool PROGRESSION_SKILL_TREES =
                SCHEMA.add(
                        new Setting.Bool(
                                PROGRESSION,
                                "skillTrees",
                                "Mounts earn skill points to spend in their skill tree. Off: learned skills have no effect.",
                                true));
        /**
         * A Choice over SkillResetMode, default RESPEC. respecCooldownSeconds below is described
         * only for RESPEC; under TONIC, unlearning goes only through a Renewal Tonic.
         */
        public static final Setting.Choice<SkillResetMode> PROGRESSION_SKILL_RESET_MODE =
                SCHEMA.add(
                        new Setting.Choice<>(
                                PROGRESSION,
                                "skillResetMode",
                                "How owners change learned skills. RESPEC: right-click learned skills on the mount's"
                                        + " profile to unlearn them, pick others, and press Save; then no skill can be"
                                        + " unlearned again until respecCooldownSeconds pass (a Renewal Tonic still resets"
                                        + " every skill at once, at any time). TONIC: only a Renewal Tonic, which resets"
                                        + " every skill at once.",
                                SkillResetMode.RESPEC,
                                SkillResetMode.class));
        /**
         * Seconds of game time, default 600 (ten minutes), range 0 to 604800. The ceiling is 7 ×
         * 24 × 3600, one week. 0 removes the wait, and learning a new skill never waits either
         * way.
         */
        public static final Setting.Int PROGRESSION_RESPEC_COOLDOWN =
                SCHEMA.add(
                        new Setting.Int(
                                PROGRESSION,
                                "respecCooldownSeconds",
                                "With skillResetMode RESPEC: seconds of game time after a mount's skills are changed"
                                        + " before any can be unlearned again (learning new ones never waits)."
                                        + " 0: no wait.",
                                600,
                                0,
                                604800));

        // ---- Encyclopedia --------------------------------------------------

        public static final Setting.Int ENCYCLOPEDIA_DISCOVERY_RANGE =
                SCHEMA.add(
                        new Setting.Int(
                                ENCYCLOPEDIA,
                                "discoveryRange",
                                "How close, in blocks, a mount must come in plain sight to fill in its encyclopedia"
                                        + " entry. Touching, riding or taming one always does.",
                                16,
                                4,
                                64));
        /**
         * Default false. Turning it on fills in every entry but still records discoveries, and
         * quests.lockEncyclopedia's comment names it as lifting that lock too.
         */
        public static final Setting.Bool ENCYCLOPEDIA_REVEAL_ALL =
                SCHEMA.add(
                        new Setting.Bool(
                                ENCYCLOPEDIA,
                                "revealAll",
                                "Every entry is filled in from the start, as a plain guide (discoveries are still"
                                        + " recorded).",
                                false));
        /**
         * Default true. The hint appears on each player's screen, but its switch sits in the
         * server file, so one value covers every player on the server.
         */
        public static final Setting.Bool ENCYCLOPEDIA_HINT =
                SCHEMA.add(
                        new Setting.Bool(
                                ENCYCLOPEDIA,
                                "discoveryHint",
                                "Tell players above the hotbar when they discover a mount, with the key that opens the"
                                        + " encyclopedia.",
                                true));
        /**
         * Default true. Turning it off hides the World Settings panel from non-hosts only. Its
         * comment notes that every client still receives the values it needs, so this setting
         * hides the panel, not the numbers.
         */
        public static final Setting.Bool ENCYCLOPEDIA_SHOW_WORLD_SETTINGS =
                SCHEMA.add(
                        new Setting.Bool(
                                ENCYCLOPEDIA,
                                "showWorldSettings",
                                "Players who don't host the world may open the World Settings panel (from the"
                                        + " encyclopedia, the mount screen, its key or /fantasysettings) to read these"
                                        + " rules, such as spawn chances and shiny odds, without changing anything."
                                        + " Off: only the host opens it. Every player's game still gets the values it"
                                        + " needs to play, so this hides the panel, not the numbers.",
                                true));

        // ---- Quests --------------------------------------------------------

        public static final Setting.Bool QUESTS_ENABLED =
                SCHEMA.add(
                        new Setting.Bool(
                                QUESTS,
                                "enabled",
                                "Quests and their narrator. Off: no introduction, no letters, no quest tracker, and no"
                                        + " quest NPCs or foes. Players' quest progress is kept for when quests are turned"
                                        + " back on.",
                                true));
        /**
         * Default true. It fires once per player, on their first join, and depends on
         * quests.enabled like everything in the quests section.
         */
        public static final Setting.Bool QUESTS_INTRODUCTION =
                SCHEMA.add(
                        new Setting.Bool(
                                QUESTS,
                                "introduction",
                                "Greet each player with the narrator's introduction (and its first quest) the first time"
                                        + " they join the world.",
                                true));
        /**
         * Default true. Turning it off changes how encounter objectives complete: reaching the
         * spot counts instead of dealing with a placed person or foe. Balance's quests.bossHealth
         * and quests.bossDamage scale the foes placed while it is on.
         */
        public static final Setting.Bool QUESTS_ENCOUNTERS =
                SCHEMA.add(
                        new Setting.Bool(
                                QUESTS,
                                "encounters",
                                "Let quests place their people and foes in the world: the narrator's camp, a captive to"
                                        + " rescue, a named foe. Off: such an objective counts once the player stands"
                                        + " where it would have been.",
                                true));
        /**
         * Default true, unlike the earnMounts master switch. Per its comment, three other
         * conditions show an entry in full anyway: quests.enabled off, encyclopedia.revealAll on,
         * or the mount switched off or without quests.
         */
        public static final Setting.Bool QUESTS_LOCK_ENCYCLOPEDIA =
                SCHEMA.add(
                        new Setting.Bool(
                                QUESTS,
                                "lockEncyclopedia",
                                "Keep a mount's Riders Encyclopedia entry to what anyone who met one could tell (its"
                                        + " picture, name, description, temperament, size and riders, and the player's own"
                                        + " field notes) until the player finishes one of the mount's quests: where it"
                                        + " lives, how to tame and breed it, how it rides, its abilities and stats open"
                                        + " then. How to tame one opens early once a quest asks the player to tame one."
                                        + " Mounts without quests, or switched off, show in full, and nothing is held"
                                        + " back while quests are off or encyclopedia.revealAll is on.",
                                true));

        // ---- Earn mounts ---------------------------------------------------

        public static final Setting.Bool EARN_MOUNTS_ENABLED =
                SCHEMA.add(
                        new Setting.Bool(
                                EARN_MOUNTS,
                                "enabled",
                                "Make players finish one of a kind of mount's quests before they may do what is switched"
                                        + " on below with mounts of that kind. Off: riding, breeding and bond items are"
                                        + " never held back, whatever the switches below say.",
                                false));
        /**
         * Default true, but its comment makes it apply only while earnMounts.enabled is true, and
         * that switch defaults to false. Passenger seats on someone else's mount and taming by
         * riding stay open even when this holds riding back.
         */
        public static final Setting.Bool EARN_MOUNTS_RIDING =
                SCHEMA.add(
                        new Setting.Bool(
                                EARN_MOUNTS,
                                "riding",
                                "Only while enabled is true: hold back riding. The player can't take the reins of a"
                                        + " tamed mount of the kind (its driver's seat; a passenger seat on someone"
                                        + " else's mount stays open). Checked as they get on. Taming one by riding it"
                                        + " still works.",
                                true));
        /**
         * Default true, gated by earnMounts.enabled like riding. It holds back feeding into love
         * mode for players who haven't earned the kind. mounts.<name>.allowBreeding, by contrast,
         * switches breeding off per mount for everyone.
         */
        public static final Setting.Bool EARN_MOUNTS_BREEDING =
                SCHEMA.add(
                        new Setting.Bool(
                                EARN_MOUNTS,
                                "breeding",
                                "Only while enabled is true: hold back breeding. The player can't feed mounts of the"
                                        + " kind into love mode.",
                                true));
        /**
         * Default true, gated like the two switches above. Bond items are the Bond Shards and
         * Crystals its comment names. Mounts still gain XP from following and fighting while these
         * are held back.
         */
        public static final Setting.Bool EARN_MOUNTS_BOND_ITEMS =
                SCHEMA.add(
                        new Setting.Bool(
                                EARN_MOUNTS,
                                "bondItems",
                                "Only while enabled is true: hold back bond items. The player can't give bond items"
                                        + " (Bond Shards and Crystals) to mounts of the kind; they still level up as"
                                        + " they follow and fight.",
                                true));

        // ---- Taming --------------------------------------------------------

        public static final Setting.Bool TAMED_IMMORTAL =
                SCHEMA.add(
                        new Setting.Bool(
                                TAMING,
                                "immortal",
                                "A mount can't be killed from the moment it is tamed: nothing harms it, and one that"
                                        + " falls out of the world is brought back. Only an operator's /kill still works."
                                        + " Wild mounts are mortal as ever.",
                                false));

        // ---- Revival: downed --------------------------------------------------

        public static final Setting.Bool REVIVAL_DOWNED =
                SCHEMA.add(
                        new Setting.Bool(
                                REVIVAL_DOWNED_AT,
                                "enabled",
                                "A tamed mount's killing blow downs it instead: it lies where it fell with a little"
                                    + " downed health, and its owner (or a trusted player) can help it up by"
                                    + " crouching and holding use on it. Off: a killing blow goes straight to its"
                                    + " spirit (or kills it, with spirits off too).",
                                true));
        /**
         * Seconds, default 300 (five minutes), range 10 to 3600. Going by the two revival
         * sections' comments, when it runs out the mount moves on to its spirit, or dies if
         * revival.spirit.enabled is false.
         */
        public static final Setting.Int REVIVAL_DOWNED_SECONDS =
                SCHEMA.add(
                        new Setting.Int(
                                REVIVAL_DOWNED_AT,
                                "seconds",
                                "How long a downed mount waits to be helped up before its spirit leaves its body.",
                                300,
                                10,
                                3600));
        /**
         * Percent of full health, default 30, range 5 to 100. A mount with 40 full health gets 12
         * downed health at the default. Per its comment, only blows from an attacker drain it.
         */
        public static final Setting.Int REVIVAL_DOWNED_HEALTH =
                SCHEMA.add(
                        new Setting.Int(
                                REVIVAL_DOWNED_AT,
                                "healthPercent",
                                "A downed mount's downed health, as a percent of its full health. Only blows from an"
                                    + " attacker take it; fire, lava, falls and drowning don't.",
                                30,
                                5,
                                100));
        /**
         * Percent of downed health, default 34, range 10 to 100. The fewest blows needed is 100
         * divided by this, rounded up. For example, 34 needs 3 blows (two take 68, leaving some),
         * 50 needs 2, 100 needs 1, and the minimum of 10 needs 10. An operator's /kill ignores the
         * cap.
         */
        public static final Setting.Int REVIVAL_DOWNED_MAX_HIT =
                SCHEMA.add(
                        new Setting.Int(
                                REVIVAL_DOWNED_AT,
                                "maxHitPercent",
                                "The most of a downed mount's downed health one blow can take, in percent: 34 means"
                                    + " it always takes at least three blows. An operator's /kill takes it all.",
                                34,
                                10,
                                100));
        /**
         * Seconds, default 2, range 0 to 10. During this window nothing drains downed health,
         * which keeps a multi-hit blow or a blast from downing the mount and finishing it at once.
         * 0 removes the window.
         */
        public static final Setting.Int REVIVAL_DOWNED_GRACE =
                SCHEMA.add(
                        new Setting.Int(
                                REVIVAL_DOWNED_AT,
                                "graceSeconds",
                                "Seconds after going down when nothing takes its downed health, so the blow or blast"
                                    + " that downed it can't finish it.",
                                2,
                                0,
                                10));
        /**
         * Decimal seconds, default 3.0, range 0.5 to 30.0. It is the only fractional timer in the
         * downed group, so half-second holds are possible.
         */
        public static final Setting.Decimal REVIVAL_DOWNED_REVIVE_SECONDS =
                SCHEMA.add(
                        new Setting.Decimal(
                                REVIVAL_DOWNED_AT,
                                "reviveSeconds",
                                "How long to crouch and hold use on a downed mount to help it up.",
                                3.0,
                                0.5,
                                30.0));
        /**
         * Percent of full health, default 50, range 1 to 100. It is separate from healthPercent
         * above: that sets the downed health while the mount is down, this sets its real health
         * once it stands. With 40 full health, 50 gives 20.
         */
        public static final Setting.Int REVIVAL_DOWNED_REVIVE_HEALTH =
                SCHEMA.add(
                        new Setting.Int(
                                REVIVAL_DOWNED_AT,
                                "reviveHealthPercent",
                                "The health a mount stands up with, as a percent of its full health.",
                                50,
                                1,
                                100));
        /**
         * Default true, but its comment also requires riding.trustedRiders. With that off there is
         * no trusted list, so only the owner can help the mount up.
         */
        public static final Setting.Bool REVIVAL_DOWNED_TRUSTED =
                SCHEMA.add(
                        new Setting.Bool(
                                REVIVAL_DOWNED_AT,
                                "trustedMayRevive",
                                "Players on a mount's trusted list may help it up too (with riding.trustedRiders"
                                    + " on). Off: its owner only.",
                                true));

        // ---- Revival: spirit ---------------------------------------------------

        public static final Setting.Bool REVIVAL_SPIRIT =
                SCHEMA.add(
                        new Setting.Bool(
                                REVIVAL_SPIRIT_AT,
                                "enabled",
                                "A mount no one helps up in time leaves a spirit, and its owner gets a Companion"
                                    + " Memory to bring it back with: the same mount, its looks, level, skills and"
                                    + " (keepGear) gear. Off: it dies.",
                                true));
        /**
         * A Choice over SpiritPlace, default SPAWN. The two distance settings below apply only to
         * SPAWN, per their comments; FALLEN and OWNER don't use them.
         */
        public static final Setting.Choice<SpiritPlace> REVIVAL_SPIRIT_PLACE =
                SCHEMA.add(
                        new Setting.Choice<>(
                                REVIVAL_SPIRIT_AT,
                                "appearsAt",
                                "Where the spirit appears: SPAWN (near its owner's bed or respawn anchor, else the"
                                    + " world spawn), FALLEN (where it went down) or OWNER (beside its owner, so the"
                                    + " Memory works at once).",
                                SpiritPlace.SPAWN,
                                SpiritPlace.class));
        /**
         * Blocks, default 8, range 0 to 64. It is bounded on its own, as spawnDistanceMax below
         * is. With both defaults the spirit appears 8 to 24 blocks from the spawn point.
         */
        public static final Setting.Int REVIVAL_SPIRIT_MIN_DISTANCE =
                SCHEMA.add(
                        new Setting.Int(
                                REVIVAL_SPIRIT_AT,
                                "spawnDistanceMin",
                                "With appearsAt SPAWN: the least distance in blocks from the spawn point the spirit"
                                    + " appears at.",
                                8,
                                0,
                                64));
        /**
         * Blocks, default 24, range 0 to 64. It has the same range as spawnDistanceMin and is
         * registered as a separate setting.
         */
        public static final Setting.Int REVIVAL_SPIRIT_MAX_DISTANCE =
                SCHEMA.add(
                        new Setting.Int(
                                REVIVAL_SPIRIT_AT,
                                "spawnDistanceMax",
                                "With appearsAt SPAWN: the most distance in blocks from the spawn point the spirit"
                                    + " appears at.",
                                24,
                                0,
                                64));
        /**
         * Blocks, default 8, range 0 to 32. It is measured from wherever the spirit appeared,
         * whichever place appearsAt chose.
         */
        public static final Setting.Int REVIVAL_SPIRIT_WANDER =
                SCHEMA.add(
                        new Setting.Int(
                                REVIVAL_SPIRIT_AT,
                                "wanderRadius",
                                "How far in blocks the spirit wanders from where it appeared.",
                                8,
                                0,
                                32));
        /**
         * Default true. Turning it off drops the saddle, armour and saddlebags where the body
         * faded, which under appearsAt SPAWN can be far from where the spirit waits.
         */
        public static final Setting.Bool REVIVAL_SPIRIT_KEEP_GEAR =
                SCHEMA.add(
                        new Setting.Bool(
                                REVIVAL_SPIRIT_AT,
                                "keepGear",
                                "The mount comes back with its saddle, armour and saddlebags. Off: they drop where"
                                    + " its body faded.",
                                true));
        /**
         * Default true. The registered whistle then works on the spirit the same way the Companion
         * Memory does.
         */
        public static final Setting.Bool REVIVAL_SPIRIT_WHISTLE =
                SCHEMA.add(
                        new Setting.Bool(
                                REVIVAL_SPIRIT_AT,
                                "whistle",
                                "The mount's registered whistle, used on its spirit, brings it back as its Memory does.",
                                true));
        /**
         * Percent of the XP the mount's current level needs, default 20, range 0 to 100. If that
         * level needs 200 XP, 20 takes off 40. Per its comment, XP never drops below the start of
         * the current level, so even 100 only empties the progress made within that level.
         */
        public static final Setting.Int REVIVAL_SPIRIT_XP_LOSS =
                SCHEMA.add(
                        new Setting.Int(
                                REVIVAL_SPIRIT_AT,
                                "xpLossPercent",
                                "XP a mount brought back from its spirit loses, as a percent of what its level needs."
                                    + " It never loses a level: XP stops at the start of the level it has.",
                                20,
                                0,
                                100));
        /**
         * Seconds, default 180 (three minutes), range 0 to 3600, where 0 gives no sickness. How
         * much slower the sickness makes the mount comes from sicknessSlowness.
         */
        public static final Setting.Int REVIVAL_SPIRIT_SICKNESS =
                SCHEMA.add(
                        new Setting.Int(
                                REVIVAL_SPIRIT_AT,
                                "sicknessSeconds",
                                "Seconds of Resurrection Sickness after coming back from its spirit: no abilities, and"
                                    + " slower (0: none).",
                                180,
                                0,
                                3600));
        /**
         * Percent, default 30, range 0 to 90. The cap at 90 means a sick mount always keeps at
         * least a tenth of its speed. At 30, a speed of 10 becomes 7.
         */
        public static final Setting.Int REVIVAL_SPIRIT_SLOWNESS =
                SCHEMA.add(
                        new Setting.Int(
                                REVIVAL_SPIRIT_AT,
                                "sicknessSlowness",
                                "How much slower Resurrection Sickness makes it, in percent.",
                                30,
                                0,
                                90));
        /**
         * Default true. This server switch covers both the HUD marker and the light column. Each
         * client also has its own hud.showSpiritMarker and revival.beam in fantasy-client.toml.
         */
        public static final Setting.Bool REVIVAL_SPIRIT_MARKER =
                SCHEMA.add(
                        new Setting.Bool(
                                REVIVAL_SPIRIT_AT,
                                "marker",
                                "Help owners find a downed mount or a spirit: the Spirit marker on the HUD and the"
                                    + " column of light only they see. Off: they find it on their own.",
                                true));
        /**
         * In-game days, default 0, range 0 to 3650, where 0 means never. With the default, an
         * unclaimed spirit waits indefinitely.
         */
        public static final Setting.Int REVIVAL_SPIRIT_FORGET =
                SCHEMA.add(
                        new Setting.Int(
                                REVIVAL_SPIRIT_AT,
                                "forgetAfterDays",
                                "In-game days after which a spirit no one brought back is gone for good (0: never).",
                                0,
                                0,
                                3650));

        // ---- Wild life ------------------------------------------------------

        public static final Setting.Bool WILD_BEHAVIORS =
                SCHEMA.add(
                        new Setting.Bool(
                                WILD,
                                "behaviors",
                                "Untamed mounts graze, burrow, bask, sleep, call, hunt and the rest on their own. Off:"
                                        + " they only wander and look around.",
                                true));
        /**
         * Default true. Its comment says the mobGriefing game rule must be on too. wild.hoarding
         * below also depends on this switch.
         */
        public static final Setting.Bool WILD_BLOCK_CHANGES =
                SCHEMA.add(
                        new Setting.Bool(
                                WILD,
                                "blockChanges",
                                "Let wild behaviours change the world as animals do: grazers eat grass down to dirt,"
                                        + " spiders spin webs that fade, treants and qilin grow plants, hoarders pick up"
                                        + " dropped items. Needs mobGriefing too; claim mods can still deny it.",
                                true));
        /**
         * Default true. Its comment excludes pets, named or leashed animals and players as prey,
         * whatever this is set to.
         */
        public static final Setting.Bool WILD_HUNTING =
                SCHEMA.add(
                        new Setting.Bool(
                                WILD,
                                "hunting",
                                "Let wild predators hunt small wild animals (never pets, named or leashed animals, or"
                                        + " players).",
                                true));
        /**
         * Default true. Turning it off keeps the foraging behaviour but removes the finds.
         */
        public static final Setting.Bool WILD_FORAGE_FINDS =
                SCHEMA.add(
                        new Setting.Bool(
                                WILD,
                                "forageFinds",
                                "Let foragers turn up small finds as they dig and root around (flint, berries, a "
                                        + "nugget, now and then raw iron or copper), left where they find them. Off: "
                                        + "they forage without finding anything.",
                                true));
        /**
         * Default true, but its comment also requires wild.blockChanges, so turning that off stops
         * hoarding too. Whether hoarded piles despawn is Balance's wild.hoardedItemsDespawn.
         */
        public static final Setting.Bool WILD_HOARDING =
                SCHEMA.add(
                        new Setting.Bool(
                                WILD,
                                "hoarding",
                                "Let hoarding mounts carry dropped items off to a pile of their own. Needs blockChanges"
                                        + " too.",
                                true));

        // ---- Whistle --------------------------------------------------------

        public static final Setting.Bool WHISTLE_ALLOWED =
                SCHEMA.add(
                        new Setting.Bool(
                                WHISTLE, "allowWhistle", "Should mounts obey the Mount Whistle.", true));
        /**
         * Default true. The immunity lasts only while the mount follows its whistle;
         * taming.immortal is the separate, lasting form.
         */
        public static final Setting.Bool WHISTLE_IMMUNE =
                SCHEMA.add(
                        new Setting.Bool(
                                WHISTLE,
                                "immuneWhileFollowing",
                                "Mount is immune to damage while following its whistle.",
                                true));
        /**
         * Decimal, default 1.0, range 0.0 to 10.0, so a server can make the whistle up to ten
         * times as loud for everyone. Each client then scales it by its own audio.whistle, which
         * tops out at 1.0.
         */
        public static final Setting.Decimal WHISTLE_VOLUME =
                SCHEMA.add(
                        new Setting.Decimal(
                                WHISTLE, "soundVolume", "Whistle sound volume (1.0 = 100%).", 1.0, 0.0, 10.0));
        /**
         * Blocks, default 2000.0, range 1.0 to 3.0E7. The ceiling is thirty million blocks, on the
         * order of Minecraft's world border. For a mount beyond this distance, recallAnywhere
         * decides what happens.
         */
        public static final Setting.Decimal WHISTLE_DISTANCE =
                SCHEMA.add(
                        new Setting.Decimal(
                                WHISTLE,
                                "maxDistance",
                                "Max blocks away a mount can be for whistle commands. The mount must be in the same"
                                        + " dimension and in a loaded area either way.",
                                2000.0,
                                1.0,
                                3.0E7));
        /**
         * Default true. The distance that triggers the teleport is Balance's
         * whistle.teleportDistance (8 to 256, default 24), so the switch and its distance live in
         * different files.
         */
        public static final Setting.Bool WHISTLE_TELEPORT =
                SCHEMA.add(
                        new Setting.Bool(
                                WHISTLE,
                                "teleport",
                                "A mount following its whistle teleports to its owner when it falls far behind (as"
                                        + " tamed wolves do). Off: it always walks or flies the whole way. The distance is"
                                        + " in fantasy-balance.toml.",
                                true));
        /**
         * Default true. While it is on, maxDistance no longer limits who hears: a mount beyond it,
         * in another dimension or unable to move is brought to its owner instead. Turning it off
         * restores the distance and loaded-area limits.
         */
        public static final Setting.Bool WHISTLE_RECALL =
                SCHEMA.add(
                        new Setting.Bool(
                                WHISTLE,
                                "recallAnywhere",
                                "The whistle calls its mount from anywhere: any distance, any dimension, an unloaded"
                                        + " chunk. A mount out of reach (beyond maxDistance, in another dimension, or"
                                        + " where it can't move) is brought to its owner's side and follows them."
                                        + " Off: only a mount within maxDistance in a loaded area hears it.",
                                true));

        // ---- Shiny ----------------------------------------------------------

        public static final Setting.Int SHINY_ODDS =
                SCHEMA.add(
                        new Setting.Int(
                                SHINY,
                                "odds",
                                "A mount is shiny 1 time in this many: wild, from a spawn egg, and bred unless"
                                        + " breedingOdds says otherwise. 0 turns shinies off, foals too.",
                                4096,
                                0,
                                1000000));
        /**
         * 1 in N, default 0, range 0 to 1000000. Unlike odds, 0 here does not mean never: it falls
         * back to shiny.odds, so by default a foal is shiny 1 time in 4096.
         */
        public static final Setting.Int SHINY_BREEDING_ODDS =
                SCHEMA.add(
                        new Setting.Int(
                                SHINY,
                                "breedingOdds",
                                "A bred foal is shiny 1 time in this many (parentOdds when a parent is shiny and they"
                                        + " are better). 0: the same as odds.",
                                0,
                                0,
                                1000000));
        /**
         * 1 in N, default 512, range 0 to 1000000, used only when it beats the foal's usual odds.
         * With odds at 4096, the default 512 applies to a shiny parent's foal. With breedingOdds
         * at 100, the usual odds are better, so 512 is skipped. 0 turns the bonus off.
         */
        public static final Setting.Int SHINY_PARENT_ODDS =
                SCHEMA.add(
                        new Setting.Int(
                                SHINY,
                                "parentOdds",
                                "A foal with a shiny parent is shiny 1 time in this many (used only when better than"
                                        + " a foal's usual odds). 0: foals of shinies have the usual odds.",
                                512,
                                0,
                                1000000));

        // ---- Scent Lure -----------------------------------------------------

        public static final Setting.Bool LURE_ENABLED =
                SCHEMA.add(
                        new Setting.Bool(
                                LURE,
                                "enabled",
                                "Whether placed Scent Lures bring mounts. Off: a lure does nothing (the Pheromone can"
                                        + " still be brewed and lures mixed).",
                                true));
        /**
         * A count, default 3, range 1 to 64. The floor of 1 means every placed lure has at least
         * one mount to bring before it is used up.
         */
        public static final Setting.Int LURE_BITES =
                SCHEMA.add(
                        new Setting.Int(
                                LURE,
                                "bites",
                                "How many mounts one Scent Lure brings before it is used up.",
                                3,
                                1,
                                64));
        /**
         * Seconds, default 60, range 5 to 3600, counting only while a player is near the lure.
         * maxDelaySeconds shares this range and is bounded separately; its comment says a max
         * below this min reads as the min.
         */
        public static final Setting.Int LURE_MIN_DELAY =
                SCHEMA.add(
                        new Setting.Int(
                                LURE,
                                "minDelaySeconds",
                                "The shortest wait between a lure's tries to bring a mount, while a player is near"
                                        + " it.",
                                60,
                                5,
                                3600));
        /**
         * Seconds, default 180, range 5 to 3600. Set to 30 while minDelaySeconds is 60, its
         * comment says it reads as 60, so every try then waits exactly 60 seconds.
         */
        public static final Setting.Int LURE_MAX_DELAY =
                SCHEMA.add(
                        new Setting.Int(
                                LURE,
                                "maxDelaySeconds",
                                "The longest wait between a lure's tries to bring a mount (below minDelaySeconds"
                                        + " reads as it).",
                                180,
                                5,
                                3600));
        /**
         * A multiplier, default 4, range 1 to 4096, where 1 means no boost. The ceiling equals the
         * default shiny.odds, so by the division its comment shows, a boost of 4096 at odds 4096
         * makes every lured mount shiny. Odds of 0 still mean no shinies.
         */
        public static final Setting.Int LURE_SHINY_BOOST =
                SCHEMA.add(
                        new Setting.Int(
                                LURE,
                                "shinyBoost",
                                "A lure mixed with an Echo Shard makes each mount it brings this many times as likely"
                                        + " to be shiny (at shiny.odds 4096, a boost of 4 makes it 1 in 1024). 1:"
                                        + " no boost. shiny.odds 0 still means no shinies.",
                                4,
                                1,
                                4096));
        /**
         * Blocks, default 24, range 0 to 128, where 0 removes the limit. It keeps lures from being
         * stacked in one spot.
         */
        public static final Setting.Int LURE_SPACING =
                SCHEMA.add(
                        new Setting.Int(
                                LURE,
                                "spacing",
                                "No Scent Lure may be placed within this many blocks of another, so lures can't be"
                                        + " stacked in one spot. 0: no limit.",
                                24,
                                0,
                                128));

        // ---- Seasonal looks -------------------------------------------------

        public static final Setting.Bool SEASONAL_ABILITY_TWISTS =
                SCHEMA.add(
                        new Setting.Bool(
                                SEASONAL,
                                "abilityTwists",
                                "A mount in a seasonal look also gets its look's ability twists: one of an ability's"
                                        + " status effects swapped for another of the same length and level (the"
                                        + " Halloween Doom Horse's Dread Neigh brings Darkness in place of Weakness)."
                                        + " Never stronger: damage, range and cooldowns don't change. Off: a look"
                                        + " changes only how its abilities look and sound.",
                                true));
        /**
         * Text, default America/New_York. Besides zone ids, its comment accepts the word local for
         * the server's own clock. Every season's start and end under [seasonal.<id>] is read in
         * this zone. PER_SEASON is initialised after this field, so those settings follow it in
         * registration order.
         */
        public static final Setting.Text SEASONAL_TIME_ZONE =
                SCHEMA.add(
                        new Setting.Text(
                                SEASONAL,
                                "timeZone",
                                "The time zone the seasons' dates are read in: when each season's looks begin and end,"
                                        + " and seasonal abilities. A zone id (America/New_York, the default, so every"
                                        + " server's seasons turn over together at midnight Eastern; Europe/London; UTC),"
                                        + " or \"local\" for this server's own clock.",
                                "America/New_York",
                                64));

        // ---- Per-season looks -----------------------------------------------

        private static List<String> seasonPath(Season season) {
            // The only place the [seasonal, id] path is built. Both the static block's section
            // loop and buildPerSeason call it, so a season's section and its settings land on the
            // same path. The literal "seasonal" is typed separately from the SEASONAL constant and
            // has to stay equal to it.
            return List.of("seasonal", season.id());
        }

        /**
         * Adds four settings per season to SCHEMA, in Season's declaration order, and keeps them
         * for season(). It runs once, from PER_SEASON's initialiser; a second call would pass
         * every season's settings to SCHEMA.add again.
         */
        private static Map<Season, SeasonSettings> buildPerSeason() {
            // An EnumMap keyed by Season, so iteration follows Season's declaration order and
            // every constant has an entry once the loop ends. season() therefore finds a value for
            // every season.
            Map<Season, SeasonSettings> map = new EnumMap<>(Season.class);
            for (Season season : Season.values()) {
                List<String> path = seasonPath(season);
                // Each season's default window supplies the start and end defaults, turned by
                // SeasonWindow.format into the MM-DD text the settings hold. The 5 passed after
                // each default matches the five characters of MM-DD.
                SeasonWindow window = season.defaultWindow();
                // Java evaluates constructor arguments left to right, so the four keys reach
                // SCHEMA in the order mode, start, end, odds, and reordering the arguments
                // reorders the registrations. The mode and odds comments splice in season.id().
                // odds takes its default from season.defaultOdds(), with a range of 0 to 1000000
                // where 0 means never.
                map.put(
                        season,
                        new SeasonSettings(
                                SCHEMA.add(
                                        new Setting.Choice<>(
                                                path,
                                                "mode",
                                                "When "
                                                        + season.id()
                                                        + " looks spawn: SEASONAL (from start to end, by the date in"
                                                        + " seasonal.timeZone), ALWAYS (all year) or OFF (never; mounts"
                                                        + " that have the look keep it).",
                                                Season.Mode.SEASONAL,
                                                Season.Mode.class)),
                                SCHEMA.add(
                                        new Setting.Text(
                                                path,
                                                "start",
                                                "First day of the season, MM-DD (month-day).",
                                                SeasonWindow.format(window.start()),
                                                5)),
                                SCHEMA.add(
                                        new Setting.Text(
                                                path,
                                                "end",
                                                "Last day of the season, MM-DD, included. An end before the start"
                                                        + " runs over the new year. A date that isn't a day of the"
                                                        + " year uses the default.",
                                                SeasonWindow.format(window.end()),
                                                5)),
                                SCHEMA.add(
                                        new Setting.Int(
                                                path,
                                                "odds",
                                                "While the season's looks spawn, a spawned mount that has a "
                                                        + season.id()
                                                        + " look (wild or from a spawn egg) is in it 1 time in this"
                                                        + " many. 0: never.",
                                                season.defaultOdds(),
                                                0,
                                                1000000))));
            }
            // A read-only view. The EnumMap underneath is referenced only through this view, so
            // the per-season map can't change once it is built.
            return Collections.unmodifiableMap(map);
        }

        /**
         * Declared after SEASONAL_TIME_ZONE and before UPDATE_CHECK, which fixes where the
         * per-season settings fall in SCHEMA's order. A static initialiser above this line that
         * called season() would fail, because PER_SEASON is still null at that point.
         */
        private static final Map<Season, SeasonSettings> PER_SEASON = buildPerSeason();

        /** The season's settings. */
        public static SeasonSettings season(Season season) {
            // A plain lookup. Every Season has an entry, so unlike integration() and mount() this
            // method has no unknown-key check.
            return PER_SEASON.get(season);
        }

        // ---- Updates --------------------------------------------------------

        public static final Setting.Bool UPDATE_CHECK =
                SCHEMA.add(
                        new Setting.Bool(
                                UPDATES,
                                "check",
                                "On a dedicated server: when it starts, and at most about twice a day, ask"
                                        + " mod-updates.example whether a newer Fantasy Mounts is out, and if so say so in"
                                        + " one line of the server log (players are never told). The request carries"
                                        + " only the mod's version. Off: never ask. Forge's and NeoForge's"
                                        + " versionCheck = false in config/fml.toml turns it off too.",
                                true));

        // ---- Integrations: other mods' biomes -------------------------------

        public static final Setting.Bool INTEGRATIONS_ENABLED =
                SCHEMA.add(
                        new Setting.Bool(
                                INTEGRATIONS,
                                "enabled",
                                "Mounts spawn in other mods' biomes as well as vanilla's. Off: only in the biomes"
                                        + " their own spawn data names.",
                                true));

        /**
         * Generates one [integrations.<id>] section with two settings for each catalog
         * integration, keyed by id. Unlike the seasonal tables, the section and its settings are
         * registered together here. The section comment is composed from the name, url and
         * Minecraft versions: name N, url U and versions a and b give "N (U), on Minecraft a, b.".
         */
        private static Map<String, IntegrationSettings> buildPerIntegration() {
            // The LinkedHashMap keeps IntegrationCatalog.all() order. Keys are id strings, so two
            // catalog entries with the same id would leave only the later one in the map.
            Map<String, IntegrationSettings> map = new LinkedHashMap<>();
            for (BiomeIntegration integration : IntegrationCatalog.all()) {
                List<String> path = List.of("integrations", integration.id());
                SCHEMA.section(
                        path,
                        integration.name()
                                + " ("
                                + integration.url()
                                + "), on Minecraft "
                                + String.join(", ", integration.minecraft())
                                + ".");
                // Arguments are evaluated left to right, so enabled registers before
                // excludedMounts. enabled defaults to true and excludedMounts to an empty list.
                // The comment's example list mixes a bare mount name with a namespaced id.
                map.put(
                        integration.id(),
                        new IntegrationSettings(
                                SCHEMA.add(
                                        new Setting.Bool(
                                                path,
                                                "enabled",
                                                "Mounts spawn in " + integration.name() + "'s biomes.",
                                                true)),
                                SCHEMA.add(
                                        new Setting.Strings(
                                                path,
                                                "excludedMounts",
                                                "Mounts that never spawn in "
                                                        + integration.name()
                                                        + "'s biomes, e.g. [\"sky_whale\", \"fantasy:moonwolf\"].",
                                                List.of()))));
            }
            // A read-only view built once, like the per-season map, with no other reference to the
            // map underneath.
            return Collections.unmodifiableMap(map);
        }

        /**
         * Initialised after INTEGRATIONS_ENABLED, so the master switch comes before every
         * per-integration setting in registration order.
         */
        private static final Map<String, IntegrationSettings> PER_INTEGRATION =
                buildPerIntegration();

        /** The integration's settings. */
        public static IntegrationSettings integration(BiomeIntegration integration) {
            // The lookup is by id string, not by object identity, so any BiomeIntegration that
            // carries a catalog id finds that entry.
            IntegrationSettings settings = PER_INTEGRATION.get(integration.id());
            // An id that was not in the catalog when PER_INTEGRATION was built is treated as a
            // caller error and reported with the id.
            if (settings == null) {
                throw new IllegalArgumentException("Not a catalog integration: " + integration.id());
            }
            return settings;
        }

        // ---- Per mount ------------------------------------------------------

        private static Map<MountType, MountSettings> buildPerMount() {
            // The LinkedHashMap keeps MountCatalog.all() order. Balance builds its own per-mount
            // map the same way, and Balance.tuning walks that one.
            Map<MountType, MountSettings> map = new LinkedHashMap<>();
            for (MountType type : MountCatalog.all()) {
                // The table is named with type.name(), while the lookup error in mount() reports
                // type.id().
                List<String> path = List.of("mounts", type.name());
                // The section comment turns underscores into spaces, so a name such as sky_whale
                // reads "Settings for the sky whale.".
                SCHEMA.section(
                        path,
                        "Settings for the " + type.name().replace('_', ' ') + ".");
                // Five settings per mount, registered left to right: enabled, wildSpawns,
                // maxRiders, allowBreeding, disabledAbilities. maxRiders runs 0 to 8, where 0
                // means the mount's own seat count. disabledAbilities defaults to an empty list of
                // ability id strings.
                map.put(
                        type,
                        new MountSettings(
                                SCHEMA.add(
                                        new Setting.Bool(
                                                path,
                                                "enabled",
                                                "If false, this mount can't be spawned, tamed or ridden and"
                                                        + " doesn't spawn naturally.",
                                                true)),
                                SCHEMA.add(
                                        new Setting.Bool(
                                                path, "wildSpawns", "Allow natural spawns in the wild.", true)),
                                SCHEMA.add(
                                        new Setting.Int(
                                                path,
                                                "maxRiders",
                                                "Cap on riders (0 = as many seats as the mount has).",
                                                0,
                                                0,
                                                8)),
                                SCHEMA.add(
                                        new Setting.Bool(path, "allowBreeding", "Allow breeding.", true)),
                                SCHEMA.add(
                                        new Setting.Strings(
                                                path,
                                                "disabledAbilities",
                                                "Ability ids to switch off for this mount, e.g."
                                                        + " [\"fantasy:frost_walk\"].",
                                                List.of()))));
            }
            // A read-only view over the locally built map.
            return Collections.unmodifiableMap(map);
        }

        /**
         * The last Server field that registers anything, so per-mount settings come after every
         * integration setting in SCHEMA's order.
         */
        private static final Map<MountType, MountSettings> PER_MOUNT = buildPerMount();

        /**
         * Not instantiable; Server is reached only through its static members.
         */
        private Server() {}

        /** The mount's settings. */
        public static MountSettings mount(MountType type) {
            // Keyed by the MountType itself, so the lookup relies on MountType's equality. A type
            // that was not in MountCatalog.all() when PER_MOUNT was built throws below.
            MountSettings settings = PER_MOUNT.get(type);
            if (settings == null) {
                throw new IllegalArgumentException("Not a catalog mount: " + type.id());
            }
            return settings;
        }
    }

    /** A season's mode, dates and odds. */
    public record SeasonSettings(
            Setting.Choice<Season.Mode> mode,
            Setting.Text start,
            Setting.Text end,
            Setting.Int odds) {}

    /** Whether mounts spawn in an integration's biomes, and which never do. */
    public record IntegrationSettings(
            Setting.Bool enabled, Setting.Strings excludedMounts) {}

    /** One mount type's switches. */
    public record MountSettings(
            Setting.Bool enabled,
            Setting.Bool wildSpawns,
            Setting.Int maxRiders,
            Setting.Bool allowBreeding,
            Setting.Strings disabledAbilities) {}

    /** {@code fantasy-client.toml}: settings for this computer. */
    public static final class Client {
        /**
         * The client schema. It comes first for the same reason as Server's: the static block and
         * hudPlace both use it while the class initialises.
         */
        public static final ConfigSchema SCHEMA = new ConfigSchema(ConfigHistory.CLIENT);

        // ---- Sections ------------------------------------------------------

        private static final List<String> RIDING = List.of("riding");
        private static final List<String> AUDIO = List.of("audio");
        private static final List<String> HUD = List.of("hud");
        /**
         * The nested [hud.abilities], [hud.level], [hud.stamina] and [hud.spirit] tables. Each
         * holds the four placement keys that hudPlace adds, and [hud.abilities] also holds
         * vertical.
         */
        private static final List<String> HUD_ABILITIES_AT = List.of("hud", "abilities");
        private static final List<String> HUD_LEVEL_AT = List.of("hud", "level");
        private static final List<String> HUD_STAMINA_AT = List.of("hud", "stamina");
        private static final List<String> HUD_SPIRIT_AT = List.of("hud", "spirit");
        private static final List<String> REVIVAL = List.of("revival");
        private static final List<String> WHISTLE = List.of("whistle");
        private static final List<String> SHINY = List.of("shiny");
        private static final List<String> SEASONAL = List.of("seasonal");
        private static final List<String> UI = List.of("ui");
        private static final List<String> QUESTS = List.of("quests");
        private static final List<String> KEYS = List.of("keys");
        private static final List<String> UPDATES = List.of("updates");

        static {
            // Registers section comments before any setting. The REVIVAL section comes after SHINY
            // and SEASONAL in this chain, although its one setting, beam, is declared before
            // theirs.
            SCHEMA.section(RIDING, "How riding feels on this computer.")
                    .section(
                            AUDIO,
                            "Volume of the mod's sounds by kind, on top of the game's own volume sliders (1.0 ="
                                    + " full, 0 = silent). Mounts are under the game's Friendly Creatures slider, the"
                                    + " whistle under Players.")
                    .section(
                            HUD,
                            "The mount HUD: the ability tiles, the mount's level and a flying mount's stamina. The"
                                    + " HUD editor (the HUD button in the mount profile, the theme picker or the Edit"
                                    + " HUD key) moves, turns and hides each piece.")
                    .section(HUD_ABILITIES_AT, "Where the ability tiles are.")
                    .section(HUD_LEVEL_AT, "Where the mount's level is.")
                    .section(HUD_STAMINA_AT, "Where the stamina bar is.")
                    .section(
                            HUD_SPIRIT_AT,
                            "Where the Spirit marker is: it points the way to one of your mounts that is down, or"
                                    + " to its spirit.")
                    .section(WHISTLE, "How the Mount Whistle shows where its mount is.")
                    .section(SHINY, "How shiny mounts announce themselves.")
                    .section(SEASONAL, "Seasonal looks (Halloween and the like) on this computer.")
                    .section(REVIVAL, "How a fallen mount's spirit is shown to you.")
                    .section(UI, "How the mod's screens look.")
                    .section(
                            QUESTS,
                            "The quest tracker on the screen and the narrator's letters. The HUD editor (the Field"
                                    + " Journal's Quest tracker button) moves, resizes, minimizes and hides the"
                                    + " tracker too.")
                    .section(KEYS, "The mod's key bindings.")
                    .section(UPDATES, "Whether the game tells you when a new Fantasy Mounts is out.");
        }

        // ---- Riding --------------------------------------------------------

        public static final Setting.Bool PASSENGER_FREE_LOOK =
                SCHEMA.add(
                        new Setting.Bool(
                                RIDING,
                                "passengerFreeLook",
                                "Let passengers look around freely where the seat allows it.",
                                true));
        /**
         * A Choice over ControlStyle, default LOOK. It lives in the client file, so each rider on
         * a server picks their own style.
         */
        public static final Setting.Choice<ControlStyle> FLIGHT_CONTROLS =
                SCHEMA.add(
                        new Setting.Choice<>(
                                RIDING,
                                "flightControlStyle",
                                "LOOK: fly where you look (like the happy ghast). KEYS: jump ascends, the descend key"
                                        + " descends, and looking around doesn't steer.",
                                ControlStyle.LOOK,
                                ControlStyle.class));
        /**
         * Default false, so the first-person camera follows the mount's bob unless a player turns
         * this on.
         */
        public static final Setting.Bool REDUCE_CAMERA_MOTION =
                SCHEMA.add(
                        new Setting.Bool(
                                RIDING,
                                "reduceMountCameraMotion",
                                "Keep the first-person camera steady instead of following the mount's bob.",
                                false));
        /**
         * Decimal from 0.0 to 1.0, default 1.0 for full motion. Its comment recommends 0 when
         * another mod animates riders; values in between scale how much riders move.
         */
        public static final Setting.Decimal RIDER_MOTION =
                SCHEMA.add(
                        new Setting.Decimal(
                                RIDING,
                                "riderMotion",
                                "How much riders move with their mount: carried by its stride, rearing, flight and swimming,"
                                        + " and leaning with its speed and turns. 0 sits riders still on the saddle, as"
                                        + " vanilla does (use it if another mod animates riders).",
                                1.0,
                                0.0,
                                1.0));
        /**
         * From 0.0 to 1.0, default 1.0. Its comment says vanilla's Distortion Effects slider
         * scales it too, so 0.5 here with that slider at half gives roughly a quarter of the full
         * shake.
         */
        public static final Setting.Decimal ABILITY_CAMERA_SHAKE =
                SCHEMA.add(
                        new Setting.Decimal(
                                RIDING,
                                "abilityCameraShake",
                                "How hard powerful abilities, like the Doom Horse's flaming charge, shake the camera: 0"
                                        + " turns it off, 1 is full strength. Vanilla's Distortion Effects slider scales it"
                                        + " too.",
                                1.0,
                                0.0,
                                1.0));
        /**
         * Default true. Third-person view only.
         */
        public static final Setting.Bool BIG_MOUNT_CAMERA_ZOOM =
                SCHEMA.add(
                        new Setting.Bool(
                                RIDING,
                                "bigMountCameraZoom",
                                "Pull the third-person camera back on large mounts.",
                                true));
        /**
         * Default true. Per its comment, the player's earlier view comes back once there is room
         * again.
         */
        public static final Setting.Bool TIGHT_SPOT_FIRST_PERSON =
                SCHEMA.add(
                        new Setting.Bool(
                                RIDING,
                                "tightSpotFirstPerson",
                                "Switch a third-person view to first person in tight spots while riding: ducking into"
                                        + " the saddle under a low ceiling (a cave, a tunnel), or with no room behind your"
                                        + " head for the camera. Your view comes back once there is room again.",
                                true));
        /**
         * Default false: the attack key swings the player, and modifier plus attack commands the
         * mount. Turning it on swaps those roles. The modifier falls back to the Sprint key until
         * Mount attack modifier is bound.
         */
        public static final Setting.Bool ATTACK_KEY_COMMANDS_MOUNT =
                SCHEMA.add(
                        new Setting.Bool(
                                RIDING,
                                "attackKeyCommandsMount",
                                "While driving, the attack key makes your mount attack (with its attack animation)"
                                        + " instead of you swinging; hold the Mount attack modifier key and attack to swing"
                                        + " yourself. Off: you swing as normal, and modifier + attack makes the mount attack."
                                        + " The modifier is whatever key Sprint is on unless you bind Mount attack modifier"
                                        + " in Controls.",
                                false));

        // ---- Audio ---------------------------------------------------------

        public static final Setting.Decimal VOLUME_CALLS =
                SCHEMA.add(
                        new Setting.Decimal(
                                AUDIO,
                                "mountCalls",
                                "Mounts' calls: the neighs, roars and chirps they make now and then, and wild mounts'"
                                        + " howls and trumpeting.",
                                1.0,
                                0.0,
                                1.0));
        /**
         * From 0.0 to 1.0, default 1.0. It covers everything a mount makes except its occasional
         * calls, which mountCalls above controls. A dying mount's last cry and far-off ability
         * hits keep the game's own volume whatever this says.
         */
        public static final Setting.Decimal VOLUME_MOUNTS =
                SCHEMA.add(
                        new Setting.Decimal(
                                AUDIO,
                                "mountSounds",
                                "Everything else mounts make themselves: steps, wings, jumps, hurt cries, their abilities"
                                        + " and what wild mounts get up to. A dying mount's last cry and an ability's hit"
                                        + " far off keep the game's own volume.",
                                1.0,
                                0.0,
                                1.0));
        /**
         * From 0.0 to 1.0, applied on top of the server's whistle.soundVolume (0 to 10). A server
         * value of 2.0 with a client value of 0.5 plays the whistle at its base loudness for this
         * player.
         */
        public static final Setting.Decimal VOLUME_WHISTLE =
                SCHEMA.add(
                        new Setting.Decimal(
                                AUDIO,
                                "whistle",
                                "The Mount Whistle (the server sets how loud it is for everyone; this scales it for you).",
                                1.0,
                                0.0,
                                1.0));
        /**
         * From 0.0 to 1.0, default 1.0. The shiny chime counts here, not under mountSounds.
         */
        public static final Setting.Decimal VOLUME_MILESTONES =
                SCHEMA.add(
                        new Setting.Decimal(
                                AUDIO,
                                "milestones",
                                "Level-ups, learned skills and skill resets, and the chime of a shiny mount.",
                                1.0,
                                0.0,
                                1.0));
        /**
         * From 0.0 to 1.0, default 1.0. It covers only sounds in the mod's own screens.
         */
        public static final Setting.Decimal VOLUME_INTERFACE =
                SCHEMA.add(
                        new Setting.Decimal(
                                AUDIO,
                                "interface",
                                "Clicks and page turns in the mod's screens.",
                                1.0,
                                0.0,
                                1.0));
        /**
         * From 0.0 to 1.0, default 1.0. At 0 the text still writes out at quests.textSpeed, just
         * silently.
         */
        public static final Setting.Decimal VOLUME_DIALOGUE =
                SCHEMA.add(
                        new Setting.Decimal(
                                AUDIO,
                                "dialogue",
                                "The soft voice the dialogue box gives a line as it writes it out (0 writes in"
                                        + " silence).",
                                1.0,
                                0.0,
                                1.0));

        // ---- Mount HUD -----------------------------------------------------

        private static HudPlace hudPlace(List<String> section, String usual) {
            // Adds the four placement keys moved, anchor, x and y to the given section, in that
            // order, and bundles them. The usual text is spliced into moved's comment, so
            // hudPlace(HUD_LEVEL_AT, "beside the hotbar") writes "false: in its usual place,
            // beside the hotbar.". Every piece's anchor defaults to BOTTOM_CENTER, and x and y
            // default to 0 within -4000 to 4000. Calling it twice for one section would add the
            // same keys again.
            return new HudPlace(
                    SCHEMA.add(
                            new Setting.Bool(
                                    section,
                                    "moved",
                                    "Whether this piece was moved in the HUD editor. false: in its usual place, "
                                            + usual
                                            + ".",
                                    false)),
                    SCHEMA.add(
                            new Setting.Choice<>(
                                    section,
                                    "anchor",
                                    "Once moved, the point of the screen it keeps to as the window changes size: a"
                                            + " corner (TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT), the middle"
                                            + " of a side (TOP_CENTER, MIDDLE_LEFT, MIDDLE_RIGHT, BOTTOM_CENTER) or"
                                            + " CENTER.",
                                    HudAnchor.BOTTOM_CENTER,
                                    HudAnchor.class)),
                    SCHEMA.add(
                            new Setting.Int(
                                    section,
                                    "x",
                                    "Once moved, pixels from the side of the screen it keeps to (from the centre"
                                            + " line, negative to the left, when it keeps to the middle).",
                                    0,
                                    -4000,
                                    4000)),
                    SCHEMA.add(
                            new Setting.Int(
                                    section,
                                    "y",
                                    "Once moved, pixels from the top or bottom of the screen it keeps to (from"
                                            + " the centre line, negative upwards, when it keeps to the middle).",
                                    0,
                                    -4000,
                                    4000)));
        }

        /**
         * Default true. Turning it off hides every piece, whatever the per-piece show switches
         * below say.
         */
        public static final Setting.Bool HUD_ENABLED =
                SCHEMA.add(
                        new Setting.Bool(
                                HUD,
                                "enabled",
                                "Show the mount HUD while riding (false hides every piece of it at once).",
                                true));
        /**
         * Default true. This and the other show switches only decide visibility; the matching
         * HudPlace decides position.
         */
        public static final Setting.Bool HUD_STAMINA =
                SCHEMA.add(
                        new Setting.Bool(
                                HUD, "showStamina", "Show the stamina bar of a flying mount.", true));
        /**
         * Default true. Cooldowns and key labels are drawn on the tiles this switch shows.
         */
        public static final Setting.Bool HUD_ABILITIES =
                SCHEMA.add(
                        new Setting.Bool(
                                HUD,
                                "showAbilities",
                                "Show the ability tiles with their keys and cooldowns.",
                                true));
        /**
         * Default true. The level and its progress bar are one piece with one placement, in
         * [hud.level].
         */
        public static final Setting.Bool HUD_LEVEL =
                SCHEMA.add(
                        new Setting.Bool(
                                HUD,
                                "showLevel",
                                "Show your mount's level, with its progress to the next one under it.",
                                true));
        /**
         * Default true. A transient hint that has no placement of its own.
         */
        public static final Setting.Bool HUD_SEAT_HINT =
                SCHEMA.add(
                        new Setting.Bool(
                                HUD,
                                "seatHint",
                                "When boarding a mount with several seats, show how to switch seats.",
                                true));
        /**
         * Field initialisers run in textual order, so the four [hud.abilities] placement keys
         * register here, after seatHint and before vertical.
         */
        public static final HudPlace HUD_ABILITIES_PLACE =
                hudPlace(HUD_ABILITIES_AT, "in a row beside the hotbar");
        /**
         * Default false, which lays the tiles out in a row. It is stored in [hud.abilities] beside
         * that piece's placement keys.
         */
        public static final Setting.Bool HUD_ABILITIES_VERTICAL =
                SCHEMA.add(
                        new Setting.Bool(
                                HUD_ABILITIES_AT,
                                "vertical",
                                "Stack the ability tiles in a column instead of a row.",
                                false));
        /**
         * Placement for the level piece, in [hud.level].
         */
        public static final HudPlace HUD_LEVEL_PLACE = hudPlace(HUD_LEVEL_AT, "beside the hotbar");
        /**
         * Placement for the stamina bar, in [hud.stamina]. Its usual place is where the experience
         * bar sits.
         */
        public static final HudPlace HUD_STAMINA_PLACE =
                hudPlace(HUD_STAMINA_AT, "over the hotbar, in the experience bar's place");
        /**
         * The show switch sits in [hud] with the other show switches, while its placement lives in
         * [hud.spirit]. The server's revival.marker, default true, has to allow the marker too.
         */
        public static final Setting.Bool HUD_SPIRIT =
                SCHEMA.add(
                        new Setting.Bool(
                                HUD,
                                "showSpiritMarker",
                                "Show the Spirit marker while one of your mounts is down or waiting as a spirit:"
                                    + " where it is, the way there, and how to bring it back once you arrive.",
                                true));
        /**
         * Its usual place is under the quest tracker. The tracker is positioned by the
         * quests.tracker keys below, not by a HudPlace.
         */
        public static final HudPlace HUD_SPIRIT_PLACE =
                hudPlace(HUD_SPIRIT_AT, "at the top left, under the quest tracker");

        // ---- Revival -------------------------------------------------------

        public static final Setting.Bool REVIVAL_BEAM =
                SCHEMA.add(
                        new Setting.Bool(
                                REVIVAL,
                                "beam",
                                "Show the column of light over your mount's spirit (and over it while it is down),"
                                    + " seen as far as your render distance. Only you see yours.",
                                true));

        // ---- Shiny ----------------------------------------------------------

        public static final Setting.Bool SHINY_REVEAL =
                SCHEMA.add(
                        new Setting.Bool(
                                SHINY,
                                "reveal",
                                "Play a chime and a burst of sparkles when a shiny mount comes into view.",
                                true));

        // ---- Seasonal looks -------------------------------------------------

        public static final Setting.Bool SEASONAL_SHOW_LOOKS =
                SCHEMA.add(
                        new Setting.Bool(
                                SEASONAL,
                                "showLooks",
                                "Draw mounts in their seasonal looks (Halloween and the like): coat, extra parts,"
                                        + " aura and figures riding along. Off: they are drawn in their plain coats on"
                                        + " this computer; nothing changes on the server or for other players.",
                                true));

        // ---- Whistle --------------------------------------------------------

        public static final Setting.Bool WHISTLE_SLOT_INFO =
                SCHEMA.add(
                        new Setting.Bool(
                                WHISTLE,
                                "showOnSlot",
                                "Show the registered mount's icon on the whistle in inventory and hotbar slots. The"
                                        + " tooltip says where the mount is.",
                                true));

        // ---- UI ------------------------------------------------------------

        public static final Setting.Text THEME =
                SCHEMA.add(
                        new Setting.Text(
                                UI,
                                "theme",
                                "The look of the mount profile, skill tree, Riders Encyclopedia, mount screen and HUD:"
                                        + " fantasy:starlit, fantasy:overworld, fantasy:wildwood, fantasy:vanilla (themes off,"
                                        + " plain Minecraft style), or a theme a resource pack adds (namespace:name). The theme"
                                        + " picker in game changes it too.",
                                "fantasy:starlit",
                                128));

        // ---- Quests ----------------------------------------------------------

        public static final Setting.Bool QUEST_TRACKER =
                SCHEMA.add(
                        new Setting.Bool(
                                QUESTS,
                                "tracker",
                                "Show the quest tracker: the tracked quest's stage, objectives and where to go.",
                                true));
        /**
         * Default false. Per the quests section comment, the HUD editor can change it as well.
         */
        public static final Setting.Bool QUEST_TRACKER_MINIMIZED =
                SCHEMA.add(
                        new Setting.Bool(
                                QUESTS,
                                "trackerMinimized",
                                "Show the tracker as one line: the quest and how far along it is.",
                                false));
        /**
         * A Choice over TrackerSize, default MEDIUM. The Spirit marker is sized together with the
         * tracker.
         */
        public static final Setting.Choice<TrackerSize> QUEST_TRACKER_SIZE =
                SCHEMA.add(
                        new Setting.Choice<>(
                                QUESTS,
                                "trackerSize",
                                "How big the tracker and its text are drawn, and the Spirit marker with"
                                        + " them: SMALL, MEDIUM or LARGE (the GUI scale). Each keeps the text crisp,"
                                        + " so at a low GUI scale two of them can look the same.",
                                TrackerSize.MEDIUM,
                                TrackerSize.class));
        /**
         * Default TOP_LEFT, unlike the HudPlace anchors, which default to BOTTOM_CENTER. It takes
         * the same anchor values, but the tracker has no moved flag, so its position always
         * applies.
         */
        public static final Setting.Choice<HudAnchor> QUEST_TRACKER_ANCHOR =
                SCHEMA.add(
                        new Setting.Choice<>(
                                QUESTS,
                                "trackerAnchor",
                                "The point of the screen the tracker keeps to as the window changes size: a"
                                        + " corner (TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT), the middle of"
                                        + " a side (TOP_CENTER, MIDDLE_LEFT, MIDDLE_RIGHT, BOTTOM_CENTER) or"
                                        + " CENTER.",
                                HudAnchor.TOP_LEFT,
                                HudAnchor.class));
        /**
         * Pixels, default 4, range -4000 to 4000, measured from the anchored side, or from the
         * centre line with negatives to the left for middle anchors. With TOP_LEFT and both
         * offsets at 4, the tracker sits four pixels in from the top-left corner.
         */
        public static final Setting.Int QUEST_TRACKER_X =
                SCHEMA.add(
                        new Setting.Int(
                                QUESTS,
                                "trackerX",
                                "Pixels between the tracker and the side of the screen it keeps to (from the"
                                        + " centre line, negative to the left, when it keeps to the middle).",
                                4,
                                -4000,
                                4000));
        /**
         * Same range and default as trackerX. Negative values move the tracker up only for middle
         * anchors.
         */
        public static final Setting.Int QUEST_TRACKER_Y =
                SCHEMA.add(
                        new Setting.Int(
                                QUESTS,
                                "trackerY",
                                "Pixels between the tracker and the top or bottom of the screen it keeps to"
                                        + " (from the centre line, negative upwards, when it keeps to the"
                                        + " middle).",
                                4,
                                -4000,
                                4000));
        /**
         * A Choice over QuestDialogue, default ALL. Every value keeps letters waiting in the Field
         * Journal; the values differ only in what opens by itself.
         */
        public static final Setting.Choice<QuestDialogue> QUEST_DIALOGUE =
                SCHEMA.add(
                        new Setting.Choice<>(
                                QUESTS,
                                "dialogue",
                                "Which quest dialogue comes to you. ALL: the narrator's letters open by themselves"
                                        + " when it is safe (on the ground, not fighting, no screen open), and people speak"
                                        + " when you talk to them. NOTIFY_ONLY: the tracker tells you of new letters and the"
                                        + " Field Journal key opens them; only the introduction opens by itself. NPCS_ONLY:"
                                        + " the narrator stays quiet, even for the introduction. OFF: no dialogue opens, not"
                                        + " even when you talk to people. Letters always wait in the Field Journal.",
                                QuestDialogue.ALL,
                                QuestDialogue.class));
        /**
         * A Choice over TextSpeed, default NORMAL. A click always finishes the current line,
         * whatever the speed.
         */
        public static final Setting.Choice<TextSpeed> QUEST_TEXT_SPEED =
                SCHEMA.add(
                        new Setting.Choice<>(
                                QUESTS,
                                "textSpeed",
                                "How fast the dialogue box writes out a line (a click always finishes it).",
                                TextSpeed.NORMAL,
                                TextSpeed.class));
        /**
         * Default true. The example in its comment shows the message format: the objective, then
         * count over target.
         */
        public static final Setting.Bool QUEST_PROGRESS_MESSAGES =
                SCHEMA.add(
                        new Setting.Bool(
                                QUESTS,
                                "progressMessages",
                                "Say above the hotbar when a quest objective moves on (Skeletons 3/6).",
                                true));

        // ---- Keys -----------------------------------------------------------

        public static final Setting.Bool KEYS_CHECK_AT_LAUNCH =
                SCHEMA.add(
                        new Setting.Bool(
                                KEYS,
                                "checkAtLaunch",
                                "When the game starts, look for Fantasy Mounts keys that share their key with another"
                                        + " control (Minecraft's, another mod's or another of ours) and offer a free key for"
                                        + " each in a small window, naming the mod each other control belongs to. Off: never"
                                        + " look (the window's Don't check again box turns it off too); Controls still marks"
                                        + " shared keys red.",
                                true));

        // ---- Updates --------------------------------------------------------

        public static final Setting.Bool UPDATE_CHECK =
                SCHEMA.add(
                        new Setting.Bool(
                                UPDATES,
                                "check",
                                "At most about twice a day, ask mod-updates.example whether a newer Fantasy Mounts is"
                                        + " out for your Minecraft version and loader, and if so say so on the title screen"
                                        + " and in your own worlds (never while you play on someone else's server, whose"
                                        + " owner picks its version). The request carries only the mod's version. Off:"
                                        + " never ask. Forge's and NeoForge's versionCheck = false in config/fml.toml"
                                        + " turns it off too.",
                                true));

        /**
         * Not instantiable; Client is reached only through its static members.
         */
        private Client() {}
    }

    /** Where one piece of the HUD is drawn. */
    public record HudPlace(
            Setting.Bool moved,
            Setting.Choice<HudAnchor> anchor,
            Setting.Int x,
            Setting.Int y) {}

    /** {@code fantasy-balance.toml}: multipliers on every mount's numbers. */
    public static final class Balance {
        /**
         * The balance schema. It comes first so the static block and both builder methods find it
         * set.
         */
        public static final ConfigSchema SCHEMA = new ConfigSchema(ConfigHistory.BALANCE);

        // ---- Sections ------------------------------------------------------

        private static final List<String> STATS = List.of("stats");
        private static final List<String> ABILITIES = List.of("abilities");
        private static final List<String> PROGRESSION = List.of("progression");
        /**
         * [progression.xp] is nested under [progression]. The per-activity multipliers go here,
         * while the level-curve settings stay in [progression].
         */
        private static final List<String> XP = List.of("progression", "xp");
        private static final List<String> TAMING = List.of("taming");
        private static final List<String> WILD = List.of("wild");
        private static final List<String> SPAWNING = List.of("spawning");
        private static final List<String> WHISTLE = List.of("whistle");
        private static final List<String> ITEMS = List.of("items");
        private static final List<String> QUESTS = List.of("quests");
        private static final List<String> INTEGRATIONS = List.of("integrations");
        private static final List<String> MOUNTS = List.of("mounts");

        static {
            // Section comments come before any setting. The [stats] and [mounts] comments describe
            // stacking: the [mounts.<name>] multipliers apply on top of the global ones.
            SCHEMA.section(
                            STATS,
                            "Every mount's stats, multiplied (1.0 = as the data packs set them; 1.2 = 20% more)."
                                    + " Applied on top of levels and skills, to wild and tamed mounts alike. One mount"
                                    + " at a time: [mounts].")
                    .section(ABILITIES, "Every mount's abilities, multiplied.")
                    .section(
                            PROGRESSION,
                            "How mounts level up. The switches (on/off, the overall XP rate, skill resets) are in"
                                    + " fantasy-server.toml. XP from one level to the next is xpBase + xpGrowth *"
                                    + " level^xpExponent; as shipped that is 140 XP for level 2, about 4,600 in all"
                                    + " for level 10 and 59,000 for level 30. A mount's level is worked out from its"
                                    + " XP, so a new curve re-levels existing mounts. Learned skills a lower level,"
                                    + " level cap or skill points no longer cover rest, kept, until they are covered"
                                    + " again.")
                    .section(
                            XP,
                            "XP from each activity, multiplied (its per-minute cap grows with it; 0 turns that"
                                    + " activity's XP off). As shipped: riding gives 1.5 XP a second on the move,"
                                    + " following 1 per 10 blocks, staying near the owner 2 every 30 seconds, an"
                                    + " ability 2 plus 0.6 per second of its cooldown, combat 1.5 per point of"
                                    + " damage, a meal 3, a foal 25 and tending 2. Following and staying near the"
                                    + " owner are company alone: they give their full rate for 20 minutes together,"
                                    + " then fade to nothing by an hour, and come back while the mount and its owner"
                                    + " are apart (fresh again after 80 minutes).")
                    .section(TAMING, "Taming, feeding and breeding.")
                    .section(
                            WILD,
                            "Untamed mounts going about their lives. The switches are in fantasy-server.toml.")
                    .section(
                            SPAWNING,
                            "Wild mounts appearing and leaving. Where and how often each mount spawns is set in"
                                    + " data packs (fantasy_spawn and the biome modifiers); a mount's wild spawns are"
                                    + " switched off in fantasy-server.toml.")
                    .section(WHISTLE, "Mounts following the Mount Whistle.")
                    .section(ITEMS, "The mod's items.")
                    .section(
                            QUESTS,
                            "Quests' rewards, riddles and foes, multiplied. The switches are in"
                                    + " fantasy-server.toml.")
                    .section(
                            INTEGRATIONS,
                            "Wild mounts in other mods' biomes, when those mods are installed. The switches"
                                    + " (on/off, mounts left out) are in fantasy-server.toml.")
                    .section(MOUNTS, "One mount at a time, multiplied on top of everything above.");
        }

        // ---- Stats ---------------------------------------------------------

        public static final Setting.Decimal MAX_HEALTH =
                SCHEMA.add(new Setting.Decimal(STATS, "maxHealth", "Health.", 1.0, 0.1, 10.0));
        /**
         * Every stats multiplier is a Decimal defaulting to 1.0. Those with a 0.1 floor (health,
         * speed, jump, flight, swim, stamina) can't be zeroed. Those with a 0.0 floor (stamina
         * drain and regen, armour, toughness, attack, knockback) can.
         */
        public static final Setting.Decimal MOVEMENT_SPEED =
                SCHEMA.add(new Setting.Decimal(STATS, "movementSpeed", "Speed on the ground.", 1.0, 0.1, 5.0));
        /**
         * Range 0.1 to 5.0, the same as movementSpeed, flightSpeed and swimSpeed. tuning passes it
         * as MountStat.JUMP_STRENGTH.
         */
        public static final Setting.Decimal JUMP_STRENGTH =
                SCHEMA.add(
                        new Setting.Decimal(STATS, "jumpStrength", "Jump height (jump strength).", 1.0, 0.1, 5.0));
        /**
         * Still capped by the server's flight.maxSpeed. tuning passes it as
         * MountStat.FLIGHT_SPEED.
         */
        public static final Setting.Decimal FLIGHT_SPEED =
                SCHEMA.add(
                        new Setting.Decimal(
                                STATS,
                                "flightSpeed",
                                "Top flight speed (still capped by flight.maxSpeed in fantasy-server.toml).",
                                1.0,
                                0.1,
                                5.0));
        /**
         * One factor covers swimming, the surface gallop and lava swimming; it is
         * MountStat.SWIM_SPEED in tuning.
         */
        public static final Setting.Decimal SWIM_SPEED =
                SCHEMA.add(
                        new Setting.Decimal(
                                STATS,
                                "swimSpeed",
                                "Swimming speed, the surface gallop and lava swimming.",
                                1.0,
                                0.1,
                                5.0));
        /**
         * Range 0.1 to 10.0. It enters tuning's stat map as MountStat.STAMINA, unlike staminaDrain
         * and staminaRegen, which tuning passes as separate arguments.
         */
        public static final Setting.Decimal STAMINA =
                SCHEMA.add(
                        new Setting.Decimal(
                                STATS,
                                "stamina",
                                "How much flight stamina a flyer has (how long it flies under power).",
                                1.0,
                                0.1,
                                10.0));
        /**
         * From 0.0 to 10.0, where 0 means flyers never tire. It goes straight to ProgressionTuning
         * rather than through the stat map.
         */
        public static final Setting.Decimal STAMINA_DRAIN =
                SCHEMA.add(
                        new Setting.Decimal(
                                STATS,
                                "staminaDrain",
                                "How fast flying uses stamina up (0: flyers never tire).",
                                1.0,
                                0.0,
                                10.0));
        /**
         * From 0.0 to 10.0, default 1.0. It is also passed to ProgressionTuning directly.
         */
        public static final Setting.Decimal STAMINA_REGEN =
                SCHEMA.add(
                        new Setting.Decimal(
                                STATS, "staminaRegen", "How fast stamina comes back on the ground.", 1.0, 0.0, 10.0));
        /**
         * From 0.0 to 10.0. It scales only natural armour; worn armour adds on top as normal.
         */
        public static final Setting.Decimal ARMOR =
                SCHEMA.add(
                        new Setting.Decimal(
                                STATS,
                                "armor",
                                "Natural armour (worn armour adds to it as normal).",
                                1.0,
                                0.0,
                                10.0));
        /**
         * From 0.0 to 10.0. tuning passes it as MountStat.ARMOR_TOUGHNESS.
         */
        public static final Setting.Decimal ARMOR_TOUGHNESS =
                SCHEMA.add(new Setting.Decimal(STATS, "armorToughness", "Armour toughness.", 1.0, 0.0, 10.0));
        /**
         * From 0.0 to 10.0. It scales a mount's own bite or strike only; ability damage is
         * abilities.damage.
         */
        public static final Setting.Decimal ATTACK_DAMAGE =
                SCHEMA.add(
                        new Setting.Decimal(
                                STATS,
                                "attackDamage",
                                "Damage of a mount's own bite or strike (its abilities: abilities.damage).",
                                1.0,
                                0.0,
                                10.0));
        /**
         * From 0.0 to 10.0. tuning passes it as MountStat.KNOCKBACK_RESISTANCE.
         */
        public static final Setting.Decimal KNOCKBACK_RESISTANCE =
                SCHEMA.add(
                        new Setting.Decimal(STATS, "knockbackResistance", "Knockback resistance.", 1.0, 0.0, 10.0));

        // ---- Abilities -----------------------------------------------------

        public static final Setting.Decimal ABILITY_DAMAGE =
                SCHEMA.add(
                        new Setting.Decimal(ABILITIES, "damage", "Damage every ability deals.", 1.0, 0.0, 10.0));
        /**
         * From 0.1 to 10.0, default 1.0, where lower values recharge faster: 0.5 turns a 20-second
         * cooldown into 10 seconds. tuning passes it as its own argument, and the per-mount
         * abilityCooldowns stacks on it.
         */
        public static final Setting.Decimal ABILITY_COOLDOWNS =
                SCHEMA.add(
                        new Setting.Decimal(
                                ABILITIES,
                                "cooldowns",
                                "How long abilities take to recharge (0.5 = twice as often). The phoenix's rebirth"
                                        + " keeps its own wait.",
                                1.0,
                                0.1,
                                10.0));
        /**
         * From 0.25 to 10.0, default 1.0. At the floor, a 10-second stun lasts 2.5 seconds. It
         * applies to effects put on what an ability hits, not to auras a mount keeps on itself.
         */
        public static final Setting.Decimal ABILITY_EFFECT_DURATION =
                SCHEMA.add(
                        new Setting.Decimal(
                                ABILITIES,
                                "effectDuration",
                                "How long the effects abilities put on what they hit last: stuns,"
                                        + " slowness, poison, a healing pulse's regeneration (auras a mount"
                                        + " keeps up on itself and its riders are left alone).",
                                1.0,
                                0.25,
                                10.0));

        // ---- Progression ---------------------------------------------------

        public static final Setting.Int MAX_LEVEL =
                SCHEMA.add(
                        new Setting.Int(
                                PROGRESSION,
                                "maxLevel",
                                "The highest level for every mount (0: each mount's own, 30 for every shipped mount)."
                                        + " Never goes below the level a mount's last ability or skill unlocks at, so"
                                        + " nothing goes out of reach.",
                                0,
                                0,
                                100));
        /**
         * From -1 to 5, default -1, where -1 defers to each mount's own value and 0 gives no
         * points.
         */
        public static final Setting.Int SKILL_POINTS_PER_LEVEL =
                SCHEMA.add(
                        new Setting.Int(
                                PROGRESSION,
                                "skillPointsPerLevel",
                                "Skill points every level after the first gives (-1: each mount's own, 1 for every"
                                        + " shipped mount).",
                                -1,
                                -1,
                                5));
        /**
         * From 0.0 to 10.0, where 0 means levels raise no stats. The server's
         * progression.statGrowth is the on/off switch; this value scales the growth.
         */
        public static final Setting.Decimal STAT_GROWTH =
                SCHEMA.add(
                        new Setting.Decimal(
                                PROGRESSION,
                                "statGrowth",
                                "How much stats rise per level, multiplied (0: levels don't raise stats).",
                                1.0,
                                0.0,
                                10.0));
        /**
         * XP_BASE, XP_GROWTH and XP_EXPONENT feed the LevelCurve that tuning builds. Base and
         * growth both have a 0.0 floor, and when both are 0.0, tuning swaps the growth for 1.0.
         */
        public static final Setting.Decimal XP_BASE =
                SCHEMA.add(
                        new Setting.Decimal(
                                PROGRESSION,
                                "xpBase",
                                "XP every level takes, before the growth.",
                                100.0,
                                0.0,
                                100000.0));
        /**
         * From 0.0 to 100000.0, default 40.0. It is the term that the section comment's formula
         * raises level to xpExponent for.
         */
        public static final Setting.Decimal XP_GROWTH =
                SCHEMA.add(
                        new Setting.Decimal(
                                PROGRESSION,
                                "xpGrowth",
                                "XP added per level, raised to xpExponent.",
                                40.0,
                                0.0,
                                100000.0));
        /**
         * From 0.0 to 4.0, default 1.4. Under the section's formula, 0 makes level to the power 0
         * equal 1, so every level costs base plus growth.
         */
        public static final Setting.Decimal XP_EXPONENT =
                SCHEMA.add(
                        new Setting.Decimal(
                                PROGRESSION,
                                "xpExponent",
                                "How much steeper each level gets (1: every level adds the same; 2: later levels take"
                                        + " far longer).",
                                1.4,
                                0.0,
                                4.0));

        // ---- Experience ----------------------------------------------------

        public static final Setting.Decimal XP_RIDING =
                SCHEMA.add(
                        new Setting.Decimal(XP, "riding", "Carrying a rider on the move.", 1.0, 0.0, 100.0));
        /**
         * Each activity multiplier runs from 0.0 to 100.0, default 1.0, and 0 turns that
         * activity's XP off. Following and nearOwner are the two that wear off with time together.
         */
        public static final Setting.Decimal XP_FOLLOWING =
                SCHEMA.add(
                        new Setting.Decimal(
                                XP,
                                "following",
                                "Following its owner or the whistle (wears off with time together).",
                                1.0,
                                0.0,
                                100.0));
        /**
         * The 24-block radius is written into its comment and is not a setting here.
         */
        public static final Setting.Decimal XP_NEAR_OWNER =
                SCHEMA.add(
                        new Setting.Decimal(
                                XP,
                                "nearOwner",
                                "Spending time within 24 blocks of its owner (wears off with time together).",
                                1.0,
                                0.0,
                                100.0));
        /**
         * XP for using abilities. The section comment gives the shipped rate as 2 plus 0.6 per
         * second of the ability's cooldown.
         */
        public static final Setting.Decimal XP_ABILITIES =
                SCHEMA.add(new Setting.Decimal(XP, "abilities", "Using its abilities.", 1.0, 0.0, 100.0));
        /**
         * Combat XP. The shipped rate in the section comment is per point of damage dealt.
         */
        public static final Setting.Decimal XP_COMBAT =
                SCHEMA.add(new Setting.Decimal(XP, "combat", "Hurting other creatures.", 1.0, 0.0, 100.0));
        /**
         * A flat amount per meal.
         */
        public static final Setting.Decimal XP_FEEDING =
                SCHEMA.add(new Setting.Decimal(XP, "feeding", "Being fed.", 1.0, 0.0, 100.0));
        /**
         * A flat amount per foal.
         */
        public static final Setting.Decimal XP_BREEDING =
                SCHEMA.add(new Setting.Decimal(XP, "breeding", "Having a foal.", 1.0, 0.0, 100.0));
        /**
         * Covers saddling, armour, a chest and opening the mount's inventory.
         */
        public static final Setting.Decimal XP_TENDING =
                SCHEMA.add(
                        new Setting.Decimal(
                                XP,
                                "tending",
                                "Being saddled, given armour or a chest, or having its inventory opened.",
                                1.0,
                                0.0,
                                100.0));

        // ---- Taming --------------------------------------------------------

        public static final Setting.Decimal TAMING_SPEED =
                SCHEMA.add(
                        new Setting.Decimal(
                                TAMING,
                                "speed",
                                "How quickly mounts are tamed: temper gained from food and from each ride that ends"
                                        + " with you bucked off, and the chance a taming item works (2.0 = twice as"
                                        + " fast, 0.5 = half as fast). Taming challenges keep their item counts.",
                                1.0,
                                0.1,
                                10.0));
        /**
         * From 0.0 to 10.0, where 0 means food restores no health.
         */
        public static final Setting.Decimal FOOD_HEALING =
                SCHEMA.add(
                        new Setting.Decimal(
                                TAMING,
                                "foodHealing",
                                "Health a mount gets back from food.",
                                1.0,
                                0.0,
                                10.0));
        /**
         * Seconds, default 300, range 0 to 86400 (one day).
         */
        public static final Setting.Int BREEDING_COOLDOWN =
                SCHEMA.add(
                        new Setting.Int(
                                TAMING,
                                "breedingCooldownSeconds",
                                "Seconds after having a foal before a mount can breed again (as vanilla animals:"
                                        + " 300).",
                                300,
                                0,
                                86400));
        /**
         * Seconds, default 1200 (twenty minutes), range 0 to 86400. Feeding still shortens it.
         */
        public static final Setting.Int GROW_UP_SECONDS =
                SCHEMA.add(
                        new Setting.Int(
                                TAMING,
                                "growUpSeconds",
                                "Seconds a foal takes to grow up (as vanilla animals: 1200). Feeding still speeds it up.",
                                1200,
                                0,
                                86400));

        // ---- Wild life ------------------------------------------------------

        public static final Setting.Decimal WILD_ACTIVITY =
                SCHEMA.add(
                        new Setting.Decimal(
                                WILD,
                                "activity",
                                "How often untamed mounts do things (2.0 = twice as often, 0.5 = half as often). Busier"
                                        + " mounts cost a little more server time.",
                                1.0,
                                0.1,
                                10.0));
        /**
         * From 0.0 to 5.0, where 0 makes no mount shy.
         */
        public static final Setting.Decimal WILD_STARTLE_DISTANCE =
                SCHEMA.add(
                        new Setting.Decimal(
                                WILD,
                                "startleDistance",
                                "How close players can come before a shy mount bolts, multiplied (0: nothing is shy).",
                                1.0,
                                0.0,
                                5.0));
        /**
         * Default true. Per its comment, spectators go unnoticed whatever this says.
         */
        public static final Setting.Bool WILD_NOTICE_CREATIVE =
                SCHEMA.add(
                        new Setting.Bool(
                                WILD,
                                "noticeCreativePlayers",
                                "Wild mounts notice players in creative mode as they do anyone: shy ones bolt and"
                                    + " sleepers wake. Off: creative players go unnoticed, as spectators always do.",
                                true));
        /**
         * From 0.1 to 10.0, so webs always fade eventually. maxWebsPerSpider caps how many one
         * spider keeps at once.
         */
        public static final Setting.Decimal WILD_WEB_LIFETIME =
                SCHEMA.add(
                        new Setting.Decimal(
                                WILD,
                                "webLifetime",
                                "How long webs spun by wild spiders last, multiplied.",
                                1.0,
                                0.1,
                                10.0));
        /**
         * A count from 0 to 64, default 16. A spider at its cap takes down its oldest web to spin
         * another.
         */
        public static final Setting.Int WILD_MAX_WEBS =
                SCHEMA.add(
                        new Setting.Int(
                                WILD,
                                "maxWebsPerSpider",
                                "Webs one wild spider keeps at a time; spinning another takes down its oldest.",
                                16,
                                0,
                                64));
        /**
         * Default false, so hoarded piles stay until picked up. Turning it on gives them the
         * five-minute despawn that dropped items have.
         */
        public static final Setting.Bool WILD_HOARDS_DESPAWN =
                SCHEMA.add(
                        new Setting.Bool(
                                WILD,
                                "hoardedItemsDespawn",
                                "Items a hoarder piles up despawn after five minutes, as dropped items do. Off: they"
                                        + " stay until picked up.",
                                false));

        // ---- Spawning -------------------------------------------------------

        /**
         * The top of the spawn-odds knobs ({@link #SPAWN_CHANCE}): a mount that spawns then
         * always does, so every new chunk of its biomes where it can stand holds one.
         */
        public static final double MOST_SPAWN_CHANCE = 1000.0;

        /** The top of the spawn-rate knob ({@link #SPAWN_RATE}). */
        public static final double MOST_SPAWN_RATE = 5.0;

        /**
         * Ranges from 0.0 to MOST_SPAWN_CHANCE. The comment text casts that constant to int, so it
         * reads "1000 means always" rather than "1000.0". It multiplies with each mount's
         * spawnChance, so 0.5 here and 2.0 on one mount leave that mount at its shipped odds.
         */
        public static final Setting.Decimal SPAWN_CHANCE =
                SCHEMA.add(
                        new Setting.Decimal(
                                SPAWNING,
                                "chance",
                                "How likely wild mounts are to spawn, every mount at once, multiplied (0.5 = about"
                                        + " half as often, 2.0 = about twice as often, 0: never). Each mount's"
                                        + " spawnChance under mounts.<mount> multiplies it again. High values reach"
                                        + " every spawn: " + (int) MOST_SPAWN_CHANCE + " means always, so every new"
                                        + " chunk of a mount's biomes where it can stand holds one.",
                                1.0,
                                0.0,
                                MOST_SPAWN_CHANCE));
        /**
         * The 1.0 floor equals the default, so this can only raise group size, up to
         * MOST_SPAWN_RATE (5.0). Per its comment, one spawn still brings at most 16 mounts in all.
         */
        public static final Setting.Decimal SPAWN_RATE =
                SCHEMA.add(
                        new Setting.Decimal(
                                SPAWNING,
                                "rate",
                                "How many wild mounts come each time one spawns, every mount at once, multiplied"
                                        + " (2.0 = about twice as many, 1.0: as shipped). Each mount's spawnRate"
                                        + " under mounts.<mount> multiplies it again; one spawn brings up to 16 in all.",
                                1.0,
                                1.0,
                                MOST_SPAWN_RATE));
        /**
         * Default false. Even with it off, cave mounts such as the Giant Spider move on, and
         * tamed, named, leashed, ridden and bred mounts stay either way.
         */
        public static final Setting.Bool DESPAWN_FAR_AWAY =
                SCHEMA.add(
                        new Setting.Bool(
                                SPAWNING,
                                "despawnFarAway",
                                "Untamed mounts no player is near despawn, as monsters do. Tamed, named, leashed,"
                                        + " ridden and bred mounts never do. Off: wild mounts stay, as vanilla animals"
                                        + " do, except those of the caves (such as the Giant Spider), which always"
                                        + " move on.",
                                false));

        // ---- Whistle --------------------------------------------------------

        public static final Setting.Decimal WHISTLE_FOLLOW_SPEED =
                SCHEMA.add(
                        new Setting.Decimal(
                                WHISTLE,
                                "followSpeed",
                                "How fast a mount follows its whistle (1.0 = its walking pace).",
                                1.3,
                                0.5,
                                4.0));
        /**
         * Blocks, from 8 to 256, default 24. It only matters while the server's whistle.teleport
         * is on.
         */
        public static final Setting.Int WHISTLE_TELEPORT_DISTANCE =
                SCHEMA.add(
                        new Setting.Int(
                                WHISTLE,
                                "teleportDistance",
                                "Blocks behind its owner a following mount gets before it teleports to them"
                                        + " (whistle.teleport in fantasy-server.toml switches teleporting off).",
                                24,
                                8,
                                256));
        /**
         * Blocks, from 0 to 32, default 8. Its comment derives further distances from it: a chase
         * breaks off at twice this value but at least 6 blocks past it. At 8 that is 16; at 2 it
         * is 8 (2 + 6) rather than 4.
         */
        public static final Setting.Int WHISTLE_STAY_RADIUS =
                SCHEMA.add(
                        new Setting.Int(
                                WHISTLE,
                                "stayRadius",
                                "Blocks a mount told to stay with its whistle may wander from where it was told"
                                        + " to (0: it stands still). It walks back from a little past this, breaks"
                                        + " off a chase at twice this (at least 6 blocks past it), and is brought"
                                        + " back if it can't find its way.",
                                8,
                                0,
                                32));

        // ---- Items ----------------------------------------------------------

        public static final Setting.Int STEW_VISION_SECONDS =
                SCHEMA.add(
                        new Setting.Int(
                                ITEMS,
                                "stewVisionSeconds",
                                "Seconds of glowing vision a Golden Carrot Stew gives (its range is"
                                        + " abilities.glowingVisionRange in fantasy-server.toml).",
                                600,
                                1,
                                86400));

        // ---- Quests ----------------------------------------------------------

        public static final Setting.Decimal QUEST_MOUNT_XP =
                SCHEMA.add(
                        new Setting.Decimal(
                                QUESTS,
                                "mountXp",
                                "Bond experience quests give mounts (the server's progression.xpMultiplier applies too).",
                                1.0,
                                0.0,
                                100.0));
        /**
         * From 0.0 to 100.0. It scales experience given to players, not to mounts; mountXp above
         * covers mounts.
         */
        public static final Setting.Decimal QUEST_EXPERIENCE =
                SCHEMA.add(
                        new Setting.Decimal(
                                QUESTS,
                                "experience",
                                "Experience points quests give players.",
                                1.0,
                                0.0,
                                100.0));
        /**
         * From 0.0 to 10.0, where 0 shows the hint at once and 2.0 doubles the wait.
         */
        public static final Setting.Decimal QUEST_HINT_DELAY =
                SCHEMA.add(
                        new Setting.Decimal(
                                QUESTS,
                                "hintDelay",
                                "How long a riddle waits before the journal shows its hint (0: at once).",
                                1.0,
                                0.0,
                                10.0));
        /**
         * From 0.1 to 10.0. It applies to the foes placed while the server's quests.encounters is
         * on.
         */
        public static final Setting.Decimal QUEST_BOSS_HEALTH =
                SCHEMA.add(
                        new Setting.Decimal(
                                QUESTS,
                                "bossHealth",
                                "Health of the named foes quests place.",
                                1.0,
                                0.1,
                                10.0));
        /**
         * From 0.1 to 10.0, so a named foe always keeps some of its damage.
         */
        public static final Setting.Decimal QUEST_BOSS_DAMAGE =
                SCHEMA.add(
                        new Setting.Decimal(
                                QUESTS,
                                "bossDamage",
                                "Damage of the named foes quests place.",
                                1.0,
                                0.1,
                                10.0));

        // ---- Integrations --------------------------------------------------

        private static Map<String, IntegrationBalance> buildIntegrationBalance() {
            // A LinkedHashMap keyed by id in catalog order. It is built from
            // IntegrationCatalog.all() separately from the server's map, so each file has its own
            // copy of the loop.
            Map<String, IntegrationBalance> map = new LinkedHashMap<>();
            for (BiomeIntegration integration : IntegrationCatalog.all()) {
                List<String> path = List.of("integrations", integration.id());
                // Balance's section comment is just the integration's name and a period; the url
                // and Minecraft versions appear only in the server file's comment.
                SCHEMA.section(path, integration.name() + ".");
                // spawnChance, then spawnRate, evaluated left to right. They have the same ranges
                // as the global spawning pair: chance from 0.0 to 1000, rate from 1.0 to 5.0. The
                // comment splices in (int) MOST_SPAWN_CHANCE, giving "1000: always".
                map.put(
                        integration.id(),
                        new IntegrationBalance(
                                SCHEMA.add(
                                        new Setting.Decimal(
                                                path,
                                                "spawnChance",
                                                "How likely wild mounts are to spawn in "
                                                        + integration.name()
                                                        + "'s biomes, multiplied (1.0 = as in vanilla's, 0.5 ="
                                                        + " about half as often, 2.0 = about twice as often, 0:"
                                                        + " never, " + (int) MOST_SPAWN_CHANCE + ": always)."
                                                        + " spawning.chance and each mount's spawnChance"
                                                        + " apply too.",
                                                1.0,
                                                0.0,
                                                MOST_SPAWN_CHANCE)),
                                SCHEMA.add(
                                        new Setting.Decimal(
                                                path,
                                                "spawnRate",
                                                "How many wild mounts come each time one spawns in "
                                                        + integration.name()
                                                        + "'s biomes, multiplied (1.0 = as in vanilla's)."
                                                        + " spawning.rate and each mount's spawnRate"
                                                        + " apply too.",
                                                1.0,
                                                1.0,
                                                MOST_SPAWN_RATE))));
            }
            // A read-only view over the locally built map.
            return Collections.unmodifiableMap(map);
        }

        /**
         * Initialised after the quests settings, so per-integration balance registers after them
         * and before per-mount balance.
         */
        private static final Map<String, IntegrationBalance> INTEGRATION_BALANCE =
                buildIntegrationBalance();

        /** The integration's settings. */
        public static IntegrationBalance integration(BiomeIntegration integration) {
            // A lookup by id, with the same unknown-entry error as Server.integration.
            IntegrationBalance settings = INTEGRATION_BALANCE.get(integration.id());
            if (settings == null) {
                throw new IllegalArgumentException("Not a catalog integration: " + integration.id());
            }
            return settings;
        }

        // ---- Per mount ------------------------------------------------------

        private static Map<MountType, MountBalance> buildPerMount() {
            // Catalog order, keyed by MountType. tuning iterates this map later, so its per-mount
            // entries follow MountCatalog.all() order.
            Map<MountType, MountBalance> map = new LinkedHashMap<>();
            for (MountType type : MountCatalog.all()) {
                List<String> path = List.of("mounts", type.name());
                // A shorter comment than the server's per-mount table: a name such as sky_whale
                // gives "The sky whale.".
                SCHEMA.section(path, "The " + type.name().replace('_', ' ') + ".");
                // Six multipliers, registered as health, speed, abilityDamage, abilityCooldowns,
                // spawnChance, spawnRate. Only the first four go into tuning's MountScale. The
                // spawn pair stacks with spawning.chance and spawning.rate, per their comments.
                map.put(
                        type,
                        new MountBalance(
                                SCHEMA.add(
                                        new Setting.Decimal(path, "health", "Health.", 1.0, 0.1, 10.0)),
                                SCHEMA.add(
                                        new Setting.Decimal(
                                                path,
                                                "speed",
                                                "Ground, flight and swimming speed.",
                                                1.0,
                                                0.1,
                                                5.0)),
                                SCHEMA.add(
                                        new Setting.Decimal(
                                                path, "abilityDamage", "Ability damage.", 1.0, 0.0, 10.0)),
                                SCHEMA.add(
                                        new Setting.Decimal(
                                                path,
                                                "abilityCooldowns",
                                                "Ability cooldowns (the phoenix's rebirth keeps its own wait).",
                                                1.0,
                                                0.1,
                                                10.0)),
                                SCHEMA.add(
                                        new Setting.Decimal(
                                                path,
                                                "spawnChance",
                                                "How likely it is to spawn in the wild, multiplied, on top"
                                                        + " of spawning.chance (0.5 = about half as often, 2.0"
                                                        + " = about twice as often, 0: never,"
                                                        + " " + (int) MOST_SPAWN_CHANCE + ": always, in every new chunk"
                                                        + " of its biomes where it can stand).",
                                                1.0,
                                                0.0,
                                                MOST_SPAWN_CHANCE)),
                                SCHEMA.add(
                                        new Setting.Decimal(
                                                path,
                                                "spawnRate",
                                                "How many come each time it spawns in the wild,"
                                                        + " multiplied, on top of spawning.rate (2.0 = about"
                                                        + " twice as many).",
                                                1.0,
                                                1.0,
                                                MOST_SPAWN_RATE))));
            }
            // A read-only view over the locally built map.
            return Collections.unmodifiableMap(map);
        }

        /**
         * The last registering field in Balance, so per-mount multipliers close SCHEMA's order.
         */
        private static final Map<MountType, MountBalance> PER_MOUNT = buildPerMount();

        /**
         * Not instantiable; Balance is reached only through its static members.
         */
        private Balance() {}

        /** The mount's settings. */
        public static MountBalance mount(MountType type) {
            // The same lookup and error as Server.mount, against Balance's own map.
            MountBalance settings = PER_MOUNT.get(type);
            if (settings == null) {
                throw new IllegalArgumentException("Not a catalog mount: " + type.id());
            }
            return settings;
        }

        // ---- Progression tuning ----------------------------------------------

        /** Builds the progression tuning from the balance values and the skill settings. */
        public static ProgressionTuning tuning(
                SettingsSource balance, SkillSettings skills, SettingsSource skillValues) {
            // Gathers the global stat multipliers keyed by MountStat. ABILITY_DAMAGE goes in as
            // ABILITY_POWER. Stamina drain and regen and the ability cooldowns stay out of this
            // map and are passed separately below.
            Map<MountStat, Double> stats = new EnumMap<>(MountStat.class);
            stats.put(MountStat.MAX_HEALTH, balance.get(MAX_HEALTH));
            stats.put(MountStat.MOVEMENT_SPEED, balance.get(MOVEMENT_SPEED));
            stats.put(MountStat.JUMP_STRENGTH, balance.get(JUMP_STRENGTH));
            stats.put(MountStat.ARMOR, balance.get(ARMOR));
            stats.put(MountStat.ARMOR_TOUGHNESS, balance.get(ARMOR_TOUGHNESS));
            stats.put(MountStat.ATTACK_DAMAGE, balance.get(ATTACK_DAMAGE));
            stats.put(MountStat.KNOCKBACK_RESISTANCE, balance.get(KNOCKBACK_RESISTANCE));
            stats.put(MountStat.FLIGHT_SPEED, balance.get(FLIGHT_SPEED));
            stats.put(MountStat.SWIM_SPEED, balance.get(SWIM_SPEED));
            stats.put(MountStat.STAMINA, balance.get(STAMINA));
            stats.put(MountStat.ABILITY_POWER, balance.get(ABILITY_DAMAGE));
            // Drops every factor exactly equal to 1.0, so the map keeps only stats that change
            // something. With maxHealth at 1.5 and every other stat at 1.0, it ends as
            // {MAX_HEALTH: 1.5}; with all defaults it ends empty. The test is exact, so 1.0000001
            // stays in.
            stats.values().removeIf(factor -> factor.doubleValue() == 1.0);

            // Per-mount scales keyed by each mount's Id, in PER_MOUNT's catalog order.
            Map<Id, ProgressionTuning.MountScale> mounts = new LinkedHashMap<>();
            PER_MOUNT.forEach(
                    (type, settings) -> {
                        // Reads four of the six per-mount multipliers from the same balance source
                        // as the globals.
                        ProgressionTuning.MountScale scale =
                                new ProgressionTuning.MountScale(
                                        balance.get(settings.health()),
                                        balance.get(settings.speed()),
                                        balance.get(settings.abilityDamage()),
                                        balance.get(settings.abilityCooldowns()));
                        // A mount whose scale equals MountScale.NONE is left out, so the map stays
                        // empty when no mount is tuned. Two types sharing an id would leave only
                        // the later one.
                        if (!scale.equals(ProgressionTuning.MountScale.NONE)) {
                            mounts.put(type.id(), scale);
                        }
                    });
            double base = balance.get(XP_BASE);
            double growth = balance.get(XP_GROWTH);
            // When all three values match LevelCurve.DEFAULT's parts exactly, that shared instance
            // is reused; any difference builds a new curve. The growth fallback only triggers when
            // base plus growth is not positive, which with both floored at 0.0 means both are 0.
            // So (0, 0, 1.4) becomes (0, 1.0, 1.4), while (100, 0, 1.4) keeps a growth of 0
            // because the base alone is positive.
            double exponent = balance.get(XP_EXPONENT);
            // A custom curve whose levels would cost nothing falls back to a growth of 1.
            LevelCurve curve =
                    base == LevelCurve.DEFAULT.base()
                                    && growth == LevelCurve.DEFAULT.growth()
                                    && exponent == LevelCurve.DEFAULT.exponent()
                            ? LevelCurve.DEFAULT
                            : new LevelCurve(base, base + growth > 0.0 ? growth : 1.0, exponent);
            // Assembles the tuning in this order: curve, level cap, skill points, stat growth, the
            // trimmed stat map, ability cooldowns, stamina drain, stamina regen, the skills'
            // global strength, the per-mount scales and the per-skill strengths. The two skill
            // values come from skillValues through SkillSettings, not from balance.
            return new ProgressionTuning(
                    curve,
                    balance.get(MAX_LEVEL),
                    balance.get(SKILL_POINTS_PER_LEVEL),
                    balance.get(STAT_GROWTH),
                    stats,
                    balance.get(ABILITY_COOLDOWNS),
                    balance.get(STAMINA_DRAIN),
                    balance.get(STAMINA_REGEN),
                    skills.globalStrength(skillValues),
                    mounts,
                    skills.strengths(skillValues));
        }
    }

    /** One mount's multipliers. */
    public record MountBalance(
            Setting.Decimal health,
            Setting.Decimal speed,
            Setting.Decimal abilityDamage,
            Setting.Decimal abilityCooldowns,
            Setting.Decimal spawnChance,
            Setting.Decimal spawnRate) {}

    /** How often, and how many, wild mounts spawn in an integration's biomes, as multipliers. */
    public record IntegrationBalance(
            Setting.Decimal spawnChance, Setting.Decimal spawnRate) {}
}
