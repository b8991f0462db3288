package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Attr;
import com.galvomex.fantasy.compat.Effects;
import com.galvomex.fantasy.compat.Leads;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.compat.SaveReader;
import com.galvomex.fantasy.compat.SaveWriter;
import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.ability.BuiltinAbilities;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.port.EffectKind;
import com.galvomex.fantasy.core.revival.DownedHealth;
import com.galvomex.fantasy.core.revival.RevivalClock;
import com.galvomex.fantasy.registry.ModEffects;
import com.galvomex.fantasy.registry.ModSounds;
import com.galvomex.fantasy.revival.Revival;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_6025;
import net.minecraft.class_8111;

/*
 * Mount downed state (Revival feature).
 *
 * A tamed mount with an owner is not killed outright while at least one of the downed or
 * spirit revival settings is on: a killing blow downs it instead, or sends it straight to the
 * spirit path. A downed mount has its own health pool that attacker blows drain, capped per hit;
 * at 0 it takes the spirit path. The owner, or trusted players when allowed, help it up by
 * sneaking and holding use on it.
 */
public final class MountDowned {
    /** Ticks between the downed breath particles (~2.5 s). */
    private static final int BREATH_TICKS = 50;
    /** Ticks the falling stars last before the burst (~2.4 s). */
    private static final int STARS_TICKS = 48;
    /** How far above the head the stars may start, in blocks. */
    private static final int STARS_HEIGHT = 12;
    /** Ticks the return effect lasts (~3 s). */
    private static final int RETURN_TICKS = 60;
    private MountDowned() {}

