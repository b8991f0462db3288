// Stand-in for Minecraft's damage source (intermediary class_1282): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1282 {
    private final class_6880<class_8110> type;
    private final class_1297 direct, attacker;

    public class_1282(class_6880<class_8110> type, class_1297 direct, class_1297 attacker) { this.type = type; this.direct = direct; this.attacker = attacker; }
    public class_1282(class_6880<class_8110> type, class_1297 attacker) { this(type, attacker, attacker); }
    public class_1282(class_6880<class_8110> type) { this(type, null, null); }

    public class_1297 method_5526() { return direct; }
    public class_1297 method_5529() { return attacker; }
    /**
     * A null type gives false here; Minecraft's damage source asks its type with no null check.
     */
    public boolean method_48789(class_6862<class_8110> tag) { return type != null && type.method_40220(tag); }
    public boolean method_49708(class_5321<class_8110> key) { return type != null && type.method_40230().map(key::equals).orElse(false); }
}
