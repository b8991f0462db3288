package com.galvomex.fantasy.core.catalog;

import com.galvomex.fantasy.core.Id;

import java.util.List;
import java.util.Objects;

/**
 * A mount's definition: its size, tracking range, navigation, spawning,
 * spawn egg colours, release and interaction parts. Types live in the fixed
 * {@link MountCatalog}.
 */
public record MountType(
        Id id,
        float width,
        float height,
        int trackingRange,
        Navigation navigation,
        SpawnPlacement placement,
        SpawnCategory spawnCategory,
        boolean fireImmune,
        int eggPrimary,
        int eggSecondary,
        Release release,
        List<InteractionParts.Part> parts) {
    public MountType {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(navigation, "navigation");
        Objects.requireNonNull(placement, "placement");
        Objects.requireNonNull(spawnCategory, "spawnCategory");
        Objects.requireNonNull(release, "release");
        // The copy is unmodifiable, so later changes to the caller's list do not reach the type.
        parts = List.copyOf(Objects.requireNonNull(parts, "parts"));
        // These are the same bounds as InteractionParts.Part: above 0 and at most 4.
        if (width <= 0.0F || height <= 0.0F || width > 4.0F || height > 4.0F) {
            throw new IllegalArgumentException("Unreasonable size for " + id + ": " + width + " x " + height);
        }
        // The range is inclusive, 4 to 32 chunks.
        if (trackingRange < 4 || trackingRange > 32) {
            throw new IllegalArgumentException("Tracking range for " + id + " must be 4..32 chunks");
        }
    }

    /** The path half of the id. */
    public String name() {
        return id.path();
    }

    public enum Navigation {
        GROUND,
        CLIMBER,
        AMPHIBIOUS,
        LAVA_WADER,
        FLYER,
    }

    public enum SpawnPlacement {
        ON_GROUND,
        IN_WATER,
        IN_LAVA,
        NO_RESTRICTIONS,
    }

    /** Which spawn pool this mount belongs to. */
    public enum SpawnCategory {
        CREATURE,
        CAVE_CREATURE,
        MONSTER;

        /** Whether this is any category other than {@link #CREATURE}. */
        public boolean movesOn() {
            return this != CREATURE;
        }
    }

    public enum Release {
        V1_0("1.0"),
        /**
         * The catalogue names releases by these version strings, so changing one stops entries
         * that use it from reading.
         */
        V2_0("2.0");

        private final String version;

        Release(String version) {
            this.version = version;
        }

        public String version() {
            return version;
        }
    }
}