    /** Whether a tamed, owned mount is downed instead of killed. */
    public static boolean wouldDown(FantasyBeast mount) {
        // Beasts with the rebirth ability or tamed immortality are never downed, and neither are
        // wild or ownerless ones.
        return mount.isTame() && mount.ownerUuid().isPresent()
                && !mount.hasAbility(BuiltinAbilities.REBIRTH)
                && !FantasyConfigs.server().get(FantasySettings.Server.TAMED_IMMORTAL)
                && (FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_DOWNED)
                        || FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT));
    }

    /** Called instead of dying; returns true when the death was taken over. */
    static boolean tryDown(FantasyBeast mount, class_3218 level, class_1282 source) {
        if (!wouldDown(mount)) return false;
        // A fall below the level's minimum Y never downs: it takes the spirit path if that is on,
        // otherwise the mount dies normally.
        boolean voidFall = source.method_49708(class_8111.field_42347)
                && mount.method_23318() < Levels.minY(level);
        if (!voidFall && FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_DOWNED)) {
            enter(mount, level);
            return true;
        }
        if (!FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT)) return false;
        mount.method_6033(1.0F);
        Revival.straightToSpirit(mount, level);
        return true;
    }

    private static void enter(FantasyBeast mount, class_3218 level) {
        mount.method_6033(1.0F);
        // the pool is fixed from the max health at the moment of downing
        mount.downedPool = DownedHealth.pool(mount.method_6063(),
                FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_DOWNED_HEALTH));
        mount.downedLeft = mount.downedPool;
        // start of the grace period
        mount.downedAt = level.method_75260();
        // Example: a 60 s setting is 1200 ticks from now. The action bar clock below shows this
        // full span, since it is computed in the same tick.
        long until = level.method_75260()
                + 20L * FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_DOWNED_SECONDS);
        mount.setDownedState(1.0F, until);
        // A hold left from before is dropped so help up starts from zero.
        mount.reviveHold.cancel();
        mount.setReviveProgress(0.0F, -1);
        // riders of an airborne mount get slow falling
        int slowFall = 20 * FantasyConfigs.server().get(FantasySettings.Server.FLIGHT_DEATH_SLOW_FALL);
        boolean aloft = mount.movementMode().isAirborne();
        // Riders are read here, before they are removed at 108, so the slow falling reaches them
        // while still mounted. Example: a setting of 5 gives 100 ticks.
        for (class_1297 passenger : mount.method_5685()) {
            if (aloft && slowFall > 0 && passenger instanceof class_1309 l) {
                l.method_6092(Effects.instance(EffectKind.SLOW_FALLING, slowFall, 0));
            }
        }
        mount.method_5772();
        if (mount.method_60953()) Leads.release(mount);       // the leash gives way
        mount.method_5646();
        mount.method_5980(null);
        mount.method_5942().method_6340();
        mount.method_5783(ModSounds.REVIVAL_DOWNED.get(), 1.0F, 0.9F);
        class_243 at = mount.method_73189().method_1031(0.0, mount.method_17682() * 0.4, 0.0);
        level.method_65096(class_2398.field_11203,
                at.field_1352, at.field_1351, at.field_1350, 16, mount.method_17681() * 0.4, mount.method_17682() * 0.2,
                mount.method_17681() * 0.4, 0.02);
        Revival.onDowned(mount, level);
        mount.ownerUuid()
                .flatMap(owner -> Players.connected(level.method_8503(), owner))
                .ifPresent(player -> Players.actionBar(player,
                        class_2561.method_43469("fantasy.revival.downed", mount.method_5477(),
                                RevivalClock.clock(until - level.method_75260()))));
    }

    /** Re-enters the downed state on load with a full downed bar. */
    public static void restore(FantasyBeast mount, class_3218 level, long until, long downedAt) {
        // The pool is rebuilt from the current max health and setting, not read from the save, so
        // the bar is always full after this call.
        mount.downedPool = DownedHealth.pool(mount.method_6063(),
                FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_DOWNED_HEALTH));
        mount.downedLeft = mount.downedPool;
        mount.downedAt = downedAt;
        // Math.min then Math.max always yields 1.0, so a restored downed mount stands at exactly 1
        // health whatever was saved.
        mount.method_6033(Math.max(1.0F, Math.min(mount.method_6032(), 1.0F)));
        mount.setDownedState(1.0F, until);
        mount.method_5772();
    }

    /** Damage handling for a downed mount: blows drain the downed pool instead of health. */
    static boolean hurt(FantasyBeast mount, class_3218 level, class_1282 source, float amount) {
        boolean kill = source.method_49708(class_8111.field_44869);
        // falling into the void ends the downed state at once
        if (source.method_49708(class_8111.field_42347)
                && mount.method_23318() < Levels.minY(level)) {
            Revival.downedHealthGone(mount, level);
            return true;
        }
        class_1297 attacker = source.method_5529();
        // A kill source goes through with or without an attacker and skips the PvP check below.
        if (!kill && attacker == null) return false;   // damage without an attacker is ignored
        // a player or a player's beast hurting them while downed: PvP rules apply like any hit
        if (attacker != null && attacker != mount && !kill && answersToAPlayer(attacker)
                && !PlayerHarm.mayHarm(attacker, mount, FantasyConfigs.RULES.allowPvp())) {
            return false;
        }
        long now = level.method_75260();
        // blows shortly after downing fall within the grace period
        boolean grace = now - mount.downedAt
                < 20L * FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_DOWNED_GRACE);
        float before = mount.downedLeft;
        mount.downedLeft = DownedHealth.afterBlow(mount.downedLeft, mount.downedPool, amount,
                FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_DOWNED_MAX_HIT),
                grace, kill);
        // A blow that takes nothing plays no hurt effect and leaves the helper's hold intact.
        if (mount.downedLeft >= before) return false;   // the blow took nothing
        level.method_48760(mount, source);
        mount.playHurtSoundFor(source);
        // a landed blow breaks the helper's hold
        mount.reviveHold.cancel();
        mount.setReviveProgress(0.0F, -1);
        mount.setDownedState(DownedHealth.share(mount.downedLeft, mount.downedPool), mount.downedUntil());
        if (mount.downedLeft <= 0.0F) Revival.downedHealthGone(mount, level);
        return true;
    }

    /** A player, a projectile shot by one, or an entity that has an owner. */
    private static boolean answersToAPlayer(class_1297 attacker) {
        // A projectile is judged by its shooter. An owned entity counts while it has an owner.
        class_1297 source =
                attacker instanceof class_1676 p && p.method_24921() != null
                        ? p.method_24921() : attacker;
        if (source instanceof class_1657) return true;
        return source instanceof class_6025 o
                && WorldActions.ownerOf(o).isPresent();
    }

    /** Sneak and hold use with the main hand to help the mount up. */
    static class_1269 interact(FantasyBeast mount, class_1657 player, class_1268 hand) {
        boolean client = mount.method_73183().method_8608();
        if (player.method_7325() || hand != class_1268.field_5808) return class_1269.field_5811;
        // The client answers success without checks. Hold progress and help up happen only on the
        // server.
        if (client) return class_1269.field_5812;   // client confirms the server's verdict
        if (!(player instanceof class_3222 sp) || !(mount.method_73183() instanceof class_3218 level)) {
            return class_1269.field_5811;
        }
        if (!player.method_21823()) {   // only a sneaking click helps up
            Players.actionBar(player, class_2561.method_43469("fantasy.revival.hint",
                    mount.method_5477(), class_2561.method_43472("key.sneak"), class_2561.method_43472("key.use")));
            return class_1269.field_21466;
        }
        if (!mayHelpUp(mount, player)) {
            Players.actionBar(player, class_2561.method_43469("fantasy.revival.not_yours", mount.method_5477()));
            return class_1269.field_21466;
        }
        int required = requiredTicks();
        // A negative result means the hold is refused and progress is not touched.
        double progress = mount.reviveHold.use(player.method_5667(), level.method_75260(), required);
        if (progress < 0) {
            Players.actionBar(player, class_2561.method_43469("fantasy.revival.busy", mount.method_5477()));
            return class_1269.field_21466;
        }
        mount.setReviveProgress((float) progress, player.method_5628());
        if (mount.reviveHold.done(required)) helpUp(mount, level, sp);
        return class_1269.field_21466;   // consumed either way
    }

    /** Who may help up: the owner, and trusted riders when riders are trusted too. */
    public static boolean mayHelpUp(FantasyBeast mount, class_1657 player) {
        // Dead or spectating players and players in another level may never help up.
        if (!player.method_5805() || player.method_7325() || player.method_73183() != mount.method_73183()) return false;
        if (mount.isOwner(player)) return true;
        // Both settings must be on before trusted players may help up.
        return FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_DOWNED_TRUSTED)
                && FantasyConfigs.server().get(FantasySettings.Server.TRUSTED_RIDERS)
                && mount.isTrusted(player);
    }

    private static int requiredTicks() {
        // Fractional seconds are rounded to whole ticks. Example: 1.5 s is 30 ticks.
        return (int) Math.round(20 * FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_DOWNED_REVIVE_SECONDS));
    }

    /** Server tick while downed: checks the hold, shows the breath and keeps the mount from burning. */
    static void serverTick(FantasyBeast mount, class_3218 level) {
        long now = level.method_75260();
        if (mount.reviveHold.holder().isPresent()) {
            class_1657 helper = holder(level, mount.reviveHold.holder().get());
            // The hold lapses when stale, when the helper is offline or in another level, is no
            // longer allowed, or is out of reach.
            boolean gone = mount.reviveHold.stale(now) || helper == null
                    || !mayHelpUp(mount, helper)
                    || helper.method_5858(mount) > reachSqr(mount);
            if (gone) {
                // the hold lapses: the progress is thrown away
                mount.reviveHold.cancel();
                mount.setReviveProgress(0.0F, -1);
            }
        }
        // Adding the entity id spreads the breath of several downed mounts over different ticks of
        // the 50-tick cycle.
        if ((mount.field_6012 + mount.method_5628()) % BREATH_TICKS == 0) {
            class_243 at = mount.method_73189().method_1031(0.0, mount.method_17682() * 0.35, 0.0);
            level.method_65096(class_2398.field_11251,
                    at.field_1352, at.field_1351, at.field_1350, 2, mount.method_17681() * 0.2, 0.05,
                    mount.method_17681() * 0.2, 0.0);
        }
        // Fire is put out every tick while downed.
        if (mount.method_5809()) mount.method_5646();
    }

    /** The helper as a player in this mount's level, or null. */
    static class_1657 holder(class_3218 level, UUID id) {
        // Connected players are checked first, then the level. A player in another level counts as
        // no helper.
        class_1657 online = Players.connected(level.method_8503(), id).map(p -> (class_1657) p)
                .orElseGet(() -> level.method_18470(id));
        return online != null && online.method_73183() == level ? online : null;
    }

    private static double reachSqr(FantasyBeast mount) {
        // Example: a mount 1.4 wide gives a reach of 7.4 blocks, compared as 54.76 against the
        // squared distance.
        double reach = 6.0 + mount.method_17681();   // widened by the mount's width
        return reach * reach;
    }

    /** The hold completed: the mount stands again with part of its health. */
    static void helpUp(FantasyBeast mount, class_3218 level, class_3222 helper) {
        mount.reviveHold.cancel();
        mount.setReviveProgress(0.0F, -1);
        mount.setDownedState(-1.0F, 0L);
        // Long.MIN_VALUE marks the mount as having no downing start.
        mount.downedAt = Long.MIN_VALUE;
        int healthPct = FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_DOWNED_REVIVE_HEALTH);
        // Example: max health 20 at 25% gives 5. Health is never below 1, even at 0%.
        mount.method_6033(Math.max(1.0F, mount.method_6063() * healthPct / 100.0F));
        mount.method_5783(ModSounds.REVIVAL_REVIVE.get(), 1.0F, 1.0F);
        class_243 at = mount.method_73189().method_1031(0.0, mount.method_17682() * 0.6, 0.0);
        level.method_65096(class_2398.field_11201,
                at.field_1352, at.field_1351, at.field_1350, 6,
                mount.method_17681() * 0.4, 0.2, mount.method_17681() * 0.4, 0.0);
        Revival.onHelpedUp(mount, level);
        Players.actionBar(helper, class_2561.method_43469("fantasy.revival.revived", mount.method_5477()));
        mount.ownerUuid()
                .filter(owner -> !owner.equals(helper.method_5667()))
                .flatMap(owner -> Players.connected(level.method_8503(), owner))
                .ifPresent(player -> Players.actionBar(player,
                        class_2561.method_43469("fantasy.revival.revived_by", mount.method_5477(), helper.method_5477())));
    }

    /** Resurrection sickness: slows the mount while the effect lasts.
     *  The {@code sick_until} data clock is held in step for every viewer. */
    static void sicknessTick(FantasyBeast mount, class_3218 level) {
        int slowPct = ModEffects.sicknessSlowPercent(mount);
        boolean sick = sick(mount);
        Attr.applySickness(mount, sick ? slowPct : 0);
        long syncedTo = mount.sickUntil();
        if (sick != (syncedTo > 0) || (sick && (mount.field_6012 + mount.method_5628()) % 20 == 0)) {
            int left = ModEffects.sicknessTicksLeft(mount);
            // Math.max(1, left) keeps a sick mount's clock above the current tick and never 0,
            // since 0 means not sick. Example: 200 ticks left at tick 1000 gives 1200.
            long until = sick ? level.method_75260() + Math.max(1, left) : 0L;
            // The clock is rewritten only when the sick flag flips or it has drifted more than 40
            // ticks (2 s), so the 20-tick check does not resend data every second.
            if (Math.abs(until - syncedTo) > 40 || sick != syncedTo > 0) {   // resync only on a real change
                mount.setSickUntil(until);
            }
        }
    }

    /** Whether the mount has resurrection sickness. */
    public static boolean sick(class_1309 mount) {
        return ModEffects.hasResurrectionSickness(mount);
    }

    /** Client smoothing of the downed lean, plus the return effect. */
    static void clientTick(FantasyBeast mount) {
        // The previous lean is kept for smoothing between ticks.
        mount.downedLeanO = mount.downedLean;
        float target = mount.downed() ? 1.0F : 0.0F;
        float speed = mount.downed() ? 0.12F : 0.18F;   // crumple slowly, helped up faster
        // The lean moves toward its target by a fixed step and is clamped there. Downing takes 9
        // ticks at 0.12, and standing up takes 6 ticks at 0.18.
        mount.downedLean = target > mount.downedLean
                ? Math.min(target, mount.downedLean + speed)
                : Math.max(target, mount.downedLean - speed);
        if (mount.returnedAt() > 0L && !mount.isGhost()) {
            starfall(mount, mount.method_73183().method_75260() - mount.returnedAt());
        }
    }

    /** Return effect: stars fall onto the body, then burst once. */
    private static void starfall(FantasyBeast mount, long age) {
        // Ages 0 to 47 draw stars, age 48 bursts once, and 49 to 60 draw nothing.
        if (age < 0 || age > RETURN_TICKS) return;
        class_1937 level = mount.method_73183();
        double sx = mount.method_23317(), sz = mount.method_23321();
        double headY = mount.method_23318() + mount.method_17682();
        double bodyY = mount.method_23318() + mount.method_17682() * 0.5;
        if (age < STARS_TICKS) {
            // the stars start below the first solid block above the head
            double ceiling = headY + STARS_HEIGHT;
            class_2338.class_2339 probe = new class_2338.class_2339();
            // The stars start half a block below the first block above the head with a collision
            // shape, up to 12 blocks. With no such block they start 12 blocks above the head.
            for (int y = 1; y <= STARS_HEIGHT; y++) {
                probe.method_10102(sx, headY + y, sz);
                if (!level.method_8320(probe).method_26220(level, probe).method_1110()) {
                    ceiling = headY + y - 0.5;
                    break;
                }
            }
            // ... and drift down toward the middle of the body
            for (int i = 0; i < 3; i++) {
                double a = mount.method_59922().method_43058() * Math.PI * 2;
                double r = mount.method_17681() * 0.6 + mount.method_59922().method_43058() * 2.5;
                double px = sx + Math.cos(a) * r;
                double pz = sz + Math.sin(a) * r;
                // Never below the head, even under a low ceiling.
                double py = Math.max(headY, ceiling - mount.method_59922().method_43058());
                double riseTicks = 18;
                level.method_8406(i == 0 ? class_2398.field_11207
                                : class_2398.field_29642,
                        px, py, pz, (sx - px) / riseTicks, (bodyY - py) / riseTicks, (sz - pz) / riseTicks);
            }
            return;
        }
        if (age == STARS_TICKS) {
            // burst
            for (int i = 0; i < 40; i++) {
                double a = mount.method_59922().method_43058() * Math.PI * 2;
                // Upward speed ranges from -0.075 to 0.175, so some burst particles sink.
                double up = (mount.method_59922().method_43058() - 0.3) * 0.25;
                double speed = 0.2 + mount.method_59922().method_43058() * 0.25;
                level.method_8406(i % 3 == 0 ? class_2398.field_11207
                                : class_2398.field_29642,
                        sx, bodyY, sz, Math.cos(a) * speed, up, Math.sin(a) * speed);
            }
            level.method_8486(sx, bodyY, sz, ModSounds.REVIVAL_BURST.get(),
                    class_3419.field_15254, 1.0F, 1.0F, false);
        }
    }

    static void save(FantasyBeast mount, SaveWriter out) {
        // Only a downed mount writes the Downed child.
        if (!mount.downed()) return;
        SaveWriter downed = out.child("Downed");
        downed.putFloat("Pool", mount.downedPool);
        downed.putFloat("Left", mount.downedLeft);
        downed.putLong("At", mount.downedAt);
        downed.putLong("Until", mount.downedUntil());
    }

    static void load(FantasyBeast mount, SaveReader in) {
        Optional<SaveReader> downed = in.child("Downed");
        // No Downed child means the mount was not downed when saved, because save writes it only
        // while downed, so any downed state is cleared.
        if (downed.isEmpty()) {
            mount.setDownedState(-1.0F, 0L);
            return;
        }
        SaveReader d = downed.get();
        // The pool is floored at 1 so the share at 380 never divides by zero, and Left is clamped
        // to 0..pool.
        mount.downedPool = Math.max(1.0F, d.getFloat("Pool", 1.0F));
        mount.downedLeft = Math.max(0.0F, Math.min(mount.downedPool, d.getFloat("Left", mount.downedPool)));
        mount.downedAt = d.getLong("At", 0L);
        mount.setDownedState(DownedHealth.share(mount.downedLeft, mount.downedPool),
                d.getLong("Until", 0L));
    }

    /** Reports a saved downed body to the revival tracker. */
    static void onSaved(FantasyBeast mount) {
        // Only a downed body in a server level is reported.
        if (mount.downed() && mount.method_73183() instanceof class_3218 level
                && level.method_8503().method_3806()) {
            Revival.onBodySaved(mount, level);
        }
    }
}
