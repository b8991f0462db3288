package com.galvomex.fantasy.core.legacy;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

/** Version-neutral view of old save data, so readers can work without the game loaded. */
public interface LegacyTag {
    Set<String> keys();

    boolean contains(String key);

    OptionalInt getInt(String key);

    OptionalDouble getDouble(String key);

    Optional<Boolean> getBoolean(String key);

    Optional<String> getString(String key);

    Optional<LegacyTag> getCompound(String key);

    List<LegacyTag> getCompoundList(String key);

    Optional<UUID> getUUID(String key);

    /** Four ints, most significant first; anything else gives no UUID. */
    static Optional<UUID> uuidFromInts(int[] ints) {
        // A null array or the wrong length gives empty rather than throwing.
        if (ints == null || ints.length != 4) {
            return Optional.empty();
        }
        // The low int is masked so its sign does not extend. Otherwise ints[1] = -1 would set all
        // 64 bits and wipe out ints[0].
        long most = ((long) ints[0] << 32) | (ints[1] & 0xFFFFFFFFL);
        long least = ((long) ints[2] << 32) | (ints[3] & 0xFFFFFFFFL);
        return Optional.of(new UUID(most, least));
    }

    /** Inverse of {@link #uuidFromInts(int[])}. */
    static int[] uuidToInts(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        // Each cast keeps only the low 32 bits, so the arithmetic shift's sign fill never matters.
        return new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }
}
