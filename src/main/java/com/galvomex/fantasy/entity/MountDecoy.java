package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.registry.ModEntities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3730;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

/**
 * A short-lived copy of a mount, drawn from the mount's type at the mount's size. It taunts
 * nearby monsters and bursts when hit or when its lifetime runs out.
 */
public class MountDecoy extends class_1314 implements GhostSource {
    /**
     * The mount's network entity id; the default of -1 stands for no source.
     */
    private static final class_2940<Integer> DATA_SOURCE =
            class_2945.method_12791(MountDecoy.class, class_2943.field_13327);
    private static final class_2940<String> DATA_TYPE =
            class_2945.method_12791(MountDecoy.class, class_2943.field_13326);
    private static final class_2940<Float> DATA_WIDTH =
            class_2945.method_12791(MountDecoy.class, class_2943.field_13320);
    private static final class_2940<Float> DATA_HEIGHT =
            class_2945.method_12791(MountDecoy.class, class_2943.field_13320);
    /**
     * Level time taken from method_75260 when the decoy was left; age in both the tick check and
     * drawnAlpha is measured from it.
     */
    private static final class_2940<Long> DATA_BORN =
            class_2945.method_12791(MountDecoy.class, class_2943.field_39965);
    private static final class_2940<Integer> DATA_LIFETIME =
            class_2945.method_12791(MountDecoy.class, class_2943.field_13327);

    /** Radius in which a mount's earlier decoys are burst when it leaves a new one. */
    private static final double OWN_DECOY_REACH = 64.0;

    /** Sound played when a decoy bursts. */
    private static final Id BURST = Id.of("minecraft", "entity.illusioner.mirror_move");

    /**
     * Not in synced data, so only leave sets it; leave matches earlier decoys by equality with the
     * mount's UUID, and a null here never matches.
     */
    private UUID mountId; // server-side: the mount that left this decoy

    public MountDecoy(class_1299<? extends MountDecoy> type, class_1937 level) {
        super(type, level);
        method_5977(true);
        method_5803(true);
        method_5971();
    }

    public static class_5132.class_5133 attributes() {
        // One health and no movement speed.
        return class_1314.method_26828()
                .method_26868(class_5134.field_23716, 1.0)
                .method_26868(class_5134.field_23719, 0.0);
    }

    // -- deployment -------------------------------------------------------------------------

    /**
     * Leave a decoy of {@code mount} at {@code at} for {@code ticks}, bursting the mount's earlier
     * decoys first, and taunt monsters within {@code lureRadius} that the mount may harm.
     *
     * @return false when the decoy could not be created or has no room at {@code at}.
     */
    static boolean leave(class_3218 level, FantasyBeast mount, class_243 at,
                         float yaw, int ticks, double lureRadius) {
        // The search box surrounds the mount, not the drop point. Old decoys are burst before the
        // new one is spawned, so the sweep cannot catch the new decoy.
        for (MountDecoy old : level.method_8390(MountDecoy.class,
                mount.method_5829().method_1014(OWN_DECOY_REACH),
                d -> mount.method_5667().equals(d.mountId))) {
            old.burst(level);
        }
        MountDecoy decoy = ModEntities.DECOY.get()
                .method_5883(level, class_3730.field_16461);
        // No decoy is spawned, but the earlier decoys are already gone.
        if (decoy == null) {
            return false;
        }
        decoy.mountId = mount.method_5667();
        decoy.field_6011.method_12778(DATA_SOURCE, mount.method_5628());
        decoy.field_6011.method_12778(DATA_TYPE, mount.mountType().name());
        // Copy the mount's current size.
        decoy.field_6011.method_12778(DATA_WIDTH, mount.method_17681());
        decoy.field_6011.method_12778(DATA_HEIGHT, mount.method_17682());
        decoy.field_6011.method_12778(DATA_BORN, level.method_75260());
        // Clamped so a zero or negative duration still gives a one-tick life: ticks 0 becomes 1,
        // and the decoy bursts on the first tick whose age reaches 1.
        decoy.field_6011.method_12778(DATA_LIFETIME, Math.max(1, ticks));
        // Rebuild the box from the copied size before placing it and testing for room.
        decoy.method_18382();
        decoy.method_5814(at.field_1352, at.field_1351, at.field_1350);
        decoy.method_36456(yaw);
        decoy.method_5847(yaw);
        decoy.method_5636(yaw);
        // The box is shrunk by 0.05 on every side so surfaces it merely touches do not count as
        // blocking.
        if (!level.method_8587(decoy, decoy.method_5829().method_1011(0.05))) {
            return false;
        }
        level.method_8649(decoy);
        // The box is half as tall as it is wide; the filter below trims it to a sphere. With
        // lureRadius 16 the box spans 16 each way horizontally and 8 vertically, and a monster
        // must also be within squared distance 256 of the point.
        class_238 around = new class_238(at.field_1352 - lureRadius, at.field_1351 - lureRadius * 0.5,
                at.field_1350 - lureRadius, at.field_1352 + lureRadius, at.field_1351 + lureRadius * 0.5,
                at.field_1350 + lureRadius);
        for (class_1308 monster : level.method_8390(class_1308.class, around,
                m -> m instanceof class_1569 && m.method_5805()
                        && m.method_5707(at) <= lureRadius * lureRadius
                        // Only monsters the mount may harm are lured.
                        && PlayerHarm.mayHarm(mount, m, FantasyConfigs.RULES.allowPvp()))) {
            // Taunts last as long as the requested ticks, not the clamped lifetime.
            Taunts.taunt(monster, decoy, ticks);
        }
        return true;
    }

