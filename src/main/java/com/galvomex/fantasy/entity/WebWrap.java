package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.registry.ModEffects;
import com.galvomex.fantasy.registry.ModEntities;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3730;

/**
 * A cosmetic web shell wrapping a webbed living entity.
 *
 * <p>The web itself remains a mob effect; the server tells the entity how long
 * it has left so the shell dissolves on time.</p>
 */
public final class WebWrap extends WebEntity {
    /**
     * Sentinel: this shell stands as long as its target keeps the web effect.
     */
    public static final long NEVER = Long.MAX_VALUE;

    /**
     * The target id, start tick and end tick are synced values that the renderer reads through age
     * and ticksLeft.
     */
    private static final class_2940<Integer> DATA_TARGET =
            class_2945.method_12791(WebWrap.class, class_2943.field_13327);
    private static final class_2940<Long> DATA_STARTED_AT =
            class_2945.method_12791(WebWrap.class, class_2943.field_39965);
    private static final class_2940<Long> DATA_ENDS_AT =
            class_2945.method_12791(WebWrap.class, class_2943.field_39965);

    public WebWrap(class_1299<? extends WebWrap> type, class_1937 level) {
        super(type, level);
    }

    /**
     * Hang a shell on {@code target}, or do nothing if one already stands there.
     */
    public static void wrap(class_1309 target) {
        // Only a class_3218 level gets a shell; existing() needs that type to search, so other
        // levels return here.
        if (!(target.method_73183() instanceof class_3218 level)) return;
        // At most one live shell per target. A second call while one stands changes nothing.
        if (!target.method_5805() || existing(level, target) != null) return;

        // The create call can yield null, and then nothing is spawned.
        WebWrap wrap = ModEntities.WEB_WRAP.get().method_5883(level, class_3730.field_16461);
        if (wrap == null) return;

        wrap.method_5814(target.method_23317(), target.method_23318(), target.method_23321());
        // Target, start and end are written before the shell is added to the level, so a search or
        // first tick never sees the defaults.
        wrap.field_6011.method_12778(DATA_TARGET, target.method_5628());
        wrap.field_6011.method_12778(DATA_STARTED_AT, level.method_75260());
        wrap.syncEnd(target);

        level.method_8649(wrap);
    }

    /**
     * The shell already standing on {@code target}, if any.
     *
     * <p>Each shell records which target it wraps, so this is a read of the
     * synced {@link #DATA_TARGET} rather than an effect lookup.</p>
     */
    public static WebWrap existing(class_3218 level, class_1309 target) {
        int targetId = target.method_5628();
        // The search box is the target's box grown by 1.0. If several shells match, only the first
        // is returned.
        for (WebWrap wrap : level.method_8390(WebWrap.class,
                target.method_5829().method_1014(1.0), other -> other.method_5805() && other.targetId() == targetId)) {
            return wrap;
        }
        return null;
    }

    /** The wrapped entity's id, or {@code -1} before one is assigned. */
    public int targetId() {
        return field_6011.method_12789(DATA_TARGET);
    }

    /** The wrapped entity, or {@code null} when the shell has nothing to cling to. */
    public class_1309 target() {
        return method_73183().method_8469(targetId()) instanceof class_1309 living ? living : null;
    }

    /** The game tick the shell settled on. */
    public long startedAt() {
        return field_6011.method_12789(DATA_STARTED_AT);
    }

    /** The server tick this shell falls away, or {@link #NEVER}. */
    public long endsAt() {
        return field_6011.method_12789(DATA_ENDS_AT);
    }

    /** Ticks the shell has stood, fractional for the renderer. */
    public float age(float partialTick) {
        return (method_73183().method_75260() - startedAt()) + partialTick;
    }

    /** Ticks left before the shell falls, fractional, or {@link Float#MAX_VALUE} if it stands forever. */
    public float ticksLeft(float partialTick) {
        long end = endsAt();
        // NEVER is special-cased so a standing shell reports Float.MAX_VALUE rather than a huge
        // finite count. End 1200, tick 1150, partial 0.5 gives 49.5; once past the end it goes
        // negative.
        return end == NEVER ? Float.MAX_VALUE : end - method_73183().method_75260() - partialTick;
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        // -1 means no target yet, and NEVER holds until syncEnd writes a real end.
        builder.method_56912(DATA_TARGET, -1);
        builder.method_56912(DATA_STARTED_AT, 0L);
        builder.method_56912(DATA_ENDS_AT, NEVER);
    }

    @Override
    public void method_5773() {
        // Removal and following run only when method_8608 is false; otherwise the shell just holds
        // its synced data.
        if (method_73183().method_8608()) return;

        class_1309 host = target();
        if (host == null || !host.method_5805() || !ModEffects.isWebbed(host)) {
            method_31472();
            return;
        }

        // Follow the host so the shell stays seated on it.
        if (method_73189().method_1025(host.method_73189()) > 1.0E-4D) method_5814(host.method_23317(), host.method_23318(), host.method_23321());

        // Resynced every tick so a lengthened or shortened web moves the end with it.
        syncEnd(host);
    }

    /**
     * Track the web's real fall-away tick from the host instead of faking an age.
     */
    private void syncEnd(class_1309 host) {
        int left = ModEffects.webbedTicksLeft(host);
        // A negative count maps to NEVER. At tick 1000 with 200 left, the end is 1200.
        long end = left < 0 ? NEVER : method_73183().method_75260() + left;

        long current = endsAt();
        // NEVER is compared only for equality, so end - current never overflows. Drifts of one
        // tick are ignored to avoid rewriting the synced value each tick.
        boolean unchanged = end == current
                || (end != NEVER && current != NEVER && Math.abs(end - current) <= 1L);
        if (!unchanged) field_6011.method_12778(DATA_ENDS_AT, end);
    }
}
