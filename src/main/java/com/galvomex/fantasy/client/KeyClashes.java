package com.galvomex.fantasy.client;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.client.gui.KeyClashScreen;
import com.galvomex.fantasy.compat.ClientKeys;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.input.KeySuggestions;
import com.galvomex.fantasy.core.input.SpareKey;
import com.galvomex.fantasy.platform.ClientServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * Finds our key bindings that share a key with another control, once at the
 * title screen or in game, and opens the screen offering them other keys.
 */
public final class KeyClashes {

    /**
     * One of our controls, the controls it shares a key with, and where we
     * would move it. {@code suggestion} is empty when nothing is free.
     */
    public record Clash(
            class_304 mapping, List<class_304> others, Optional<class_3675.class_306> suggestion) {}

    /**
     * Both fields live for the whole session until lookAgain() resets them.
     */
    private static boolean looked;

    /** Clashes found at launch, or {@code -1} before we look. */
    private static int foundAtLaunch = -1;

    private KeyClashes() {}

    /** Looks once, at the title screen or in game with no screen open. */
    public static void tick(final class_310 minecraft) {
        if (looked || ClientState.overlayShown(minecraft)) return;
        final class_437 shown = ClientState.screen(minecraft);
        // At the title screen there is no level and the title screen is shown. In game there is a
        // level, a player and no screen. In any other state nothing is set, and a later tick tries
        // again.
        final boolean atTitle = minecraft.field_1687 == null && shown instanceof class_442;
        final boolean inWorld =
                minecraft.field_1687 != null && minecraft.field_1724 != null && shown == null;
        if (!atTitle && !inWorld) return;
        // Set before the setting is read, so with the check off the message is logged once rather
        // than every tick.
        looked = true;

        if (!FantasyConfigs.client().get(FantasySettings.Client.KEYS_CHECK_AT_LAUNCH)) {
            Fantasy.LOGGER.info("Not looking for key bindings sharing a key: keys.checkAtLaunch is off in {}",
                    "fantasy-client.toml");
            return;
        }

        final var clashes = find(minecraft.field_1690);
        // Set only when the check runs; with the setting off it stays -1.
        foundAtLaunch = clashes.size();
        if (clashes.isEmpty()) return;

        Fantasy.LOGGER.info("Key bindings sharing a key with another control: {}",
                clashes.stream()
                        .map(c -> c.mapping().method_1431() + " with "
                                + c.others().stream().map(KeyClashes::logged).toList())
                        .toList());
        // The screen that was shown, or null in game, is handed over as the one to go back to.
        ClientState.openScreen(minecraft, new KeyClashScreen(shown, clashes));
    }

    /** A binding's name with its mod, for the log. */
    private static String logged(final class_304 key) {
        return key.method_1431()
                + KeyOwners.of(key).map(owner -> " (" + owner.modId() + ")").orElse("");
    }

    /** Has the launch check run? */
    public static boolean looked() {
        return looked;
    }

    /** What the launch check turned up, or {@code -1} before we look. */
    public static int foundAtLaunch() {
        return foundAtLaunch;
    }

    /** Lets the launch check run again. */
    public static void lookAgain() {
        looked = false;
        foundAtLaunch = -1;
    }

    /** Who of ours shares a physical key with another control. */
    public static List<Clash> find(final class_315 options) {
        final var all = Arrays.asList(options.field_1839);
        final Map<class_304, List<class_304>> clashing = new IdentityHashMap<>();
        final List<class_304> order = new ArrayList<>();

        for (final var ours : FantasyKeys.all()) {
            // Ours counts only when it is bound and is one of the options' bindings.
            if (ours.method_1415() || !all.contains(ours)) continue;
            // Unbound controls and debug chords never count as sharing a key.
            final var others = all.stream()
                    .filter(other -> other != ours
                            && !other.method_1415()
                            && !ClientKeys.debugChord(options, other)
                            && ClientServices.CLIENT.keysClash(ours, other))
                    .toList();
            if (others.isEmpty()) continue;
            clashing.put(ours, others);
            order.add(ours);
        }
        // Returns before any owner lookup, which reads language files, when nothing clashes.
        if (order.isEmpty()) return List.of();

        // Every bound key counts as taken, except that of one of ours which
        // clashes only with others of ours that are being moved too.
        final var taken = EnumSet.noneOf(SpareKey.class);
        for (final var mapping : all) {
            final var with = clashing.get(mapping);
            // For example, if ABILITY_1 and ABILITY_2 share a key and clash with nothing else,
            // both are moving, so that key is not counted as taken and can be offered to one of
            // them.
            if (with != null && !with.stream().anyMatch(other -> !clashing.containsKey(other))) continue;
            // Keys that spare() does not map to a SpareKey are never added to taken.
            ClientKeys.spare(ClientServices.CLIENT.boundKey(mapping)).ifPresent(taken::add);
        }
        final var offered =
                KeySuggestions.suggest(order.stream().map(class_304::method_1431).toList(), taken);

        // Find who owns each of the others in one pass, so the screen and the
        // log name it without going back through every language file apiece.
        KeyOwners.find(clashing.values().stream().flatMap(Collection::stream).toList());

        final List<Clash> clashes = new ArrayList<>();
        for (final var mapping : order) {
            clashes.add(new Clash(mapping, Collections.unmodifiableList(clashing.get(mapping)),
                    Optional.ofNullable(offered.get(mapping.method_1431()))
                            .map(ClientKeys::key)));
        }
        // Each others list is wrapped unmodifiable and the result is copied, so callers cannot
        // change either.
        return List.copyOf(clashes);
    }

    /** Which other controls hold {@code key} — what taking it would pull loose. */
    public static List<class_304> holders(
            final class_315 options, final class_3675.class_306 key, final Set<class_304> except) {
        // No control holds this key, so taking it pulls nothing loose.
        if (key.equals(class_3675.field_16237)) return List.of();
        return Arrays.stream(options.field_1839)
                .filter(other -> !except.contains(other)
                        && !ClientKeys.debugChord(options, other)
                        && ClientServices.CLIENT.boundKey(other).equals(key))
                .toList();
    }

    /** Moves controls to new keys, refreshes the key lookup and saves the options. */
    public static void apply(
            final class_310 minecraft, final Map<class_304, class_3675.class_306> keys) {
        // Every control is bound before the lookup is rebuilt and the options saved, so both see
        // all the new keys at once.
        keys.forEach(ClientServices.CLIENT::bind);
        class_304.method_1426();
        minecraft.field_1690.method_1640();
        Fantasy.LOGGER.info("Rebound {}",
                keys.entrySet().stream()
                        .map(e -> e.getKey().method_1431() + " to "
                                + e.getValue().method_1441())
                        .toList());
    }
}
