/*
 * Gives each built-in ability a constant Id in the fantasy namespace, and registerAll binds every
 * one of those ids to a factory in an AbilityRegistry. Each factory builds its ability through a
 * parse or builder method on TerrainAbilities, PassiveAbilities, ActiveAbilities or
 * TacticalAbilities. Some factories add a fixed effect kind, damage kind, Pulse variant or number
 * to that call. Most active entries are wrapped by AbilityRegistry.Factory.withCooldown, whose
 * first argument is a cooldown in ticks. The remaining entries are registered bare, so the
 * registry adds no cooldown to them.
 */
package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.port.DamageKind;
import com.galvomex.fantasy.core.port.EffectKind;

/**
 * The full built-in catalogue of abilities, each id paired with the factory that builds it.
 */
public final class BuiltinAbilities {

    // --- terrain and auras -------------------------------------------------------------------------
    public static final Id FROST_WALK = Id.fantasy("frost_walk");
    public static final Id LAVA_WALK = Id.fantasy("lava_walk");
    /**
     * This aura and the other three in this group share PassiveAbilities.Aura.parse with haste,
     * conduit and jump boost further down. Only the effect kind and the numbers after it differ:
     * night vision and conduit power pass 260, and the others pass 60.
     */
    public static final Id FIRE_IMMUNITY_AURA = Id.fantasy("fire_immunity_aura");
    public static final Id WATER_BREATHING_AURA = Id.fantasy("water_breathing_aura");
    public static final Id NIGHT_VISION_AURA = Id.fantasy("night_vision_aura");
    public static final Id SLOW_FALLING_AURA = Id.fantasy("slow_falling_aura");
    /**
     * Glow is built by PassiveAbilities.Glow::parse with no cooldown wrapper.
     */
    public static final Id GLOW = Id.fantasy("glow");

    // --- passives ----------------------------------------------------------------------------------
    public static final Id EMBER_TRAIL = Id.fantasy("ember_trail");
    /**
     * Feather fall landing and sure footed build the same thing, an immunity to DamageKind.FALL,
     * under two separate ids. Removing or renaming one leaves the other registered.
     */
    public static final Id FEATHER_FALL_LANDING = Id.fantasy("feather_fall_landing");
    public static final Id SURE_FOOTED = Id.fantasy("sure_footed");
    /**
     * Heat immunity passes two damage kinds, cactus and fire, together to a single Immunity.of
     * call.
     */
    public static final Id HEAT_IMMUNITY = Id.fantasy("heat_immunity");
    public static final Id SHELL_GUARD = Id.fantasy("shell_guard");
    /**
     * Its factory ignores its parameter and returns the one shared
     * PassiveAbilities.Marker.INSTANCE. Every silent steps entry therefore receives the same
     * object.
     */
    public static final Id SILENT_STEPS = Id.fantasy("silent_steps");
    /**
     * Seasonal flight is registered bare, with no cooldown wrapper.
     */
    public static final Id SEASONAL_FLIGHT = Id.fantasy("seasonal_flight");

    // --- combat ------------------------------------------------------------------------------------
    public static final Id CHARGE = Id.fantasy("charge");
    /**
     * Surge reuses the charge builder through ActiveAbilities.Charge::surge. It has a longer
     * cooldown than charge: 140 ticks against 100.
     */
    public static final Id SURGE = Id.fantasy("surge");
    /**
     * Trample is the only combat entry registered without withCooldown, so the registry adds no
     * cooldown to it.
     */
    public static final Id TRAMPLE = Id.fantasy("trample");
    public static final Id POUNCE = Id.fantasy("pounce");
    public static final Id STOMP = Id.fantasy("stomp");
    public static final Id DIVE_STRIKE = Id.fantasy("dive_strike");
    /**
     * Wind gust and roar use dedicated builders, Pulse::wind and Pulse::roar. The later pulse ids
     * instead call Pulse.parse with a variant constant.
     */
    public static final Id WIND_GUST = Id.fantasy("wind_gust");
    public static final Id ROAR = Id.fantasy("roar");
    public static final Id FIRE_BREATH = Id.fantasy("fire_breath");
    /**
     * Spit has the shortest cooldown in the catalogue, 30 ticks. It shares ActiveAbilities.Shoot
     * with archer volley, foxfire, venom spit, tail spikes, quill burst and crystal shards.
     */
    public static final Id SPIT = Id.fantasy("spit");
    public static final Id WEB_SHOT = Id.fantasy("web_shot");
    public static final Id ARCHER_VOLLEY = Id.fantasy("archer_volley");
    public static final Id TAIL_STRIKE = Id.fantasy("tail_strike");

