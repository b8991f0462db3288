package com.galvomex.fantasy;

import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.config.SettingsSync;
import com.galvomex.fantasy.config.WorldSettings;
import com.galvomex.fantasy.core.ability.BuiltinAbilities;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.data.MountDataListener;
import com.galvomex.fantasy.effect.WebbedEffect;
import com.galvomex.fantasy.encyclopedia.Discovery;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.Marks;
import com.galvomex.fantasy.entity.MountGifts;
import com.galvomex.fantasy.entity.PlayerHarm;
import com.galvomex.fantasy.entity.SeatReturns;
import com.galvomex.fantasy.entity.Taunts;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.quest.QuestEncounters;
import com.galvomex.fantasy.quest.QuestService;
import com.galvomex.fantasy.registry.ModEffects;
import com.galvomex.fantasy.release.Releases;
import com.galvomex.fantasy.revival.Revival;
import com.galvomex.fantasy.save.Migrations;
import com.galvomex.fantasy.save.SaveSteps;
import com.galvomex.fantasy.update.UpdateChecks;
import com.galvomex.fantasy.whistle.WhistleRecall;

import java.util.Optional;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3222;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

/**
 * Loader-neutral entry points for the cross-cutting lifecycle events.
 *
 * <p>Loader glue calls these instead of duplicating the orchestration. Hooks that can cancel return their
 * outcome as a plain value, {@code true} meaning cancel.</p>
 */
public final class FantasyEvents {

    // Server-scoped mount definitions.
    private static final MountDataListener MOUNT_DATA = new MountDataListener();

    private FantasyEvents() {}

    /** The server-scoped mount definition listener. */
    public static MountDataListener mountDataListener() {
        return MOUNT_DATA;
    }

    // ── Server lifecycle ─────────────────────────────────────────────────────────────────────────────

    /** A player's session began. */
    public static void onPlayerLogin(class_3222 player) {
        Releases.greet(player);
        QuestService.onLogin(player);
        SeatReturns.onLogin(player);
        Revival.onLogin(player);
    }

    /** A player's session ended — clear every player-keyed pocket. */
    public static void onPlayerLogout(class_3222 player) {
        QuestService.onLogout(player);
        SeatReturns.onLogout(player);
        WhistleRecall.onLogout(player);
        WorldSettings.onLogout(player);
    }

    /** The server has fully booted — hands off to the update checks. */
    public static void onServerStarted(MinecraftServer server) {
        UpdateChecks.onServerStarted(server);
    }

    /** Datapacks synced to a player — sends settings, mount definitions, discoveries and quest data. */
    public static void onDatapackSync(class_3222 player) {
        SettingsSync.send(player);
        MountNetwork.syncDefinitions(player);
        Discovery.sync(player, Optional.empty());
        QuestService.onDataSync(player);
    }

    /** The server is starting — prepares the settings sync. */
    public static void onServerStarting() {
        SettingsSync.onServerStarting();
    }

    /** The server stopped — drop every piece of per-server state. */
    public static void onServerStopped() {
        // These holders are static, so a later server started in the same process would otherwise
        // inherit this one's state.
        QuestEncounters.onServerStopped();
        QuestService.onServerStopped();
        SeatReturns.clear();
        WhistleRecall.clear();
        Taunts.clear();
        Marks.clear();
        MountGifts.clear();
        SettingsSync.onServerStopped();
        WorldSettings.onServerStopped();
        MountData.clearServer();
        Migrations.clearServer();
        SaveSteps.onServerStopped();
    }

    /** An entity loaded; quest encounters decide the returned outcome. */
    public static boolean onEntityLoad(class_1297 entity) {
        // Follows the class convention: true cancels the load.
        return QuestEncounters.onEntityLoad(entity);
    }

    public static void onServerTick(MinecraftServer server) {
        SettingsSync.onServerTick(server);
        QuestService.onServerTick(server);
        SeatReturns.tick(server);
        WhistleRecall.tick(server);
        Revival.tick(server);
    }

    // ── Beast behaviour ──────────────────────────────────────────────────────────────────────────────

    /**
     * Keeps a rider already seated on a beast from mounting a different vehicle. Client-side riding is
     * never touched.
     *
     * @return {@code true} to refuse the mount.
     */
    public static boolean onMount(class_1297 rider, class_1297 vehicle, boolean next) {
        // A dismount (next is false) and client-side calls are never refused.
        if (!next || rider.method_73183().method_8608()) return false;
        // A rider already on a beast may only mount that same beast; a rider not on a beast may
        // mount anything.
        return rider.method_5854() instanceof FantasyBeast beast && vehicle != beast;
    }

