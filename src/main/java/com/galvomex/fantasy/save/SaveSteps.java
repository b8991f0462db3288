package com.galvomex.fantasy.save;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Nbt;
import com.galvomex.fantasy.core.save.SaveVersion;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2487;
import net.minecraft.class_2514;

/**
 * The world save's version stamp: what a save with no stamp is, how an older one is caught up before
 * it is read, and the warning that an opened newer save carries.
 */
public final class SaveSteps {

    /** The roots already warned about as newer; cleared when the server stops. */
    private static final Set<String> TOLD_NEWER = ConcurrentHashMap.newKeySet();

    private SaveSteps() {}

    /** The stamp a save carries; a save without one counts as version 1. */
    public static int version(class_2487 saved) {
        // Only a DataVersion of type class_2514 counts as a stamp. A missing key, or one of any
        // other type, is read as version 1.
        return SaveVersion.of(saved.method_10580("DataVersion") instanceof class_2514 stamp
            ? Nbt.intValue(stamp) : 1);
    }

    /** The save, upgraded to the steps' latest version, or untouched when it already is, or comes from
     *  a newer release (whose remainder is kept as it is). {@code root} names the file, for the warning. */
    public static class_2487 upToDate(class_2487 saved,
            SaveVersion.Steps<class_2487> steps, String root) {
        int version = version(saved);
        // Only a version below latest is upgraded, starting from method_10553() of the save rather
        // than the tag passed in. An equal version falls through and is returned as it is.
        if (version < steps.latest()) return steps.upgrade(saved.method_10553(), version);
        // The warning is only for versions SaveVersion.isNewer reports, and at most once per root
        // until the server stops.
        if (SaveVersion.isNewer(version) && firstNewer(root)) {
            Fantasy.LOGGER.info(
                "This world's {} was saved by a newer Fantasy Mounts (save data version {}, this build writes {}):"
                    + " what this build doesn't know is kept as it is",
                root, version, 2);
        }
        return saved;
    }

    /** True only the first time {@code root} is reported as newer since the last server stop. */
    public static boolean firstNewer(String root) {
        // Set.add is true only for a root not yet present. The concurrent set makes this atomic,
        // so only one caller logs per root.
        return TOLD_NEWER.add(root);
    }

    /** A new server is a new world load: the warning is worth giving again. */
    public static void onServerStopped() { TOLD_NEWER.clear(); }
}