    // --- movement / rider --------------------------------------------------------------------------
    public static final Id BLINK_DASH = Id.fantasy("blink_dash");
    /**
     * Rebirth's cooldown is REBIRTH_COOLDOWN_TICKS, which is 20 * 60 * 20 = 24000 ticks. That is
     * far beyond the next longest cooldown here, 600. The constant is public, so code outside this
     * class can read the same value.
     */
    public static final Id REBIRTH = Id.fantasy("rebirth");

    // --- lure and pulses ---------------------------------------------------------------------------
    public static final Id LURE = Id.fantasy("lure");
    /**
     * Echolocation, maelstrom, moon dust, regrowth, illusion veil, howl, ink cloud, spore cloud,
     * uplift, root snare, whale song, ward and dazzle all register a lambda. Each lambda calls
     * ActiveAbilities.Pulse.parse with the matching Pulse constant. Lure sits in this group but is
     * registered among the passives, through PassiveAbilities.Lure::parse, with no cooldown.
     */
    public static final Id ECHOLOCATION = Id.fantasy("echolocation");
    public static final Id MAELSTROM = Id.fantasy("maelstrom");
    public static final Id MOON_DUST = Id.fantasy("moon_dust");
    public static final Id REGROWTH = Id.fantasy("regrowth");
    public static final Id ILLUSION_VEIL = Id.fantasy("illusion_veil");
    /**
     * Stone gaze is built by ActiveAbilities.Breath::gaze, the same class that builds fire, frost,
     * soul and acid breath.
     */
    public static final Id STONE_GAZE = Id.fantasy("stone_gaze");
    public static final Id CALL_LIGHTNING = Id.fantasy("call_lightning");
    /**
     * Tongue lash and pincer grip share ActiveAbilities.TongueLash, through parse and pincer, with
     * cooldowns of 60 and 80 ticks.
     */
    public static final Id TONGUE_LASH = Id.fantasy("tongue_lash");
    public static final Id SHELL_RETREAT = Id.fantasy("shell_retreat");

    // --- everything else ---------------------------------------------------------------------------
    public static final Id FOXFIRE = Id.fantasy("foxfire");
    /**
     * Bloom trail and light trail are both built by TerrainAbilities and neither has a
     * withCooldown wrapper.
     */
    public static final Id BLOOM_TRAIL = Id.fantasy("bloom_trail");

    public static final Id FROST_BREATH = Id.fantasy("frost_breath");
    public static final Id HOWL = Id.fantasy("howl");
    public static final Id INK_CLOUD = Id.fantasy("ink_cloud");
    public static final Id SPORE_CLOUD = Id.fantasy("spore_cloud");
    public static final Id UPLIFT = Id.fantasy("uplift");
    public static final Id VENOM_SPIT = Id.fantasy("venom_spit");
    public static final Id TAIL_SPIKES = Id.fantasy("tail_spikes");
    /**
     * Bifrost is the only terrain entry wrapped with a cooldown, 600 ticks, and is built by
     * TerrainAbilities.SkyBridge::parse.
     */
    public static final Id BIFROST = Id.fantasy("bifrost");
    public static final Id LIGHT_TRAIL = Id.fantasy("light_trail");
    public static final Id ITEM_MAGNET = Id.fantasy("item_magnet");
    public static final Id ORE_SENSE = Id.fantasy("ore_sense");
    /**
     * Haste and jump boost pass a fourth argument, 1, to Aura.parse, which the other aura entries
     * leave out.
     */
    public static final Id HASTE_AURA = Id.fantasy("haste_aura");
    public static final Id CONDUIT_AURA = Id.fantasy("conduit_aura");
    public static final Id JUMP_BOOST_AURA = Id.fantasy("jump_boost_aura");
    public static final Id SUN_MEND = Id.fantasy("sun_mend");
    /**
     * Shadow meld is built by PassiveAbilities.ShadowMeld yet wrapped with a 480-tick cooldown. It
     * is the only PassiveAbilities entry with one.
     */
    public static final Id SHADOW_MELD = Id.fantasy("shadow_meld");
    public static final Id ROOT_SNARE = Id.fantasy("root_snare");
    public static final Id WHALE_SONG = Id.fantasy("whale_song");
    public static final Id WARD = Id.fantasy("ward");
    public static final Id RAIN_DANCE = Id.fantasy("rain_dance");
    public static final Id SOUL_BREATH = Id.fantasy("soul_breath");
    public static final Id ACID_SPRAY = Id.fantasy("acid_spray");
    /**
     * Scythe sweep is ActiveAbilities.TailStrike::sweep and has the same 40-tick cooldown as tail
     * strike.
     */
    public static final Id SCYTHE_SWEEP = Id.fantasy("scythe_sweep");
    public static final Id QUILL_BURST = Id.fantasy("quill_burst");
    public static final Id CRYSTAL_SHARDS = Id.fantasy("crystal_shards");
    public static final Id PINCER_GRIP = Id.fantasy("pincer_grip");
    public static final Id FLAME_TORNADO = Id.fantasy("flame_tornado");
    public static final Id SNATCH = Id.fantasy("snatch");
    public static final Id DAZZLE = Id.fantasy("dazzle");
    /**
     * Fear, taunt and thorns use their own Pulse builders, like wind gust and roar, rather than
     * Pulse.parse with a variant.
     */
    public static final Id FEAR = Id.fantasy("fear");
    public static final Id TAUNT = Id.fantasy("taunt");
    public static final Id THORNS = Id.fantasy("thorns");

