// Stand-in for Minecraft's data-fixer type references (intermediary class_1208): only what the mod uses. Not the real thing.
package net.minecraft;

import com.mojang.datafixers.DSL;

public final class class_1208 {
    private class_1208() {}

    public static final DSL.TypeReference field_5712 = () -> "item_stack";
}
