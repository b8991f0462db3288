// Stand-in for Minecraft's fluid tags (intermediary class_3486): only what the mod uses.
package net.minecraft;

public final class class_3486 {
    private class_3486() {}
    private static final class_5321<class_2378<class_3611>> FLUIDS = class_5321.registryKey("fluid");
    public static final class_6862<class_3611> field_15517 = class_6862.method_40092(FLUIDS, class_2960.method_60656("water"));
    public static final class_6862<class_3611> field_15518 = class_6862.method_40092(FLUIDS, class_2960.method_60656("lava"));
}
