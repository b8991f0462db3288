// Stand-in for Minecraft's mob (intermediary class_1308): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public abstract class class_1308 extends class_1309 {
    protected final class_1355 field_6201 = new class_1355();
    protected final class_1355 field_6185 = new class_1355();
    protected class_1408 field_6189;
    private final class_1333 lookControl = new class_1333(this);
    private final class_1335 moveControl = new class_1335(this);
    private class_1309 target;
    private boolean persistent, aiDisabled, attacking;
    private class_1297 leashHolder;
    private class_2338 home;
    private int homeRadius = -1;
    private final Map<class_7, Float> pathfindingPenalties = new java.util.HashMap<>();
    private final Map<class_1304, Float> dropChances = new EnumMap<>(class_1304.class);

    protected class_1308(class_1299<? extends class_1308> type, class_1937 level) {
        super(type, level);
        this.field_6189 = new class_1409(this, level);
        if (level != null && !level.method_8608()) method_5959();
    }

    /**
     * Only three base values are set here; the game's version also adds follow range (16) and the
     * other living-entity attributes.
     */
    public static class_5132.class_5133 method_26828() {
        return new class_5132.class_5133().method_26868(class_5134.field_23716, 20.0).method_26868(class_5134.field_23719, 0.7).method_26868(class_5134.field_49078, 0.08);
    }
    protected void method_5959() {}
    public class_1408 method_5942() { return field_6189; }
    /** A mob's pace is also its forward input (the travel step walks it). */
    @Override public void method_6125(float speed) { super.method_6125(speed); field_6250 = speed; }
    public class_1335 method_5962() { return moveControl; }
    public class_1333 method_5988() { return lookControl; }
    private final class_4095<?> brain = new class_4095<>();
    public class_4095<?> method_18868() { return brain; }
    public int method_5978() { return 40; }
    public int method_5970() { return 80; }
    public void method_5941(class_7 type, float penalty) { pathfindingPenalties.put(type, penalty); }

    public class_1309 method_5968() { return target; }
    public void method_5980(class_1309 target) { this.target = target; }
    public boolean method_6510() { return attacking; }
    public void method_19540(boolean attacking) { this.attacking = attacking; }
    /**
     * Always deals a fixed 2 damage, unlike the game, which uses the attack damage attribute and
     * adds knockback and enchantment effects.
     */
    public boolean method_6121(class_3218 level, class_1297 target) { return target.method_64397(level, method_48923() == null ? null : method_48923().method_48812(this), 2.0F); }

    public boolean method_5947() { return persistent; }
    public void method_5971() { persistent = true; }
    public boolean method_17326() { return false; }
    /**
     * Returns false for any distance, whereas the game's mob returns true.
     */
    public boolean method_5974(double distanceSquared) { return false; }
    public void method_5977(boolean disabled) { aiDisabled = disabled; }
    public void method_5946(class_1304 slot, float chance) { dropChances.put(slot, chance); }

    public boolean method_60953() { return leashHolder != null; }
    public class_1297 method_60952() { return leashHolder; }
    public void method_5932() { leashHolder = null; }
    public void method_65894() { leashHolder = null; }
    public boolean method_70984(class_1657 player) { return !method_60953(); }

    public boolean method_18410() { return homeRadius >= 0; }
    public class_2338 method_18412() { return home; }
    public int method_18413() { return homeRadius; }
    public void method_35055() { home = null; homeRadius = -1; }
    public void method_18408(class_2338 pos, int radius) { home = pos; homeRadius = radius; }
    /**
     * Always true here; the game requires a spawner reason or a block below that lets the type
     * spawn.
     */
    public static boolean method_20636(class_1299<? extends class_1308> type, class_5425 level, class_3730 reason, class_2338 pos, class_5819 random) { return true; }

    public class_1269 method_5992(class_1657 player, class_1268 hand) { return class_1269.field_5811; }
    /** A lead used on a mob that may be leashed ties it to the player (the lead is used up); else the mob's own use. */
    @Override public class_1269 method_5688(class_1657 player, class_1268 hand) {
        class_1799 held = player.method_5998(hand);
        if (!held.method_31574(class_1802.field_8719) || !method_70984(player)) return method_5992(player, hand);
        if (!method_73183().method_8608()) { leashHolder = player; held.method_7934(1); }
        return class_1269.field_5812;
    }
    public void method_6722(class_1657 player) {}
    protected class_3414 method_5994() { return null; }
    /**
     * Returns the data unchanged; the game's mob also adds a random follow-range bonus and may
     * make the mob left-handed.
     */
    public class_1315 method_5943(class_5425 level, class_1266 difficulty, class_3730 reason, class_1315 data) { return data; }
    /** Forge's shape, with the spawn tag: finalizes as the 4-argument form does. */
    public class_1315 method_5943(class_5425 level, class_1266 difficulty, class_3730 reason, class_1315 data, class_2487 tag) { return method_5943(level, difficulty, reason, data); }
    /** Forge/NeoForge: whether a loader cancelled this mob's spawn (the stand-in loaders never do). */
    public boolean isSpawnCancelled() { return false; }
    public boolean method_5979(class_1936 level, class_3730 reason) { return true; }
    public boolean method_5957(class_4538 level) { return true; }

    private int ambientSoundTime;

    /** Now and then a living mob makes its ambient sound (more likely the longer since the last one). */
    public void method_5966() { class_3414 sound = method_5994(); if (sound != null) method_5783(sound, method_6107(), method_6017()); }

    /** Goal ticks run before the living-entity step, as the game does server-side. */
    @Override public void method_5773() {
        if (method_73183() != null && !method_73183().method_8608() && method_5805() && field_5974.method_43048(1000) < ambientSoundTime++) {
            ambientSoundTime = -method_5970();
            method_5966();
        }
        if (!aiDisabled && method_73183() != null && !method_73183().method_8608()) {
            field_6185.tickGoals(); field_6201.tickGoals();
            field_6189.method_6360();
            moveControl.method_6240();
        }
        super.method_5773();
    }
}
