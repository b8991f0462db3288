package com.galvomex.fantasy.block;

import com.galvomex.fantasy.compat.SaveIO;
import com.galvomex.fantasy.compat.SaveReader;
import com.galvomex.fantasy.compat.SaveWriter;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.lure.LureRules;
import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.LureSpawns;
import com.galvomex.fantasy.lure.LureContents;
import com.galvomex.fantasy.registry.ModBlockEntities;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * A lure waiting for the herd: a fixed supply of bites, and the stopwatch
 * for the next delivery attempt. Ticked by the block while it stands.
 */
public class ScentLureBlockEntity extends class_2586 {

    /** In blocks: a lure nobody walks near is not advertising anything. */
    public static final double ACTIVE_RANGE = 48;
    /** A visitor that takes this long without a meal goes back to wild life. */
    public static final int VISIT_TICKS = 20 * 60;
    /** Horizontal range, in blocks, from the lure's centre to the edge of the body. */
    public static final double EAT_REACH = 2;
    /** Vertical distance, in blocks, that still counts as reaching the lure. */
    public static final double EAT_DROP = 2.5;

    /** Re-steer toward the lure this often: close enough to stay pointed, cheap enough to tick. */
    private static final int STEER_TICKS = 10;

    /** Foods and catalyst, as filled. */
    private List<Id> foods = List.of();
    /** The foods as saved, comma-joined. */
    private String savedFoods = "";
    private boolean catalyst;
    private int bites;
    /** The full supply, so the block can show how far along the lure is. */
    private int biteTotal;
    /** Next delivery attempt, in level time. 0 means not charted yet. */
    private long nextTry;
    private UUID visitor;
    /** Game time when the visitor is released if it never arrives. */
    private long visitorUntil;

