package com.galvomex.fantasy.platform.entity;

import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1937;

/**
 * Tracks which {@link LoaderMount}s with parts are loaded in a level, and resolves part ids to their parts.
 */
public final class MountParts {

    private MountParts() {}

    static void track(LoaderMount mount) {
        // Only mounts that have parts are tracked
        if (mount.parts().length > 0) {
            // The set belongs to the mount's own level, so each level tracks its mounts
            // separately.
            mounts(mount.method_73183()).add(mount);
        }
    }

    static void untrack(LoaderMount mount) {
        // Only mounts with parts were tracked, so a level without parts' tracking (NeoForge and
        // Forge have no LevelMixin) is never asked about the others.
        if (mount.parts().length > 0) mounts(mount.method_73183()).remove(mount);
    }

    /**
     * Every mount currently tracked in a level.
     */
    public static Set<LoaderMount> mounts(class_1937 level) {
        // Every level passed in must implement MultipartLevel, or this cast throws.
        return ((MountParts.MultipartLevel) level).fantasy$multipartMounts();
    }

    /**
     * The mount part with the given id, or null.
     */
    public static class_1297 part(class_1937 level, int id) {
        // Scans every part of every tracked mount and returns the first id match. Returns null if
        // no tracked mount owns the id.
        for (LoaderMount mount : mounts(level)) {
            for (class_1297 part : mount.parts()) {
                if (part.method_5628() == id) {
                    return part;
                }
            }
        }
        return null;
    }

    /**
     * Implemented by levels; holds the mounts tracked in that level.
     */
    public interface MultipartLevel {

        Set<LoaderMount> fantasy$multipartMounts();
    }
}
