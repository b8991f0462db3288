package com.galvomex.fantasy.save;

import com.galvomex.fantasy.compat.Nbt;
import com.galvomex.fantasy.compat.SaveReader;
import com.galvomex.fantasy.compat.SaveWriter;

import java.util.Set;

import net.minecraft.class_2487;
import net.minecraft.class_2520;

/**
 * The unknown-preservation rule, one place for both formats: a value this build doesn't know never
 * disappears on rewrite. {@code known} is the set of keys this build understands; everything else is
 * carried over verbatim.
 */
public final class Preserved {

    private Preserved() {}

    /** The unknown keys of a reader; the whole tag is only read once an unknown key turns up. */
    public static class_2487 unknown(SaveReader in, Set<String> known) {
        // Keys in known are skipped before anything is read, so a reader holding only known keys
        // never calls in.whole().
        class_2487 kept = new class_2487();
        class_2487 whole = null;
        for (String key : in.keys()) {
            if (known.contains(key)) continue;
            if (whole == null) whole = in.whole();
            // A key listed by the reader but absent from the whole tag is skipped.
            class_2520 value = whole.method_10580(key);
            if (value != null) kept.method_10566(key, value.method_10707());
        }
        return kept;
    }

    /** The unknown keys of {@code tag}, copied. */
    public static class_2487 unknown(class_2487 tag, Set<String> known) {
        // Same rule as the reader version; a key whose value is null is left out.
        class_2487 kept = new class_2487();
        for (String key : Nbt.keys(tag)) {
            class_2520 value = tag.method_10580(key);
            if (!known.contains(key) && value != null) kept.method_10566(key, value.method_10707());
        }
        return kept;
    }

    /** Writes preserved values back onto a rewrite. */
    public static void write(SaveWriter out, class_2487 kept) {
        // Only non-null values are written back, under their original keys.
        for (String key : Nbt.keys(kept)) {
            class_2520 value = kept.method_10580(key);
            if (value != null) out.putTag(key, value);
        }
    }
}
