// Stand-in for Minecraft's player (intermediary class_1657): only what the mod uses. Not the real thing.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    /** What a player may do, by permission. */
    @FunctionalInterface
    public interface Permissions { boolean hasPermission(class_12099 permission); }

    private final GameProfile profile;
    private final class_1661 inventory = new class_1661(this);
    private final class_1656 abilities = new class_1656();
    /** The player's own menu (always there) and the open one (the own menu when none other is open). */
    public class_1703 field_7498 = new class_1703(null, 0) {
        @Override public boolean method_7597(class_1657 player) { return true; }
        @Override public class_1799 method_7601(class_1657 player, int index) { return class_1799.field_8037; }
    };
    public class_1703 field_7512 = field_7498;
    /** The permission level the stand-in server grants (operators: 2 or more). */
    public int permissionLevel;
    /** The experience as the game counts it: the level, the points toward the next, and all points gained. */
    private int experienceLevel, experiencePoints, experienceTotal;

    protected class_1657(class_1937 level, GameProfile profile) {
        super(null, level);
        this.profile = profile;
        if (profile != null && profile.id() != null) uuid(profile.id());
    }

    public GameProfile method_7334() { return profile; }
    /** A player is called by its profile's name. */
    @Override public class_2561 method_5477() { return class_2561.method_43470(profile == null ? "Player" : profile.name()); }
    public class_1661 method_31548() { return inventory; }
    public class_1656 method_31549() { return abilities; }
    public Permissions method_75004() { return p -> permissionLevel >= p.level(); }
    @Override public boolean method_7325() { return false; }
    public boolean method_7340() { return true; }
    public boolean method_68878() { return abilities.field_7477; }
    public boolean method_7294() { return true; }
    public boolean method_7256(class_1657 other) { return true; }
    public void method_7353(class_2561 message, boolean actionBar) {}
    public void method_7281(class_2960 stat) {}
    public void method_7346() { field_7512 = field_7498; }
    /** Hits an entity with the bare hand: one point of the player's attack damage. */
    public void method_7324(class_1297 target) { if (method_73183() instanceof class_3218 level) target.method_64397(level, level.method_48963().method_48802(this), 1.0F); }
    /** Adds experience points; each level takes 2L+7 points, from level 15 5L-38, from level 30 9L-158. */
    public void method_7255(int points) {
        experienceTotal += points;
        experiencePoints += points;
        while (experiencePoints >= toNextLevel()) { experiencePoints -= toNextLevel(); experienceLevel++; }
    }
    private int toNextLevel() { return experienceLevel >= 30 ? 9 * experienceLevel - 158 : experienceLevel >= 15 ? 5 * experienceLevel - 38 : 2 * experienceLevel + 7; }
    /** Host side: the experience as the game's bar shows it. */
    public String experience() { return "level " + experienceLevel + " (" + experiencePoints + "/" + toNextLevel() + "), " + experienceTotal + " points"; }
    public void method_6103(class_1297 item, int count) {}
    @Override protected void method_6074(class_3218 level, class_1282 source, float amount) { super.method_6074(level, source, amount); }
    public float method_7351(class_2680 state) { return 1.0F; }
    /** Uses the hand on an entity: the entity's own interaction first, else the held item's use on it. */
    public class_1269 method_7287(class_1297 entity, class_1268 hand) {
        class_1269 result = entity.method_5688(this, hand);
        if (result.method_23665() || !(entity instanceof class_1309 living) || method_5998(hand).method_7960()) return result;
        return method_5998(hand).method_7920(this, living, hand);
    }
    public java.util.OptionalInt method_17355(class_3908 factory) { return java.util.OptionalInt.empty(); }
    /** The hands are inventory slots: the main hand the selected hotbar slot, the off hand the inventory's last slot. */
    @Override public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory.method_5438(inventory.method_67532()) : slot == class_1304.field_6171 ? inventory.method_5438(40) : super.method_6118(slot);
    }
    @Override public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173 || slot == class_1304.field_6171) inventory.method_5447(slot == class_1304.field_6173 ? inventory.method_67532() : 40, stack);
        else super.method_5673(slot, stack);
    }
    // saving: the inventory's stacks, by slot number
    @Override protected void method_5652(class_11372 output) {
        super.method_5652(output);
        class_11372 saved = output.method_71461("Inventory");
        for (int slot = 0; slot < inventory.method_5439(); slot++)
            if (!inventory.method_5438(slot).method_7960()) saved.method_71468(String.valueOf(slot), class_1799.field_24671, inventory.method_5438(slot));
    }
    @Override protected void method_5749(class_11368 input) {
        super.method_5749(input);
        input.method_71420("Inventory").ifPresent(saved -> {
            for (int slot = 0; slot < inventory.method_5439(); slot++) {
                int at = slot;
                saved.method_71426(String.valueOf(slot), class_1799.field_24671).ifPresent(stack -> inventory.method_5447(at, stack));
            }
        });
    }
}
