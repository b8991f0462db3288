/*
 * Pulls numbers, strings and key sets out of NBT tags and converts compounds to and from SNBT
 * text. Failures in parsing and child lookup surface as IllegalArgumentException.
 */
package com.galvomex.fantasy.compat;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Set;

import net.minecraft.class_2487;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2522;
import net.minecraft.class_5625;

/** Reading values out of NBT tags. */
public final class Nbt {
    private Nbt() {}

    public static int intValue(class_2514 tag) {
        return tag.method_10701();
    }

    public static long longValue(class_2514 tag) {
        return tag.method_10699();
    }

    public static double doubleValue(class_2514 tag) {
        return tag.method_10697();
    }

    public static String stringValue(class_2519 tag) {
        // A string tag with no value comes back as an empty string, never null.
        return tag.method_68658().orElse("");
    }

    public static Set<String> keys(class_2487 tag) {
        return tag.method_10541();
    }

    /** SNBT text of a compound. */
    public static String snbt(class_2487 tag) {
        return new class_5625().method_32283(tag);
    }

    public static class_2487 parseSnbt(String text) {
        try {
            // The checked parse exception is rethrown unchecked with the original as its cause, so
            // callers need no throws clause but must still expect bad text to fail.
            return class_2522.method_67315(text);
        } catch (CommandSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static class_2487 child(class_2487 tag, String key) {
        // When the lookup yields nothing, this throws with the key in the message instead of
        // returning a default.
        return tag.method_10562(key).orElseThrow(() -> new IllegalArgumentException("no compound " + key));
    }
}