    // --- tactics -----------------------------------------------------------------------------------
    public static final Id MARK_PREY = Id.fantasy("mark_prey");
    /**
     * Mark prey, barrier, zone and decoy each map to a parse method on TacticalAbilities. Their
     * cooldowns are 300, 300, 400 and 600 ticks, in that order.
     */
    public static final Id BARRIER = Id.fantasy("barrier");
    public static final Id ZONE = Id.fantasy("zone");
    public static final Id DECOY = Id.fantasy("decoy");

    /** Cooldown of rebirth, in ticks. */
    public static final int REBIRTH_COOLDOWN_TICKS = 20 * 60 * 20;

    /**
     * Private so the class is never instantiated; all its members are static.
     */
    private BuiltinAbilities() {
    }

    /**
     * Adds every id declared above to the given registry, each one exactly once, 77 in all. It is
     * package-private, so only code in this package can load the built-in set into a registry.
     * Most factories pass their parameter p straight to a parse method, while the immunity and
     * marker entries ignore it.
     */
    static void registerAll(AbilityRegistry r) {
        // Each register call's result receives the next call. A new ability therefore needs both a
        // constant above and a new link in this chain. Entries need not follow the order of the
        // constants, as lure and bloom trail show.
        r.register(FROST_WALK, TerrainAbilities.CrustWalk::frost)
                .register(LAVA_WALK, TerrainAbilities.CrustWalk::lava)
                .register(FIRE_IMMUNITY_AURA, p -> PassiveAbilities.Aura.parse(p, EffectKind.FIRE_RESISTANCE, 60))
                .register(WATER_BREATHING_AURA, p -> PassiveAbilities.Aura.parse(p, EffectKind.WATER_BREATHING, 60))
                .register(NIGHT_VISION_AURA, p -> PassiveAbilities.Aura.parse(p, EffectKind.NIGHT_VISION, 260))
                .register(SLOW_FALLING_AURA, p -> PassiveAbilities.Aura.parse(p, EffectKind.SLOW_FALLING, 60))
                .register(GLOW, PassiveAbilities.Glow::parse)
                .register(EMBER_TRAIL, PassiveAbilities.Trail::parse)
                .register(LURE, PassiveAbilities.Lure::parse)
                .register(FEATHER_FALL_LANDING, p -> PassiveAbilities.Immunity.of(DamageKind.FALL))
                .register(SURE_FOOTED, p -> PassiveAbilities.Immunity.of(DamageKind.FALL))
                .register(HEAT_IMMUNITY, p -> PassiveAbilities.Immunity.of(DamageKind.CACTUS, DamageKind.FIRE))
                .register(SHELL_GUARD, PassiveAbilities.ShellGuard::parse)
                .register(SILENT_STEPS, p -> PassiveAbilities.Marker.INSTANCE)
                .register(SEASONAL_FLIGHT, PassiveAbilities.SeasonalFlight::parse)
                .register(CHARGE, AbilityRegistry.Factory.withCooldown(100, ActiveAbilities.Charge::parse))
                .register(SURGE, AbilityRegistry.Factory.withCooldown(140, ActiveAbilities.Charge::surge))
                .register(TRAMPLE, ActiveAbilities.Trample::parse)
                .register(POUNCE, AbilityRegistry.Factory.withCooldown(80, ActiveAbilities.Pounce::parse))
                .register(STOMP, AbilityRegistry.Factory.withCooldown(200, ActiveAbilities.Stomp::parse))
                .register(DIVE_STRIKE, AbilityRegistry.Factory.withCooldown(160, ActiveAbilities.DiveStrike::parse))
                .register(WIND_GUST, AbilityRegistry.Factory.withCooldown(200, ActiveAbilities.Pulse::wind))
                .register(ROAR, AbilityRegistry.Factory.withCooldown(300, ActiveAbilities.Pulse::roar))
                .register(FIRE_BREATH, AbilityRegistry.Factory.withCooldown(120, ActiveAbilities.Breath::parse))
                .register(SPIT, AbilityRegistry.Factory.withCooldown(30, ActiveAbilities.Shoot::spit))
                .register(WEB_SHOT, AbilityRegistry.Factory.withCooldown(100, ActiveAbilities.WebCone::parse))
                .register(ARCHER_VOLLEY, AbilityRegistry.Factory.withCooldown(60, ActiveAbilities.Shoot::volley))
                .register(BLINK_DASH, AbilityRegistry.Factory.withCooldown(120, ActiveAbilities.Blink::parse))
                .register(TAIL_STRIKE, AbilityRegistry.Factory.withCooldown(40, ActiveAbilities.TailStrike::parse))
                .register(REBIRTH, AbilityRegistry.Factory.withCooldown(REBIRTH_COOLDOWN_TICKS, ActiveAbilities.Rebirth::parse))
                .register(ECHOLOCATION, AbilityRegistry.Factory.withCooldown(300, p -> ActiveAbilities.Pulse.parse(p, ActiveAbilities.Pulse.ECHOLOCATION)))
                .register(MAELSTROM, AbilityRegistry.Factory.withCooldown(240, p -> ActiveAbilities.Pulse.parse(p, ActiveAbilities.Pulse.MAELSTROM)))
                .register(MOON_DUST, AbilityRegistry.Factory.withCooldown(200, p -> ActiveAbilities.Pulse.parse(p, ActiveAbilities.Pulse.MOON_DUST)))
                .register(REGROWTH, AbilityRegistry.Factory.withCooldown(400, p -> ActiveAbilities.Pulse.parse(p, ActiveAbilities.Pulse.REGROWTH)))
                .register(ILLUSION_VEIL, AbilityRegistry.Factory.withCooldown(600, p -> ActiveAbilities.Pulse.parse(p, ActiveAbilities.Pulse.ILLUSION_VEIL)))
                .register(STONE_GAZE, AbilityRegistry.Factory.withCooldown(200, ActiveAbilities.Breath::gaze))
                .register(CALL_LIGHTNING, AbilityRegistry.Factory.withCooldown(200, ActiveAbilities.CallLightning::parse))
                .register(TONGUE_LASH, AbilityRegistry.Factory.withCooldown(60, ActiveAbilities.TongueLash::parse))
                .register(SHELL_RETREAT, AbilityRegistry.Factory.withCooldown(300, ActiveAbilities.ShellRetreat::parse))
                .register(FOXFIRE, AbilityRegistry.Factory.withCooldown(80, ActiveAbilities.Shoot::foxfire))
                .register(BLOOM_TRAIL, TerrainAbilities.BloomTrail::parse)
                .register(FROST_BREATH, AbilityRegistry.Factory.withCooldown(160, ActiveAbilities.Breath::frost))
                .register(HOWL, AbilityRegistry.Factory.withCooldown(600, p -> ActiveAbilities.Pulse.parse(p, ActiveAbilities.Pulse.HOWL)))
                .register(INK_CLOUD, AbilityRegistry.Factory.withCooldown(240, p -> ActiveAbilities.Pulse.parse(p, ActiveAbilities.Pulse.INK_CLOUD)))
                .register(SPORE_CLOUD, AbilityRegistry.Factory.withCooldown(240, p -> ActiveAbilities.Pulse.parse(p, ActiveAbilities.Pulse.SPORE_CLOUD)))
                .register(UPLIFT, AbilityRegistry.Factory.withCooldown(240, p -> ActiveAbilities.Pulse.parse(p, ActiveAbilities.Pulse.UPLIFT)))
                .register(VENOM_SPIT, AbilityRegistry.Factory.withCooldown(40, ActiveAbilities.Shoot::venom))
                .register(TAIL_SPIKES, AbilityRegistry.Factory.withCooldown(80, ActiveAbilities.Shoot::tailSpikes))
                .register(BIFROST, AbilityRegistry.Factory.withCooldown(600, TerrainAbilities.SkyBridge::parse))
                .register(LIGHT_TRAIL, TerrainAbilities.LightTrail::parse)
                .register(ITEM_MAGNET, PassiveAbilities.ItemMagnet::parse)
                .register(ORE_SENSE, AbilityRegistry.Factory.withCooldown(200, ActiveAbilities.OreSense::parse))
                .register(HASTE_AURA, p -> PassiveAbilities.Aura.parse(p, EffectKind.HASTE, 60, 1))
                .register(CONDUIT_AURA, p -> PassiveAbilities.Aura.parse(p, EffectKind.CONDUIT_POWER, 260))
                .register(JUMP_BOOST_AURA, p -> PassiveAbilities.Aura.parse(p, EffectKind.JUMP_BOOST, 60, 1))
                .register(SUN_MEND, PassiveAbilities.SunMend::parse)
                .register(SHADOW_MELD, AbilityRegistry.Factory.withCooldown(480, PassiveAbilities.ShadowMeld::parse))
                .register(ROOT_SNARE, AbilityRegistry.Factory.withCooldown(300, p -> ActiveAbilities.Pulse.parse(p, ActiveAbilities.Pulse.ROOT_SNARE)))
                .register(WHALE_SONG, AbilityRegistry.Factory.withCooldown(600, p -> ActiveAbilities.Pulse.parse(p, ActiveAbilities.Pulse.WHALE_SONG)))
                .register(WARD, AbilityRegistry.Factory.withCooldown(600, p -> ActiveAbilities.Pulse.parse(p, ActiveAbilities.Pulse.WARD)))
                .register(RAIN_DANCE, AbilityRegistry.Factory.withCooldown(400, ActiveAbilities.RainDance::parse))
                .register(SOUL_BREATH, AbilityRegistry.Factory.withCooldown(140, ActiveAbilities.Breath::soul))
                .register(ACID_SPRAY, AbilityRegistry.Factory.withCooldown(160, ActiveAbilities.Breath::acid))
                .register(SCYTHE_SWEEP, AbilityRegistry.Factory.withCooldown(40, ActiveAbilities.TailStrike::sweep))
                .register(QUILL_BURST, AbilityRegistry.Factory.withCooldown(160, ActiveAbilities.Shoot::quills))
                .register(CRYSTAL_SHARDS, AbilityRegistry.Factory.withCooldown(100, ActiveAbilities.Shoot::shards))
                .register(PINCER_GRIP, AbilityRegistry.Factory.withCooldown(80, ActiveAbilities.TongueLash::pincer))
                .register(FLAME_TORNADO, AbilityRegistry.Factory.withCooldown(200, ActiveAbilities.SummonTornado::parse))
                .register(SNATCH, AbilityRegistry.Factory.withCooldown(160, ActiveAbilities.Snatch::parse))
                .register(DAZZLE, AbilityRegistry.Factory.withCooldown(240, p -> ActiveAbilities.Pulse.parse(p, ActiveAbilities.Pulse.DAZZLE)))
                .register(FEAR, AbilityRegistry.Factory.withCooldown(300, ActiveAbilities.Pulse::fear))
                .register(TAUNT, AbilityRegistry.Factory.withCooldown(300, ActiveAbilities.Pulse::taunt))
                .register(THORNS, AbilityRegistry.Factory.withCooldown(400, ActiveAbilities.Pulse::thorns))
                .register(MARK_PREY, AbilityRegistry.Factory.withCooldown(300, TacticalAbilities.MarkPrey::parse))
                .register(BARRIER, AbilityRegistry.Factory.withCooldown(300, TacticalAbilities.Barrier::parse))
                .register(ZONE, AbilityRegistry.Factory.withCooldown(400, TacticalAbilities.LingeringZone::parse))
                .register(DECOY, AbilityRegistry.Factory.withCooldown(600, TacticalAbilities.Decoy::parse));
    }
}
