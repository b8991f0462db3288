/*
 * Reads the mount catalogue from the classpath once, when the class is initialised, and keeps
 * every mount it finds. Each entry in the JSON "mounts" array goes through mount() and its
 * helpers, which check each field and build a MountType. parse() then rejects duplicate ids, and
 * the result is indexed by id in file order for the lookup methods. Static fields initialise in
 * the order they are declared, so COLOUR must come before BY_ID, and BY_ID before the named
 * constants. Any failure while loading makes initialisation of the class itself fail.
 */
package com.galvomex.fantasy.core.catalog;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The fixed roster of mounts this build carries, read from {@value #RESOURCE}
 * on the classpath when the class loads.
 */
public final class MountCatalog {
    public static final String RESOURCE = "fantasy/catalog.json";

    /**
     * Declared before BY_ID because loading the catalogue calls colour(); if it came later, the
     * pattern would still be null during that load.
     */
    private static final Pattern COLOUR = Pattern.compile("#[0-9A-Fa-f]{6}");

    /**
     * LinkedHashMap keeps file order, so all() and byName() both see mounts in the order the
     * catalogue lists them.
     */
    private static final Map<Id, MountType> BY_ID = index(load());

    /**
     * These run after BY_ID is built; if the catalogue lacks either mount, require throws and
     * initialisation of the class fails.
     */
    public static final MountType UNICORN = require("unicorn");
    public static final MountType POLAR_BEAR = require("polar_bear");

    private MountCatalog() {
    }

    public static List<MountType> all() {
        // Copies the values so the caller gets a fixed list in catalogue order that cannot be
        // changed.
        return Collections.unmodifiableList(new ArrayList<>(BY_ID.values()));
    }

    public static Optional<MountType> byId(Id id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    /** The mount in this build with path {@code name}, in any namespace. */
    public static Optional<MountType> byName(String name) {
        // Compares the path only, so if two ids share a path, the one listed first in the
        // catalogue is returned.
        return BY_ID.values().stream().filter(type -> type.name().equals(name)).findFirst();
    }

    /** {@link #byName}, throwing {@link AbsentMountException} for an absent mount. */
    public static MountType require(String name) {
        return byName(name).orElseThrow(() -> new AbsentMountException(name));
    }

    /** Thrown by {@link #require} when the named mount is not in this build. */
    public static final class AbsentMountException extends RuntimeException {
        private final String mount;

        public AbsentMountException(String mount) {
            super("fantasy:" + mount + " isn't in this build");
            this.mount = mount;
        }

        public String mount() {
            return mount;
        }
    }

    /** Reads the catalogue from the classpath, failing if it is missing or unreadable. */
    private static List<MountType> load() {
        // The absolute class-relative lookup comes first; the class loader is asked for the same
        // name only if that returns null.
        InputStream in = MountCatalog.class.getResourceAsStream("/" + RESOURCE);
        if (in == null) {
            in = MountCatalog.class.getClassLoader().getResourceAsStream(RESOURCE);
        }
        if (in == null) {
            throw new IllegalStateException(RESOURCE + " is missing from the classpath: no mount can be registered");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return parse(reader, RESOURCE);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + RESOURCE, e);
        }
    }

    private static Map<Id, MountType> index(List<MountType> mounts) {
        Map<Id, MountType> byId = new LinkedHashMap<>();
        // put would silently replace an earlier mount with the same id, but parse() has already
        // rejected duplicates.
        mounts.forEach(type -> byId.put(type.id(), type));
        return byId;
    }

    /** Parses and checks the catalogue. Every problem it can see is named against {@code source}. */
    static List<MountType> parse(Reader json, String source) {
        JsonElement element;
        try {
            element = JsonParser.parseReader(json);
        } catch (JsonParseException e) {
            throw new DefinitionException(source, "", "not valid JSON: " + e.getMessage(), e);
        }

        JsonObjectReader root = JsonObjectReader.root(element, source);
        root.optionalString("about");
        if (!root.has("mounts")) {
            throw root.error("mounts", "is required");
        }
        List<MountType> mounts = root.objectList("mounts", MountCatalog::mount);
        root.finish();

        Set<Id> seen = new HashSet<>();
        for (int i = 0; i < mounts.size(); i++) {
            // Set.add returns false for an id already seen; for example, a second unicorn at index
            // 3 is reported at "mounts[3].id".
            if (!seen.add(mounts.get(i).id())) {
                throw new DefinitionException(source, "mounts[" + i + "].id", "duplicate mount id " + mounts.get(i).id());
            }
        }
        return mounts;
    }

    private static MountType mount(JsonObjectReader mount) {
        Id id;
        try {
            id = Id.fantasy(mount.string("id"));
        } catch (IllegalArgumentException e) {
            throw mount.error("id", e.getMessage());
        }
        String name = id.path();

        // required() only checks that the key is present and returns the same reader, so a missing
        // width reads "is required (mount unicorn)" rather than a generic error.
        float width = (float) required(mount, "width", name).number("width");
        float height = (float) required(mount, "height", name).number("height");
        int trackingRange = required(mount, "trackingRange", name).integer("trackingRange", 0);
        MountType.Navigation navigation = constant(mount, "navigation", MountType.Navigation.class, name);
        MountType.SpawnPlacement placement = constant(mount, "placement", MountType.SpawnPlacement.class, name);
        // The category is the one optional field here; leaving it out means CREATURE.
        MountType.SpawnCategory category = mount.has("category")
                ? constant(mount, "category", MountType.SpawnCategory.class, name)
                : MountType.SpawnCategory.CREATURE;
        boolean fireImmune = required(mount, "fireImmune", name).bool("fireImmune", false);
        int eggPrimary = colour(mount, "eggPrimary", name);
        int eggSecondary = colour(mount, "eggSecondary", name);
        MountType.Release release = release(mount, name);
        List<InteractionParts.Part> parts = mount.objectList("parts", partReader -> part(partReader, name));

        // The outer loop always runs exactly once and ends at the break; the set is scoped to that
        // loop, and the first repeated part name throws.
        for (Set<String> names = new HashSet<>(); ; ) {
            for (InteractionParts.Part part : parts) {
                if (!names.add(part.name())) {
                    throw mount.error("parts", name + " has two parts named " + part.name());
                }
            }
            break;
        }

        // The type re-checks what was just read; its exception names no
        // field, so the error is reported against the mount as a whole.
        try {
            return new MountType(id, width, height, trackingRange, navigation, placement, category, fireImmune, eggPrimary, eggSecondary, release, parts);
        } catch (IllegalArgumentException e) {
            throw mount.error(null, e.getMessage());
        }
    }

    private static InteractionParts.Part part(JsonObjectReader part, String mount) {
        String name = part.string("name");
        try {
            // Part rejects a size outside (0, 4]; that message is re-raised with the mount name in
            // front, so the error says which mount the bad part belongs to.
            return new InteractionParts.Part(name, part.vec3("offset"), (float) part.number("width"), (float) part.number("height"));
        } catch (IllegalArgumentException e) {
            throw part.error(null, mount + ": " + e.getMessage());
        }
    }

    /** Returns {@code mount}, failing if it has no {@code key}. */
    private static JsonObjectReader required(JsonObjectReader mount, String key, String name) {
        if (!mount.has(key)) {
            throw mount.error(key, "is required (mount " + name + ")");
        }
        return mount;
    }

    private static <E extends Enum<E>> E constant(JsonObjectReader mount, String key, Class<E> type, String name) {
        String text = mount.string(key);
        // The match is exact and case-sensitive, so "ground" fails while "GROUND" passes; the
        // error lists every allowed constant name.
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(text)) {
                return constant;
            }
        }
        throw mount.error(key, "unknown " + key + " \"" + text + "\" for mount " + name
                + " (allowed: " + String.join(", ", Arrays.stream(type.getEnumConstants()).map(Enum::name).toList()) + ")");
    }

    /** A colour is six hexadecimal digits after a hash; "ffffff" without it fails. */
    private static int colour(JsonObjectReader mount, String key, String name) {
        String text = mount.string(key);
        if (!COLOUR.matcher(text).matches()) {
            throw mount.error(key, "expected a colour \"#RRGGBB\" for mount " + name + " but got \"" + text + "\"");
        }
        // The substring drops the '#', and the six digits are parsed as hexadecimal with no alpha
        // byte, so "#FF8000" becomes 0xFF8000, which is 16744448.
        return Integer.parseInt(text.substring(1), 16);
    }

    private static MountType.Release release(JsonObjectReader mount, String name) {
        String text = mount.string("release");
        for (MountType.Release release : MountType.Release.values()) {
            // Releases are matched on their version string, not the constant name, so "2.0"
            // selects V2_0 and "V2_0" is rejected.
            if (release.version().equals(text)) {
                return release;
            }
        }
        throw mount.error("release", "unknown release \"" + text + "\" for mount " + name
                + " (allowed: " + String.join(", ", Arrays.stream(MountType.Release.values()).map(MountType.Release::version).toList()) + ")");
    }
}
