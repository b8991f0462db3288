// Stand-in for Minecraft's damage sources (intermediary class_8109): only what the mod uses.
package net.minecraft;

/** Makes damage sources; each kind has its own damage type key, named after the call that makes it (or what it is). */
public class class_8109 {
    private static class_6880<class_8110> type(class_5321<class_8110> key) { return new class_6880.class_6883<>(key, new class_8110()); }
    private static class_6880<class_8110> type(String name) {
        return type(class_5321.method_29179(class_5321.registryKey("damage_type"), class_2960.method_60656(name)));
    }

    /** A kind bound to a damage type tag (the fire tag: what fire-immune entities and fire resistance ignore). */
    private static class_6880<class_8110> tagged(class_6880<class_8110> type, class_6862<class_8110> tag) {
        ((class_6880.class_6883<class_8110>) type).bindTag(tag);
        return type;
    }

    private static final class_6880<class_8110> FALL = tagged(type("fall"), class_8103.field_42250);
    private static final class_6880<class_8110> KILL = type(class_8111.field_44869);
    private static final class_6880<class_8110> OUT_OF_WORLD = type(class_8111.field_42347);
    private static final class_6880<class_8110> LAVA = tagged(type(class_8111.field_42338), class_8103.field_42246);
    private static final class_6880<class_8110> ON_FIRE = tagged(type("on_fire"), class_8103.field_42246);
    private static final class_6880<class_8110> PLAYER_ATTACK = type("method_48802");
    private static final class_6880<class_8110> MOB_ATTACK = type("method_48812");
    private static final class_6880<class_8110> MOB_PROJECTILE = type("method_48800");
    private static final class_6880<class_8110> OWN = type("method_48818");
    private static final class_6880<class_8110> PLAIN_13 = type("method_48813");
    private static final class_6880<class_8110> PLAIN_30 = type("method_48830");
    private static final class_6880<class_8110> PLAIN_31 = type("method_48831");

    /** The source of a plain kill (as by the kill command). */
    public class_1282 method_51847() { return new class_1282(KILL); }
    /** Host side: the void's damage below the world's floor. */
    public class_1282 outOfWorld() { return new class_1282(OUT_OF_WORLD); }
    /** Host side: a fall's damage (of the fall tag). */
    public class_1282 fall() { return new class_1282(FALL); }
    public class_1282 method_48802(class_1657 player) { return new class_1282(PLAYER_ATTACK, player); }
    public class_1282 method_48812(class_1309 mob) { return new class_1282(MOB_ATTACK, mob); }
    public class_1282 method_48800(class_1297 projectile, class_1309 owner) { return new class_1282(MOB_PROJECTILE, projectile, owner); }
    public class_1282 method_48818(class_1309 entity) { return new class_1282(OWN, entity); }
    public class_1282 method_48813() { return new class_1282(PLAIN_13); }
    public class_1282 method_48830() { return new class_1282(PLAIN_30); }
    public class_1282 method_48831() { return new class_1282(PLAIN_31); }
    /** Host side: lava's damage. */
    public class_1282 lava() { return new class_1282(LAVA); }
    /** Host side: burning's damage. */
    public class_1282 onFire() { return new class_1282(ON_FIRE); }
}
