package com.galvomex.fantasy.entity;
import com.galvomex.fantasy.compat.Attr;
import com.galvomex.fantasy.compat.Drops;
import com.galvomex.fantasy.compat.Effects;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.Nbt;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilityController;
import com.galvomex.fantasy.core.ability.BuiltinAbilities;
import com.galvomex.fantasy.core.cargo.ArmorMaterial;
import com.galvomex.fantasy.core.cargo.Saddlebags;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.GroundModel;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.move.SwimMode;
import com.galvomex.fantasy.core.port.DamageKind;
import com.galvomex.fantasy.core.port.EffectKind;
import com.galvomex.fantasy.core.port.WorldQuery;
import com.galvomex.fantasy.core.save.SaveMigrations;
import com.galvomex.fantasy.core.seat.SeatController;
import com.galvomex.fantasy.core.seat.SeatMath;
import com.galvomex.fantasy.core.stats.RolledStats;
import com.galvomex.fantasy.core.stats.StatKey;
import com.galvomex.fantasy.core.taming.FoalKeepers;
import com.galvomex.fantasy.core.wild.WildBrain;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.platform.entity.LoaderMount;
import com.galvomex.fantasy.registry.ModMenus;
import com.galvomex.fantasy.save.Migrations;
import com.galvomex.fantasy.save.Preserved;
import com.galvomex.fantasy.save.SaveSteps;
import com.galvomex.fantasy.whistle.MountLocations;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.class_1267;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1316;
import net.minecraft.class_1341;
import net.minecraft.class_1347;
import net.minecraft.class_1353;
import net.minecraft.class_1361;
import net.minecraft.class_1366;
import net.minecraft.class_1374;
import net.minecraft.class_1376;
import net.minecraft.class_1378;
import net.minecraft.class_1394;
import net.minecraft.class_1395;
import net.minecraft.class_1399;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4135;
import net.minecraft.class_4844;
import net.minecraft.class_7248;
import net.minecraft.class_747;
import net.minecraft.class_8103;

public class FantasyBeast extends LoaderMount implements class_1316, class_7248 {