    /**
     * Applies Haste Aura to break speed: five times faster while the rider is in the air on a beast
     * carrying {@link BuiltinAbilities#HASTE_AURA}.
     */
    public static float breakSpeed(class_1657 player, float speed) {
        if (!(player.method_5854() instanceof FantasyBeast beast)) return speed;
        // The multiplier applies only off the ground, e.g. 2.0 becomes 10.0. A grounded rider, or
        // a beast without the ability, keeps the speed unchanged.
        if (!player.method_24828() && beast.hasAbility(BuiltinAbilities.HASTE_AURA)) return speed * 5F;
        return speed;
    }

    /** A living entity died — quests count the kill, then any mark on it is settled. */
    public static void onLivingDeath(class_1309 victim, class_1282 source) {
        QuestService.onKilled(victim, source);
        Marks.onDeath(victim);
    }

    // ── Damage ───────────────────────────────────────────────────────────────────────────────────────

    public static void onLivingJump(class_1309 entity) {
        WebbedEffect.holdJump(entity);
    }

    /**
     * Damage that goes through is reported to quest encounters on the server.
     *
     * @return {@code true} to cancel the damage.
     */
    public static boolean onLivingDamage(class_1309 victim, class_1282 source) {
        // The cancel decision comes first; quest encounters hear only of damage that went through,
        // and only on the server.
        boolean cancel = cancelsDamage(victim, source);
        if (!cancel && !victim.method_73183().method_8608()) {
            QuestEncounters.onStruck(victim, source);
        }
        return cancel;
    }

    private static boolean cancelsDamage(class_1309 victim, class_1282 source) {
        // Contact is recorded before any early return, so a discovery counts even when the damage
        // is then cancelled.
        if (victim instanceof FantasyBeast beast
                && source.method_5529() instanceof class_3222 attacker) {
            Discovery.onContact(attacker, beast);
        } else if (victim instanceof class_3222 rider
                && source.method_5529() instanceof FantasyBeast beast) {
            Discovery.onContact(rider, beast);
        }
        // A direct entity equal to the causing entity marks a hit dealt in person rather than
        // through something it launched.
        var direct = source.method_5526();
        // A stunned attacker's own melee hits do nothing, unless the damage type is tagged otherwise.
        if (direct instanceof class_1309 living
                && direct == source.method_5529()
                && !source.method_49708(class_8111.field_42330)
                && ModEffects.isStunned(living)) return true;
        // Mount projectiles respect the PvP rule and never hit the shooter's own mount or its riders.
        if (direct != null && WorldActions.isMountProjectile(direct)) {
            // The PvP rule is checked before the own-mount rule, so a refused PvP hit cancels
            // regardless of who was struck.
            if (!PlayerHarm.mayHarm(direct, victim, FantasyConfigs.RULES.allowPvp()))
                return true;
            // The vehicle of whoever caused the damage; null when nothing caused it.
            var shooter = source.method_5529() != null ? source.method_5529().method_5854() : null;
            // The comparison with the victim's vehicle covers every rider of the shooter's beast,
            // the shooter included.
            if (shooter instanceof FantasyBeast
                    && (victim == shooter || victim.method_5854() == shooter)) return true;
        }
        // A ridden beast struck by another player reacts on behalf of its driver.
        if (victim instanceof FantasyBeast beast
                && beast.method_5642() instanceof class_1657 driver) {
            // This only notifies the beast and never cancels, so the checks below still run.
            lockOutFlight(beast, driver, source);
        }
        // Damage to a rider seated on a beast is decided here; any other victim falls through to
        // the final false.
        var seat = victim.method_5854();
        if (seat instanceof FantasyBeast beast) {
            // Riders on a beast are spared damage of this tagged type.
            if (source.method_49708(class_8111.field_42340)) return true;
            // Otherwise the damage goes through, and the beast reacts if another player caused it.
            if (victim instanceof class_1657 player)
                lockOutFlight(beast, player, source);
            return false;
        }
        return false;
    }

    /**
     * Notifies the beast when a player answerable for the damage, other than the rider and not the beast
     * itself, hurt it or its rider.
     */
    private static void lockOutFlight(FantasyBeast beast, class_1657 rider, class_1282 source) {
        var by = source.method_5529();
        // Nothing happens when no answerable player is found, when that player is the rider, or
        // when the beast caused the damage itself.
        PlayerHarm.answerable(by)
                .filter(player -> player != rider && by != beast)
                .ifPresent(player -> beast.onRiderHurtByPlayer());
    }
}
