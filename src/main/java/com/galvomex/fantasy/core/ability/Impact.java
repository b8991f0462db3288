package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.math.Vec3;

/**
 * A landing, stripped to effects: a blast, a dust ring and a sound.
 *
 * <p>No block breaking — it reads like a shockwave without tearing the ground up.
 */
final class Impact {

    static final Id EXPLOSION = Id.of("minecraft", "explosion");
    static final Id DUST = Id.of("minecraft", "cloud");
    static final Id CRIT = Id.of("minecraft", "crit");

    private static final int SHOCKWAVE_PUFFS = 24;

    private Impact() {
    }

    /**
     * A landing. The visual is a blast and a ring travelling outward, with a slightly varied sound.
     *
     * @param radius in blocks
     * @param pitch  pitch of the thump; higher reads lighter
     * @param blasts 0 for a soft landing, more for a hard one
     */
    static void slam(AbilityContext ctx, Vec3 centre, double radius, Id sound,
                     float volume, float pitch, int blasts) {
        // Adds up to 0.1 of random pitch so repeated landings do not sound identical.
        ctx.effects().sound(sound, centre, volume, pitch + (float) ctx.rng().nextDouble() * 0.1f);
        ctx.effects().particles(EXPLOSION, centre.add(0, 0.3, 0), blasts,
                radius * 0.25, 0);

        // The ring travelling outward.
        for (int i = 0; i < SHOCKWAVE_PUFFS; i++) {
            // The 24 puffs, 15 degrees apart, cover a full circle.
            Vec3 out = Vec3.fromYawPitch(i * (360f / SHOCKWAVE_PUFFS), 0);
            ctx.effects().particleJet(DUST, centre.add(out.scale(0.8)).add(0, 0.2, 0),
                    out.scale(radius * 0.09), 2, 0.2, 0.02);
        }
    }

    /**
     * A strength that fades linearly to nothing as {@code ticksInAir} reaches
     * {@code ticksPerBlock}; zero for no strength or a negative count.
     */
    static float kick(float strength, int ticksInAir, double ticksPerBlock) {
        if (strength <= 0 || ticksInAir < 0) {
            return 0;
        }
        // With strength 2, 5 ticks in the air and 10 ticks per block, the result is 2 × 0.5 = 1.0.
        // At 10 ticks or more it reaches 0.
        double fall = ticksInAir / ticksPerBlock;
        return (float) (strength * Math.max(0, 1 - fall));
    }
}
