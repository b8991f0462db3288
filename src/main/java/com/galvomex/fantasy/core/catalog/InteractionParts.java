package com.galvomex.fantasy.core.catalog;

import com.galvomex.fantasy.core.math.Vec3;

import java.util.List;
import java.util.Objects;

/** The named interaction hitboxes of a mount. */
public final class InteractionParts {
    /** One hitbox, placed at {@code offset} and sized {@code width} by {@code height}. */
    public record Part(String name, Vec3 offset, float width, float height) {
        public Part {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(offset, "offset");
            // Each side must be above 0 and at most 4, the same bounds MountType puts on a mount.
            if (width <= 0.0F || height <= 0.0F || width > 4.0F || height > 4.0F) {
                throw new IllegalArgumentException("Unreasonable size for part " + name + ": " + width + " x " + height);
            }
        }
    }

    private InteractionParts() {
    }

    /** The parts a mount of this type has. */
    public static List<Part> of(MountType type) {
        // The list comes from the type, which keeps it as an unmodifiable copy.
        return type.parts();
    }
}
