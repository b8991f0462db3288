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
    public class_1703 field_7498;
    public class_1703 field_7512;
    /** The permission level the stand-in server grants (operators: 2 or more). */
    public int permissionLevel;
    private int experienceLevel;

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
    public void method_7255(int levels) { experienceLevel += levels; }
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
    @Override public float method_17681() { return 0.6F; }
    @Override public float method_17682() { return 1.8F; }
}