    private static final class_2940<String> DATA_VARIANT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_MARKING =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_OWNER =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<Integer> DATA_ARMOR_TINT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);

    private static final class_2940<Byte> DATA_SADDLEBAGS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    private static final class_2940<String> DATA_SEASON =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<Byte> DATA_ARMOR_MATERIAL =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);

    static final Set<String> STAT_KEYS = Arrays.stream(StatKey.values())
            .map(StatKey::jsonName)
            .collect(Collectors.toUnmodifiableSet());

    private final MountType type;
    private final MountPorts ports = new MountPorts(this);
    private final MountCarry carry = new MountCarry(this);
    private final MountInventory inventory = new MountInventory(this);
    private final FollowState follow = new FollowState();
    private final MountTraining training = new MountTraining(this);

    private MountDefinition definition;
    private SeatController seats;
    private MovementSpec movementSpec;
    private AbilityController abilities = new AbilityController(List.of());
    private final Map<UUID, Integer> challengeProgress = new LinkedHashMap<>();
    private final FoalKeepers foalKeepers = new FoalKeepers();
    private WildBrain wildBrain;
    private WildContext wildContext;
    private class_1799 carried = class_1799.field_8037;

    private final Map<class_2338, Long> webs = new LinkedHashMap<>();

    private RolledStats rolledStats = RolledStats.EMPTY;
    private RolledStats keptStats = RolledStats.EMPTY;
    private class_2487 preservedStats = new class_2487();
    private boolean statsRolled;

    private int gallopSoundCounter;
    private boolean stalled;
    private boolean finishing;

    public List<WorldQuery.OreSighting> rememberedOres() {
        return ports.rememberedOres();
    }

    MountPorts ports() { return ports; }

    private void registerMountGoals(MountDefinition def) {
        // Clears every goal from both selectors first, because the predicate accepts all of them;
        // without this, calling again would stack duplicate goals.
        field_6201.method_35113(g -> true);
        field_6185.method_35113(g -> true);

        MountDefinition.Temperament temperament = def.behavior().temperament();
        boolean underwater = movementSpec().swim().mode()
                == SwimMode.UNDERWATER;
        double wander = def.behavior().wanderSpeed();

        field_6189.method_6354(!underwater);
        if (!underwater) {
            field_6201.method_6277(0, new class_1347(this) {
                // This goal is held back for a lava walker in lava but not water, and for an
                // amphibious beast while its wild brain runs.
                @Override public boolean method_6264() {
                    return super.method_6264()
                            && (!walksOnLava() || !method_5771() || method_5799())
                            && (type.navigation() != MountType.Navigation.AMPHIBIOUS
                                || wildBrain == null || !wildBrain.running());
                }
            });
        }
        if (temperament == MountDefinition.Temperament.PASSIVE) {
            field_6201.method_6277(1, new class_1374(this, 1.3D));
        } else {
            // Hostile beasts chase at base speed; defensive and other non-passive ones chase a
            // little faster, at 1.25.
            double chase = temperament == MountDefinition.Temperament.HOSTILE ? 1.0D : 1.25D;
            field_6201.method_6277(1, new class_1366(this, chase, true));
        }
        field_6201.method_6277(2, new class_1341(this, 1.0D));
        // Shares priority 0 with the goal above, so neither pre-empts the other by priority.
        field_6201.method_6277(0, new StayGoal(this));
        field_6201.method_6277(3, new FollowWhistleGoal(this));
        field_6201.method_6277(4, new class_1353(this, 1.0D));
        field_6201.method_6277(3, new LureVisitGoal(this));
        field_6201.method_6277(5, new WildGoal(this));
        if (type.navigation() == MountType.Navigation.FLYER) {
            field_6201.method_6277(6, new class_1395(this, wander));
        } else if (underwater) {
            // Underwater beasts get two wander goals, at priorities 6 and 7, so the second still
            // runs when the first does not.
            field_6201.method_6277(6, new class_1378(this, wander, 40));
            field_6201.method_6277(7, new class_1394(this, wander));
        } else {
            field_6201.method_6277(6, new class_1394(this, wander));
        }
        field_6201.method_6277(8, new class_1361(this, class_1657.class, 6.0F));
        field_6201.method_6277(9, new class_1376(this));

        if (temperament != MountDefinition.Temperament.PASSIVE) {
            field_6185.method_6277(1, new class_1399(this));
        }
        if (temperament == MountDefinition.Temperament.DEFENSIVE) {
            field_6185.method_6277(2, new DefendOwnerGoal(this));
        }
        if (temperament == MountDefinition.Temperament.HOSTILE) {
            field_6185.method_6277(2, new HuntPlayersGoal(this));
        }
    }

    public boolean huntsPlayers() {
        // Every check must hold; a beast with no definition never hunts.
        return definition != null
                && definition.behavior().temperament() == MountDefinition.Temperament.HOSTILE
                && !isTame() && !method_6109() && !method_5782()
                && foalKeepers.isEmpty()
                && method_73183().method_8407() != class_1267.field_5801;
    }

    /** An untamed hostile beast holds off players who have a challenge in progress. */
    private boolean spares(class_1297 target) {
        // Any entry in challengeProgress counts, whatever its value.
        return definition != null
            && definition.behavior().temperament()
                == MountDefinition.Temperament.HOSTILE
            && !isTame()
            && target instanceof class_1657 player
            && challengeProgress.containsKey(player.method_5667());
    }

    @Override
    public boolean method_6121(class_3218 level, class_1297 target) {
        /** Training counts the health the target actually lost. */
        float before = target instanceof class_1309 living ? living.method_6032() : 0;
        boolean hit = super.method_6121(level, target);
        if (hit && target instanceof class_1309 living) {
            training.onDamageDealt(Math.max(0, before - living.method_6032()));
        }
        return hit;
    }

    private boolean meleeGoalRunning() {
        // Looks only at running goals whose wrapped goal is the melee type registered at priority
        // 1.
        for (class_4135 goal : field_6201.method_35115()) {
            if (goal.method_19056()
                    && goal.method_19058() instanceof class_1366) return true;
        }
        return false;
    }

    @Override
    public boolean method_18395(class_1309 target) {
        // A tame beast also needs PlayerHarm to allow the target; untamed ones skip that check.
        return !isOwner(target)
                && !method_5626(target)
                && !isTrusted(target)
                && !spares(target)
                && super.method_18395(target)
                && (!isTame() || PlayerHarm.mayHarm(this, target, true));
    }

    public void moveToPosition(double x, double y, double z, float yaw) {
        method_5808(x, y, z, yaw, 0.0F);
    }

    /** Restores this beast from the data kept in its rebirth egg. */
    public void hatchFrom(class_2487 egg, class_3218 level) {
        method_5971();
        // The egg is brought up to the current save steps before any key is read.
        egg = SaveSteps.upToDate(egg, Rebirth.SAVE_STEPS, "phoenix egg");
        SaveMigrations migrations = Migrations.current();
        if (egg.method_10580("Variant") instanceof class_2519 v) {
            String saved = Nbt.stringValue(v);
            // An unmapped variant keeps its saved string.
            field_6011.method_12778(DATA_VARIANT, migrations.map(
                            type.id(), SaveMigrations.Kind.VARIANT, saved)
                    .orElse(saved));
        }
        if (egg.method_10580("Marking") instanceof class_2519 mk) {
            String saved = Nbt.stringValue(mk);
            field_6011.method_12778(DATA_MARKING, migrations.map(
                            type.id(), SaveMigrations.Kind.MARKING, saved)
                    .orElse(saved));
        }
        if (egg.method_10580("Shiny") instanceof class_2514 d) {
            setFlag(64, Nbt.doubleValue(d) != 0);
        }
        if (egg.method_10580("Season") instanceof class_2519 season) {
            field_6011.method_12778(DATA_SEASON, cleanSeason(Nbt.stringValue(season)));
        }
        // The owner is only taken from an int array of exactly four elements; any other shape
        // leaves the beast unowned.
        if (egg.method_10580("Owner") instanceof class_2495 own
                && own.method_10588().length == 4) {
            field_6011.method_12778(DATA_OWNER, class_4844.method_26276(own.method_10588()).toString());
            // Flag 1 is set together with the owner, never without one.
            setFlag(1, true);
        }
        if (egg.method_10580("Progression") instanceof class_2487 p) {
            training.fromTag(p);
        }
        if (egg.method_10580("Stats") instanceof class_2487 s) {
            Map<StatKey, Double> values = new LinkedHashMap<>();
            for (StatKey key : StatKey.values()) {
                if (s.method_10580(key.jsonName()) instanceof class_2514 d) {
                    double value = Nbt.doubleValue(d);
                    // Non-finite values are dropped, so the stat falls back to whatever fitting
                    // supplies.
                    if (Double.isFinite(value)) values.put(key, value);
                }
            }
            keptStats = RolledStats.of(values);
            rolledStats = keptStats;
            // Stat keys not in STAT_KEYS are kept aside so saving again does not lose them.
            preservedStats = Preserved.unknown(s, STAT_KEYS);
            // If no usable stat survived, onFirstSpawn at the end rolls fresh stats.
            statsRolled = !keptStats.isEmpty();
            fitStatsToDefinition();
            Attr.apply(this, rolledStats);
            // Runs after the attributes are applied, so health fills to the new maximum.
            method_6033(method_6063());
        }
        if (egg.method_10580("Cooldowns") instanceof class_2487 cds) {
            Map<String, Integer> saved = new LinkedHashMap<>();
            for (String id : Nbt.keys(cds)) {
                if (cds.method_10580(id) instanceof class_2514 ticks) {
                    saved.put(id, Nbt.intValue(ticks));
                }
            }
            restoreCooldowns(saved, migrations);
        }
        if (egg.method_10580("Name") instanceof class_2519 n) {
            method_5665(class_2561.method_43470(
                    Nbt.stringValue(n)));
        }
        /** Hatches as a young beast. */
        method_5614(-FantasyConfigs.growUpTicks());
        // Comes last so a fresh roll sees all the restored state.
        if (!statsRolled) onFirstSpawn();
    }

    public MountInventory inventory() { return inventory; }

    void onEquipmentChanged(boolean saddled, boolean armored, int armorTint,
                            ArmorMaterial material, byte saddlebags) {
        // The old state is read before the flags are overwritten, because the sounds below compare
        // old with new.
        boolean wasSaddled = hasSaddle();
        Saddlebags.Harness wasHarness = saddlebagHarness();
        int hadContainers = saddlebagContainers();
        setFlag(2, saddled);
        setFlag(32, armored);
        field_6011.method_12778(DATA_ARMOR_TINT, armorTint);
        field_6011.method_12778(DATA_ARMOR_MATERIAL, (byte) material.ordinal());
        field_6011.method_12778(DATA_SADDLEBAGS, saddlebags);
        /** No equip sounds during the first ticks of the entity's life. */
        if (field_6012 <= 20) return;
        Saddlebags.Harness harness = Saddlebags.harness(saddlebags);
        // Adding a saddle, or switching to a real harness, sounds; removal stays silent.
        if ((!wasSaddled && saddled) || (harness != wasHarness && harness != Saddlebags.Harness.NONE)) {
            method_5783(Sounds.saddle(), 0.5F, 1.0F);
        }
        // Sounds only for newly fitted containers: had 0b01, now 0b11, leaves 0b10, so it sounds.
        if ((Saddlebags.fittedMask(saddlebags) & ~hadContainers) != 0) {
            method_5783(class_3417.field_14598, 1.0F, 1.0F);
        }
    }

    /** Opens the inventory without picking a container. */
    @Override
    public void method_6722(class_1657 player) {
        // -1 means no container was picked, so no container sound plays.
        openInventory(player, -1);
    }

    private void openInventory(class_1657 player, int container) {
        // Menus open only on the server; the client side returns at once.
        if (method_73183().method_8608()) return;
        if (!(player instanceof class_3222 serverPlayer) || !mayOpenInventory(player)) return;
        int openedAt = MountMenu.openedAt(this, container);
        // Tending is credited before the menu opens.
        training.onTended();
        Services.PLATFORM.openMenu(serverPlayer, new class_747(
                (id, playerInventory, opener) -> new MountMenu(
                        ModMenus.MOUNT.get(), id, playerInventory, this, openedAt),
                method_5476()), buf -> MountMenu.writeOpenData(buf, this, openedAt,
                isOwner(player)));
        if (openedAt != -1) {
            method_5783(inventory.containerSound(openedAt, true), 0.5F,
                    field_5974.method_43057() * 0.1F + 0.9F);
        }
    }

    /** Tame and manageable; a rider needs the mount screen, anyone else an unridden beast. */
    public boolean mayOpenInventory(class_1657 player) {
        if (!isTame() || !mayManage(player)) return false;
        if (method_5626(player)) return opensMountScreenFor(player);
        return !method_5782();
    }

    /** Which fitted saddlebag the player is looking at, or empty. */
    public OptionalInt saddlebagLookedAt(class_1657 player) {
        int fitted = saddlebagContainers();
        // Empty when nothing is fitted, when there is no seat layout, when the beast is young,
        // untamed or ridden, or when the player may not manage it.
        if (fitted == 0 || seats == null || method_6109()
                || !isTame() || method_5782() || !mayManage(player)) {
            return OptionalInt.empty();
        }
        // The eye is moved into model space and the look turned by the negative body yaw, so both
        // share one frame for the 8-block pick.
        Vec3 eye = SeatMath.toModelSpace(EntityView.toCore(player.method_33571()),
                EntityView.toCore(method_73189()), field_6283, 1.0);
        Vec3 look = Vec3.fromYawPitch(player.method_36454(), player.method_36455())
                .rotateYaw(-field_6283);
        return Saddlebags.pick(seats.layout().saddlebags(), fitted, eye, look, 8.0);
    }

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // Immortality is checked before the downed state. A downed beast's damage goes to
        // MountDowned and skips modifyDamage entirely.
        if (TamedImmortality.absorb(this, level, source)) return false;
        if (downed()) return MountDowned.hurt(this, level, source, amount);
        return super.method_64397(level, source, modifyDamage(source, amount));
    }

    private float modifyDamage(class_1282 source, float amount) {
        // Any positive hit interrupts the wild brain, even if abilities later reduce it to 0.
        if (wildBrain != null && wildBrain.running() && amount > 0) {
            wildBrain.interrupt(wildContext());
        }
        /** A spared challenger who attacks loses their challenge progress. */
        if (spares(source.method_5529())) {
            setChallenge((class_1657) source.method_5529(), 0);
        }
        if (TamedImmortality.protects(this, source)) return 0.0F;
        // Sources with this tag skip follow immunity and ability modifiers.
        if (definition == null || source.method_48789(class_8103.field_42242)) return amount;
        // Follow immunity applies only while unridden and with the follow target present.
        if (follow.immune() && !method_5782() && followTargetHere()) return 0.0F;
        return abilities.modifyIncomingDamage(abilityContext(), DamageKinds.of(source), amount);
    }

    @Override
    public boolean method_5747(double distance, float multiplier, class_1282 source) {
        if (fallImmune()) return false;
        /** The height of its own full jump does not count toward fall damage. */
        return super.method_5747(Math.max(0, distance - ownJumpHeight()), multiplier, source);
    }

    /** Apex of this beast's own full jump. */
    private double ownJumpHeight() {
        // A stalled beast gets no allowance, so the whole fall counts.
        if (definition == null || stalled) return 0;
        double velocity = Attr.fullJumpVelocity(this, movementSpec().ground().chargedJump());
        return GroundModel.jumpApex(velocity, Attr.gravity(this));
    }

    private boolean fallImmune() {
        if (definition == null) return false;
        if (stalled && FantasyConfigs.RULES.fallDamageOnStall()) return false;
        // Probes the abilities with 1.0 fall damage; if they reduce it to 0 or less, the beast is
        // fall-immune.
        return abilities.modifyIncomingDamage(abilityContext(), DamageKind.FALL, 1.0F) <= 0.0F;
    }

    @Override
    public void method_6078(class_1282 source) {
        // Carried entities and webs are released before a possible downing, so they go even when
        // death is averted.
        if (method_73183() instanceof class_3218) carry.release(false);
        if (method_73183() instanceof class_3218 level && !webs.isEmpty()) {
            takeDownWebs(level, true);
        }
        if (method_73183() instanceof class_3218 level
                && !finishing && MountDowned.tryDown(this, level, source)) {
            return;
        }
        MountLocations.recordDeath(this);
        if (method_73183() instanceof class_3218 && definition != null) {
            // The setting is in seconds; a value of 5 gives 100 ticks.
            int slowFall = 20 * FantasyConfigs.server().get(FantasySettings.Server.FLIGHT_DEATH_SLOW_FALL).intValue();
            if (movementMode().isAirborne() && slowFall > 0) {
                for (class_1297 passenger : method_5685()) {
                    if (passenger instanceof class_1309 living) {
                        living.method_6092(Effects.instance(EffectKind.SLOW_FALLING, slowFall, 0));
                    }
                }
            }
            Optional<Id> takeover = abilities.onDeath(abilityContext());
            // Only the rebirth takeover cancels death, and only when Rebirth.perform succeeds.
            if (takeover.filter(BuiltinAbilities.REBIRTH::equals).isPresent()
                    && Rebirth.perform(this)) return;
        }
        super.method_6078(source);
    }

    /** Drops the chest item, if fitted, and clears the chest flag. */
    void dropChestItem() {
        if (!hasChest() || definition == null) return;
        definition.equipment().chestItem()
                .flatMap(Lookup::item)
                .ifPresent(item -> Drops.drop(this, new class_1799(item)));
        // The chest flag is cleared even when the definition names no chest item.
        setFlag(4, false);
    }

    @Override
    protected void method_16078(class_3218 level) {
        super.method_16078(level);
        inventory.dropAll();
        dropChestItem();
        if (!carried.method_7960()) {
            Drops.drop(this, carried);
            // Reset to empty so the same stack cannot drop twice.
            carried = class_1799.field_8037;
        }
    }

    private class_3414 sound(Optional<Id> id, class_3414 fallback) {
        return id.flatMap(Lookup::sound).orElse(fallback);
    }

    protected class_3414 method_5994() {
        // Returning null plays no ambient sound.
        if (definition == null || wildHidden()) return null;
        return definition.sounds().ambient().flatMap(Lookup::sound).orElse(null);
    }

    protected class_3414 method_6011(class_1282 source) {
        return definition == null ? class_3417.field_14940
                : sound(definition.sounds().hurt(), class_3417.field_14940);
    }

    protected class_3414 method_6002() {
        // On the server, no death sound plays when the beast would be downed rather than die;
        // finishing bypasses this.
        if (!method_73183().method_8608() && !finishing
                && MountDowned.wouldDown(this)) {
            return null;
        }
        return definition == null ? class_3417.field_14732
                : sound(definition.sounds().death(), class_3417.field_14732);
    }

    private void playAngrySound() {
        if (definition == null) return;
        definition.sounds().angry().flatMap(Lookup::sound).ifPresent(s -> method_5783(s, 1.0F, 1.0F));
    }

    @Override
    public void method_5783(class_3414 sound, float volume, float pitch) {
        if (method_5701()) return;
        if (method_29504()) {
            super.method_5783(sound, volume, pitch);
        } else {
            // Bound to this entity, in its own sound category.
            playBoundSound(sound, method_5634(), volume, pitch);
        }
    }

    /** Plays a sound attached to this entity in the given category. */
    public void playBoundSound(class_3414 sound, class_3419 source, float volume, float pitch) {
        method_73183().method_43129(null, this, sound, source, volume, pitch);
    }

    /** True when the point lies within the body's box grown by 1.5 blocks. */
    boolean soundsFromBody(Vec3 at) {
        return method_5829().method_1014(1.5).method_1008(at.x(), at.y(), at.z());
    }

    @Override
    protected void method_5712(class_2338 pos, class_2680 block) {
        if (definition == null || hasAbility(BuiltinAbilities.SILENT_STEPS) || block.method_51176()) return;
        if (method_5782() && definition.sounds().gallop().isPresent()) {
            gallopSoundCounter += 1;
            // While ridden, the first five steps use the normal step sound, then every third step
            // plays the gallop: 6, 9, 12, and so on.
            if (gallopSoundCounter > 5 && gallopSoundCounter % 3 == 0) {
                method_5783(sound(definition.sounds().gallop(), class_3417.field_14987), 0.15F, 1.0F);
                return;
            }
        }
        Optional<class_3414> step = definition.sounds().step().flatMap(Lookup::sound);
        // Without a defined step sound, the base class step sound plays.
        if (step.isPresent()) method_5783(step.get(), 0.15F, 1.0F);
        else super.method_5712(pos, block);
    }

    @Override
    public boolean method_21749() {
        return hasAbility(BuiltinAbilities.SILENT_STEPS) || super.method_21749();
    }

}
