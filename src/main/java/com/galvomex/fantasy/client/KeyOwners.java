package com.galvomex.fantasy.client;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.ClientKeys;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.input.KeyOwnerSearch;
import com.galvomex.fantasy.platform.Services;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Names the mod owning a key binding: the mod whose {@code en_us.json}
 * defines the binding's name. Answers are remembered until {@link #forget()}.
 */
public final class KeyOwners {

    private KeyOwners() {}

    private static final String LANG = "lang/en_us.json";

    /** A mod, by id and by the name it calls itself. */
    public record Owner(String modId, String name) {}

    /**
     * An empty Optional is a remembered miss, so a key with no owner is not searched again. A null
     * from get means the key was never looked up.
     */
    private static final Map<String, Optional<Owner>> KNOWN = new HashMap<>();

    /** Who owns {@code key}, if anyone said who. */
    public static Optional<Owner> of(final class_304 key) {
        final var known = KNOWN.get(key.method_1431());
        if (known != null) return known;
        find(Set.of(key));
        return KNOWN.getOrDefault(key.method_1431(), Optional.empty());
    }

    /**
     * Find the owner of each of {@code keys} not looked up yet. One pass reads
     * each language file the whole batch can come from.
     */
    public static void find(final Collection<class_304> keys) {
        final Map<String, class_304> wanted = new HashMap<>();
        for (final var key : keys) {
            // Keys sharing a name collapse to the first one seen.
            if (!KNOWN.containsKey(key.method_1431())) wanted.putIfAbsent(key.method_1431(), key);
        }
        if (wanted.isEmpty()) return;

        final var start = System.nanoTime();
        final class_3300 resources = class_310.method_1551().method_1478();

        // A language file is read at most once, however many keys it owes a line
        // to. The mods we may be asked of are found once, too.
        final Map<String, Owner> mods = new HashMap<>();
        for (final var namespace : resources.method_14487()) {
            // Only namespaces whose mod is loaded go into mods, and only those are searched.
            owner(namespace).ifPresent(found -> mods.put(namespace, found));
        }
        final Map<String, Set<String>> defines = new HashMap<>();
        for (final var key : wanted.values()) {
            Optional<Owner> than = Optional.empty();
            // The first namespace in this order whose file defines the name is taken as the owner.
            for (final var namespace : KeyOwnerSearch.order(
                    key.method_1431(), ClientKeys.categoryKey(key), mods.keySet())) {
                // Each file is checked against the whole batch of names, so one read answers every
                // later key that asks about the same namespace.
                if (defines.computeIfAbsent(namespace, ns -> defined(resources, ns, wanted.keySet()))
                        .contains(key.method_1431())) {
                    than = Optional.of(mods.get(namespace));
                    break;
                }
            }
            // Stored even when nothing was found, as a miss.
            KNOWN.put(key.method_1431(), than);
        }

        Fantasy.LOGGER.debug("Found the mods of {} key bindings in {} ms, reading {} language files",
                wanted.size(), (System.nanoTime() - start) / 1_000_000,
                defines.size());
    }

    /** The mod using {@code namespace}, if it is one that is loaded. */
    private static Optional<Owner> owner(final String namespace) {
        // The namespace "fantasy" belongs to the mod id "fantasymounts"; every other namespace is
        // its own id.
        final String id = "fantasy".equals(namespace) ? "fantasymounts" : namespace;
        return Services.PLATFORM.modName(id).map(name -> new Owner(id, name));
    }

    /** Of {@code keys}, which {@code namespace}'s language file defines. */
    private static Set<String> defined(
            final class_3300 resources, final String namespace, final Set<String> keys) {
        final Set<String> found = new HashSet<>();
        // Every copy of the file from every resource pack is read in turn until all the names are
        // found.
        for (final class_3298 resource : resources.method_14489(
                Lookup.identifier(namespace, LANG))) {
            try (final Reader reader =
                            new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8);
                    final JsonReader json = new JsonReader(reader)) {
                // Lenient parsing lets files that are not strict JSON still be read.
                json.setLenient(true);
                json.beginObject();
                while (json.hasNext()) {
                    final var name = json.nextName();
                    // Only the top-level names are compared, and values are skipped without being
                    // read.
                    if (keys.contains(name)) found.add(name);
                    json.skipValue();
                }
            } catch (final IOException | RuntimeException failed) {
                Fantasy.LOGGER.debug("Couldn't read {}:{} from {}: {}",
                        namespace, LANG, resource.method_14480(), failed.toString());
            }
            // No other copy of it can define anything new.
            if (found.size() == keys.size()) break;
        }
        return found;
    }

    /** Drops every owner found so far. */
    public static void forget() {
        KNOWN.clear();
    }
}