    /** Leave a decoy without luring anything. */
    public static boolean leaveForTests(class_3218 level, FantasyBeast mount,
                                        class_243 at, float yaw, int ticks) {
        return leave(level, mount, at, yaw, ticks, 0.0);
    }

    // -- data and size ----------------------------------------------------------------------

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(DATA_SOURCE, -1);
        builder.method_56912(DATA_TYPE, "");
        // Placeholder size until leave copies the mount's size.
        builder.method_56912(DATA_WIDTH, 0.9F);
        builder.method_56912(DATA_HEIGHT, 1.4F);
        builder.method_56912(DATA_BORN, 0L);
        builder.method_56912(DATA_LIFETIME, 1);
    }

    @Override
    public void method_5674(class_2940<?> key) {
        super.method_5674(key);
        // Recompute the box when the synced size changes.
        if (DATA_WIDTH.equals(key) || DATA_HEIGHT.equals(key)) {
            // On clients this runs when the synced size arrives, so the box follows the copied
            // mount size.
            method_18382();
        }
    }

    protected class_4048 method_55694(class_4050 pose) {
        return copiedSize();
    }

    private class_4048 copiedSize() {
        // Neither side drops below 0.3; a copied width of 0.1 gives a 0.3-wide box.
        return class_4048.method_18384(
                Math.max(0.3F, field_6011.method_12789(DATA_WIDTH)),
                Math.max(0.3F, field_6011.method_12789(DATA_HEIGHT)));
    }

    // -- what the client needs to draw it ---------------------------------------------------

    public int sourceId() {
        return field_6011.method_12789(DATA_SOURCE);
    }

    public Optional<String> mountTypeName() {
        String name = field_6011.method_12789(DATA_TYPE);
        // The empty default means no type was copied.
        return name.isEmpty() ? Optional.empty() : Optional.of(name);
    }

    @Override
    public int ghostSourceId() {
        return sourceId();
    }

    @Override
    public Optional<String> ghostTypeName() {
        return mountTypeName();
    }

    @Override
    public float ghostAlpha(float partialTick) {
        return drawnAlpha(partialTick);
    }

    /** Fades in over 6 ticks and out over the last 10, with a slight waver. */
    public float drawnAlpha(float partialTick) {
        // Adding partialTick keeps the fade smooth between ticks.
        double age = method_73183().method_75260()
                - field_6011.method_12789(DATA_BORN) + partialTick;
        double left = field_6011.method_12789(DATA_LIFETIME) - age;
        // Example with lifetime 40: at age 3 the fade is min(1, 0.5, 3.7) = 0.5; at age 35, with 5
        // left, it is again 0.5; from age 6 to 30 it is 1.
        double fade = Math.min(1.0, Math.min(Math.max(0.0, age) / 6.0, Math.max(0.0, left) / 10.0));
        double waver = 0.08 * Math.sin((field_6012 + partialTick) * 0.35);
        // The waver moves the full alpha between 0.47 and 0.63; the result is never negative.
        return (float) Math.max(0.0, (0.55 + waver) * fade);
    }

    // -- server tick and hit ----------------------------------------------------------------

    @Override
    public void method_5773() {
        super.method_5773();
        // Only runs on the server level. With a lifetime of 20, it bursts once 20 ticks have
        // passed since birth.
        if (method_73183() instanceof class_3218 level
                && level.method_75260() - field_6011.method_12789(DATA_BORN)
                        >= field_6011.method_12789(DATA_LIFETIME)) {
            burst(level);
        }
    }

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // Reports the hit as taken even though the decoy takes no damage.
        burst(level); // pops on any hit
        return true;
    }

    void burst(class_3218 level) {
        // Tick, hit and leave's sweep can all reach here; once removed, later calls play nothing.
        if (method_31481()) {
            return; // one pop per decoy
        }
        class_243 middle = method_73189().method_1031(0.0, method_17682() * 0.5, 0.0);
        // 24 particles at mid-height, spread in proportion to the copied size.
        level.method_65096(class_2398.field_11203, middle.field_1352, middle.field_1351, middle.field_1350,
                24, method_17681() * 0.4, method_17682() * 0.3, method_17681() * 0.4, 0.02);
        // The sound plays only if the id resolves; the burst still happens either way.
        Lookup.sound(BURST).ifPresent(sound -> level.method_43128(null,
                middle.field_1352, middle.field_1351, middle.field_1350,
                sound, class_3419.field_15254, 0.8F, 1.3F));
        method_31472();
    }

    // -- answers nothing --------------------------------------------------------------------

    public boolean method_31746() {
        return false;
    }

    public boolean method_5974(double distanceSquared) {
        return false;
    }

    public boolean method_5810() {
        return false;
    }

    protected void method_6070() {}

    public boolean method_5931() {
        return false;
    }

    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        return class_1269.field_5811; // ignores interaction
    }
}