    public ScentLureBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.SCENT_LURE.get(), pos, state);
    }

    /** Make a lure: a fixed supply, and no delivery until the first one is charted. */
    public void fill(LureContents contents) {
        this.foods = contents.foods();
        this.savedFoods = joined(foods);
        this.catalyst = contents.catalyst();
        // Both counts start at the configured supply, so untouched() holds until the first
        // arrival.
        this.biteTotal = this.bites = FantasyConfigs.server().get(FantasySettings.Server.LURE_BITES);
        // Zero makes the next one-second check chart the first attempt rather than deliver at
        // once.
        this.nextTry = 0;
        this.visitor = null;
        method_5431();
    }

    /** The brew this lure serves, or empty when its foods do not mix. */
    public Optional<LureContents> contents() {
        return LureRules.mix(foods).map(mixed -> new LureContents(mixed, catalyst));
    }

    /** A fresh lure: full supply and not one bite yet. */
    public boolean untouched() {
        // A zero-bite supply never counts as untouched, even though bites then equals biteTotal.
        return bites > 0 && bites == biteTotal && visitor == null;
    }

    public int bites() {
        return bites;
    }

    public Optional<UUID> visitor() {
        return Optional.ofNullable(visitor);
    }

    public static void serverTick(class_1937 level, class_2338 pos, class_2680 state, ScentLureBlockEntity lure) {
        if (level instanceof class_3218 server) lure.tick(server, pos);
    }

    private void tick(class_3218 level, class_2338 pos) {
        long now = level.method_75260();

        // While a visitor is coming, re-aim it every half second so it keeps walking to the block.
        if (visitor != null && now % STEER_TICKS == 0) steer(level, pos, now);

        // Delivery itself only re-charts every second.
        if (Math.floorMod(now + pos.hashCode(), 20) != 0) return;

        Rng rng = Rng.of(new Random(level.method_8409().method_43055()));
        // After filling, or after loading with no saved time, this check only charts the next
        // attempt, so a lure never delivers on its first check.
        if (nextTry == 0) {
            nextTry = now + delay(rng);
            method_5431();
            return;
        }
        if (now < nextTry || visitor != null || bites <= 0) return;

        // Charted before the checks below, so a skipped or failed attempt still waits a full delay
        // instead of retrying every second.
        nextTry = now + delay(rng);
        method_5431();

        Optional<LureContents> brew = contents();
        // Foods that do not mix leave the lure inert but keep its bites.
        if (brew.isEmpty()) return;
        if (!FantasyConfigs.server().get(FantasySettings.Server.LURE_ENABLED)) return;
        // Only deliver while a player is within range.
        if (level.method_18459(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, ACTIVE_RANGE, false) == null) return;
        Optional<FantasyBeast> arrived = LureSpawns.trySpawn(level, pos, brew.get(), level.method_8409());
        if (arrived.isEmpty()) return; // nothing came: keep the supply for the next try
        // The bite is spent on arrival, even if the visitor later times out without eating.
        bites--;
        visitor = arrived.get().method_5667();
        // VISIT_TICKS is 1,200 (20 × 60), so a beast sent at time 5,000 is released on the first
        // steer after 6,200 unless it has eaten.
        visitorUntil = now + VISIT_TICKS;
        // Fullness follows the decremented count, so the block shows the drop as soon as a visitor
        // is sent.
        showFullness(level, pos);
        method_5431();
        arrived.get().headForLure(pos, visitorUntil);
    }

    private static int delay(Rng rng) {
        return LureRules.delayTicks(rng, FantasyConfigs.server().get(FantasySettings.Server.LURE_MIN_DELAY),
                FantasyConfigs.server().get(FantasySettings.Server.LURE_MAX_DELAY));
    }

    /** Eat when the visitor reaches the block, otherwise keep it aimed at it. */
    private void steer(class_3218 level, class_2338 pos, long now) {
        // Any failed check, including a tamed beast or a passed deadline, ends the visit without a
        // meal; the bite stays spent.
        class_1297 entity = level.method_66347(visitor);
        if (!(entity instanceof FantasyBeast beast) || !beast.method_5805() || beast.isTame() || beast.method_5782()
                || now > visitorUntil) {
            // Only a beast that is still present is told to leave; the visit ends either way so a
            // new delivery can follow.
            if (entity instanceof FantasyBeast beast) beast.leaveLure();
            endVisit(level, pos);
            return;
        }

        double cx = pos.method_10263() + 0.5;
        double cy = pos.method_10264() + 0.2;
        double cz = pos.method_10260() + 0.5;
        // Within reach, or as near as it can get: eat.
        if (withinReach(beast, pos) || beast.cameAsNearAsItCan(pos, now)) {
            beast.leaveLure();
            // Stop walking before eating.
            beast.method_5942().method_6340();
            // Look at the lure while eating.
            beast.method_5988().method_20248(cx, cy, cz);
            // Particles and sound come before endVisit, which removes the block once bites reaches
            // zero.
            eat(level, pos);
            endVisit(level, pos);
            return;
        }
        beast.headForLure(pos, visitorUntil);
    }

    /** Close enough horizontally to the lure, and within EAT_DROP of its height. */
    public static boolean withinReach(class_1297 beast, class_2338 pos) {
        // For a lure at y 64, a beast anywhere from 61.5 to 66.5 passes the height test.
        return reach(beast, pos) <= EAT_REACH
                && Math.abs(beast.method_23318() - pos.method_10264()) <= EAT_DROP;
    }

    /** Half the body's width, and never less than a block. */
    public static double nearEnough(class_1297 beast) {
        // A body 3 wide gives 1.5; one 0.6 wide gives 1.
        return Math.max(1, beast.method_17681() / 2);
    }

    /** Horizontal distance, in blocks, from the lure's centre to the body; 0 when the body is over it. */
    public static double reach(class_1297 beast, class_2338 pos) {
        class_238 box = beast.method_5829();
        double cx = pos.method_10263() + 0.5;
        double cz = pos.method_10260() + 0.5;
        // Each axis takes the gap past the side of the box facing the centre, or 0 when the centre
        // lies between its sides. Gaps of 1.5 and 2 give 2.5.
        return Math.hypot(
                Math.max(0, Math.max(box.field_1323 - cx, cx - box.field_1320)),
                Math.max(0, Math.max(box.field_1321 - cz, cz - box.field_1324)));
    }

    private void eat(class_3218 level, class_2338 pos) {
        // One puff per ingredient, so a mixed plate makes a mixed crumble.
        for (class_1792 item : contents().map(LureContents::items).orElse(List.of())) {
            class_2392 crumb = new class_2392(class_2398.field_11218, new class_1799(item));
            level.method_65096(crumb, pos.method_10263() + 0.5, pos.method_10264() + 0.3, pos.method_10260() + 0.5,
                    6, 0.2, 0.1, 0.2, 0.05);
        }
        class_3414 eaten = class_3417.field_20614.comp_349();
        level.method_8396(null, pos, eaten, class_3419.field_15245, 0.8f,
                0.9f + level.method_8409().method_43057() * 0.2f);
    }

    private void endVisit(class_3218 level, class_2338 pos) {
        visitor = null;
        method_5431();
        // The block goes only when a visit ends, so the last visitor eats before it is removed.
        if (bites <= 0) {
            // Empty: show the block-break particles (level event 2001) and remove the block.
            level.method_20290(2001, pos, class_2248.method_9507(method_11010()));
            level.method_8650(pos, false);
        }
    }

    /** Shows the remaining supply in the block state. */
    private void showFullness(class_3218 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        // If the block has been replaced, nothing is updated.
        if (!(state.method_26204() instanceof ScentLureBlock)) return;
        int stage = ScentLureBlock.fullness(bites, biteTotal);
        // The state is written only when the stage changes, not on every bite.
        if (state.method_11654(ScentLureBlock.FULLNESS) != stage) {
            level.method_8652(pos, state.method_11657(ScentLureBlock.FULLNESS, stage), 2);
        }
    }

    private static String joined(List<Id> foods) {
        return foods.stream().map(Id::toString).collect(Collectors.joining(","));
    }

    private void save(SaveWriter out) {
        out.putInt("DataVersion", 2);
        out.putString("Foods", savedFoods);
        out.putBoolean("Catalyst", catalyst);
        out.putInt("Bites", bites);
        out.putInt("BiteTotal", biteTotal);
        out.putLong("NextTry", nextTry);
        // With no visitor both keys are left out; load then restores null and 0.
        if (visitor != null) {
            out.putUuid("Visitor", visitor);
            out.putLong("VisitorUntil", visitorUntil);
        }
    }

    public void load(SaveReader in) {
        savedFoods = in.getString("Foods").orElse("");
        try {
            // Blank parts are dropped, so an empty string loads as no foods. A list that does not
            // mix also loads as empty.
            this.foods = LureRules.mix(Arrays.stream(savedFoods.split(","))
                    .filter(part -> !part.isBlank()).map(Id::parse).toList()).orElse(List.of());
        } catch (IllegalArgumentException malformed) {
            // A malformed id leaves the lure empty.
            this.foods = List.of();
        }
        this.catalyst = in.getBoolean("Catalyst", false);
        // Negative counts clamp to 0, and biteTotal is never below bites.
        this.bites = Math.max(0, in.getInt("Bites", 0));
        this.biteTotal = Math.max(bites, in.getInt("BiteTotal", bites));
        // A missing time loads as 0, so the lure charts a fresh delay before it delivers again.
        this.nextTry = in.getLong("NextTry", 0);
        this.visitor = in.getUuid("Visitor").orElse(null);
        this.visitorUntil = in.getLong("VisitorUntil", 0);
    }

    @Override
    protected void method_11007(class_11372 out) {
        super.method_11007(out);
        save(SaveIO.writer(out));
    }

    @Override
    protected void method_11014(class_11368 in) {
        super.method_11014(in);
        load(SaveIO.reader(in));
    }

    public String savedFoods() {
        return savedFoods;
    }

    public List<Id> foods() {
        return foods;
    }
}
