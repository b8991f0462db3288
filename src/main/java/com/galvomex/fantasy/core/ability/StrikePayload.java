package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.EntityRef;

import java.util.List;
import java.util.Optional;

/**
 * The effects one strike brings: status effects on the struck entity, a particle burst at the
 * impact, and optionally a lightning bolt.
 */
record StrikePayload(
        List<AbilityParams.StatusEffect> effects,
        Optional<Id> impactParticle,
        int impactParticleCount,
        boolean lightning) {

    /** A payload that does nothing. */
    static final StrikePayload NONE = new StrikePayload(List.of(), Optional.empty(), 0, false);

    /**
     * Copying the list keeps the record's effects unchanged if the caller's list is modified
     * later.
     */
    StrikePayload { effects = List.copyOf(effects); }

    static StrikePayload parse(JsonObjectReader p) {
        return new StrikePayload(AbilityParams.effects(p, List.of()),
                p.optionalId("impact_particle", "minecraft"),
                p.integer("impact_particle_count", 24, 0, 200),
                p.bool("lightning", false));
    }

    /** Applies the status effects to the struck entity. */
    void onStruck(AbilityContext ctx, EntityRef target) {
        for (AbilityParams.StatusEffect effect : effects) {
            // Configured durations go through the rules' effectTicks before they are applied.
            ctx.effects().applyEffect(target, effect.kind(),
                    ctx.rules().effectTicks(effect.ticks()), effect.amplifier());
        }
    }

    /** Strikes lightning if configured and spawns the impact particles scaled to the radius. */
    void onImpact(
            AbilityContext ctx, Vec3 at, double radius) {
        if (lightning) {
            ctx.effects().lightning(at);
        }
        // No particles spawn when no particle is set or the count is 0. Spread is 0.4 × radius
        // with a floor of 0.3: radius 2 gives 0.8, radius 0.5 gives 0.3.
        impactParticle.filter(id -> impactParticleCount > 0).ifPresent(id ->
                ctx.effects().particles(id, at.add(0.0, 0.4, 0.0), impactParticleCount,
                        Math.max(0.3, radius * 0.4), 0.05));
    }
}
