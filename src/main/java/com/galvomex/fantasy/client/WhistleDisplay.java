package com.galvomex.fantasy.client;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.client.gui.WhistleSlot;
import com.galvomex.fantasy.compat.Dyes;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.math.Bearing;
import com.galvomex.fantasy.core.revival.RevivalClock;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.item.MountWhistleItem;
import com.galvomex.fantasy.revival.RevivalSightings;
import com.galvomex.fantasy.whistle.MountSighting;
import com.galvomex.fantasy.whistle.WhistleSightings;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * The client side of the mount whistle: works out where the whistle's registered mount is, from the mount
 * itself when this client has it loaded or else from the last heard sighting, and describes that in the
 * whistle's tooltip.
 */
public final class WhistleDisplay {

    /** Closer than this horizontally and vertically, the tooltip just says the mount is nearby. */
    private static final double NEARBY = 3.0;
    /** A height difference at least this large gets its own above/below line. */
    private static final double SHOW_RISE = 4.0;

    /** The item property that switches a dyed whistle to its dyed model (1 when dyed, else 0). */
    public static final class_2960 DYED_PREDICATE = Fantasy.id("dyed");

    /**
     * The whistle as the player should see it.
     *
     * @param type     namespaced mount type, from the whistle when stored there, else from the sighting
     * @param name     the mount's custom name, empty when it has none or nothing is known
     * @param yours    the whistle's owner is this player
     * @param sighting where the mount is or was last known, or empty before anything was heard
     * @param bearing  direction from the player, present only when the mount is located in this dimension
     */
    public record View(String type, String name, boolean yours, Optional<MountSighting> sighting, Optional<Bearing> bearing) {

        /**
         * With no sighting the state is UNKNOWN, never null.
         */
        public MountSighting.State state() {
            return sighting.map(MountSighting::state).orElse(MountSighting.State.UNKNOWN);
        }
    }

    private WhistleDisplay() {
    }

    /** The whistle's item colour: layer 1 of the dyed model takes the dye, every other layer stays as drawn. */
    public static int tint(class_1799 stack, int tintIndex) {
        return tintIndex == 1 ? Dyes.color(stack).map(rgb -> 0xFF000000 | rgb).orElse(-1) : -1;
    }

    public static void install() {
        // This routes the whistle item's client tooltip through this class.
        MountWhistleItem.clientLines = WhistleDisplay::tooltip;
        RevivalClient.install();
    }

    /** Keeps the sighting clock in step with the client level's game time. */
    public static void tick(class_310 minecraft) {
        if (minecraft.field_1687 != null) WhistleSightings.setGameTime(minecraft.field_1687.method_75260());
    }

    /** Forgets every heard sighting and the whistle slot state. */
    public static void clear() {
        WhistleSightings.clear();
        WhistleSlot.clear();
    }

    /**
     * The view for this whistle stack, or empty when nothing is registered to it or there is no player or
     * level to look from.
     */
    public static Optional<View> view(class_1799 stack) {
        class_310 minecraft = class_310.method_1551();
        class_746 player = minecraft.field_1724;
        Optional<MountWhistleItem.Registration> registered = MountWhistleItem.registration(stack);
        if (player == null || minecraft.field_1687 == null || registered.isEmpty()) {
            return Optional.empty();
        }
        Optional<UUID> mount = Optional.of(registered.get().mount());
        // A whistle with no owner recorded counts as not yours, the same as one owned by someone
        // else.
        boolean yours = registered.get().owner().filter(player.method_5667()::equals).isPresent();
        String stored = registered.get().type();
        if (!yours) {
            // Another player's whistle shows only its stored type.
            return Optional.of(new View(stored, "", false, Optional.empty(), Optional.empty()));
        }
        // This is read even when the mount is loaded, because the live entity gives no following
        // flag. That flag is taken from the heard sighting and is false when nothing was heard.
        Optional<MountSighting> heard = WhistleSightings.get(mount.get());
        // A mount loaded on this client reports its own position; otherwise fall back to what was heard.
        Optional<MountSighting> sighting = liveMount(minecraft.field_1687, mount.get())
                .map(live -> new MountSighting(
                        MountSighting.State.LIVE,
                        Levels.dimensionId(minecraft.field_1687),
                        live.method_23317(),
                        live.method_23318(),
                        live.method_23321(),
                        live.mountType().id().toString(),
                        live.method_5797() != null ? live.method_5797().getString() : "",
                        heard.map(MountSighting::following).orElse(false)))
                .or(() -> heard);
        // The type stored on the whistle wins over the sighting's.
        String type = !stored.isEmpty() ? stored : sighting.map(MountSighting::type).orElse("");
        // The name comes only from the sighting, so it is empty when nothing is known.
        String name = sighting.map(MountSighting::name).orElse("");
        // A bearing needs a located sighting in the client's current dimension. Without one, the
        // tooltip names the dimension instead of giving a distance. Offsets are mount minus
        // player, so a positive rise means the mount is above.
        Optional<Bearing> bearing = sighting
                .filter(s -> s.located() && s.dimension().equals(Levels.dimensionId(minecraft.field_1687)))
                .map(s -> Bearing.of(s.x() - player.method_23317(),
                        s.y() - player.method_23318(),
                        s.z() - player.method_23321(),
                        player.method_36454()));
        return Optional.of(new View(type, name, true, sighting, bearing));
    }

    private static Optional<FantasyBeast> liveMount(class_638 level, UUID id) {
        // Only a loaded entity that is a FantasyBeast and passes method_5805 counts as live. Any
        // other entity under the same id, or none, falls back to the heard sighting.
        return level.method_66347(id) instanceof FantasyBeast beast && beast.method_5805()
                ? Optional.of(beast)
                : Optional.empty();
    }

    /**
     * The tooltip lines: which mount, what state it is in and where it is. A last-seen sighting says
     * "last seen", and one with nothing known says it does not know.
     */
    private static void tooltip(class_1799 stack, Consumer<class_2561> lines) {
        Optional<View> shown = view(stack);
        // The view is also empty when there is no player or level. In that case a registered
        // whistle gets no lines at all, not even the move hint.
        if (shown.isEmpty()) {
            // Only a whistle with no mount at all is called unregistered.
            if (MountWhistleItem.registeredMount(stack).isEmpty()) {
                lines.accept(class_2561.method_43471("fantasy.whistle.tooltip.unregistered").method_27692(class_124.field_1063));
            }
            return;
        }
        View view = shown.get();
        lines.accept(class_2561.method_43469("fantasy.whistle.tooltip.mount", mountName(view)).method_27692(class_124.field_1080));
        if (!view.yours()) {
            lines.accept(class_2561.method_43471("fantasy.whistle.tooltip.not_yours").method_27692(class_124.field_1063));
        } else if (view.sighting().isEmpty()) {
            lines.accept(class_2561.method_43471("fantasy.whistle.tooltip.carry").method_27692(class_124.field_1063));
        } else {
            // The view can exist while registeredMount is empty. The downed countdown then gets a
            // null id and shows 0.
            MountWhistleItem.registeredMount(stack).ifPresentOrElse(
                    mount -> sighting(view, view.sighting().get(), mount, lines),
                    () -> sighting(view, view.sighting().get(), null, lines));
        }
        lines.accept(class_2561.method_43471("fantasy.whistle.tooltip.move").method_27692(class_124.field_1063));
    }

    private static void sighting(View view, MountSighting sighting, UUID mountId, Consumer<class_2561> lines) {
        boolean live = sighting.state() == MountSighting.State.LIVE;
        switch (sighting.state()) {
            case GONE -> lines.accept(class_2561.method_43471("fantasy.whistle.tooltip.gone").method_27692(class_124.field_1061));
            case UNKNOWN -> lines.accept(class_2561.method_43471("fantasy.whistle.tooltip.unknown").method_27692(class_124.field_1063));
            case DOWNED, SPIRIT -> {
                boolean downed = sighting.state() == MountSighting.State.DOWNED;
                if (downed) {
                    // This is ticks left until the revival notice runs out, measured on the client
                    // level's clock. For example, until 1200 at time 1000 leaves 200. With no
                    // mount id or no notice it shows 0. Past the deadline it goes negative.
                    long remaining = mountId == null ? 0 : RevivalSightings.find(mountId)
                            .map(notice -> notice.until() - class_310.method_1551().field_1687.method_75260())
                            .orElse(0L);
                    lines.accept(class_2561.method_43469("fantasy.whistle.tooltip.downed", RevivalClock.clock(remaining))
                            .method_27692(class_124.field_1065));
                } else {
                    // An empty dimension selects the "coming" text and also skips the location
                    // line below.
                    lines.accept(class_2561.method_43471(sighting.dimension().isEmpty()
                                    ? "fantasy.whistle.tooltip.spirit_coming"
                                    : "fantasy.whistle.tooltip.spirit")
                            .method_27692(class_124.field_1075));
                }
                if (!sighting.dimension().isEmpty()) {
                    view.bearing().ifPresentOrElse(
                            bearing -> where(bearing, true, lines),
                            () -> lines.accept(class_2561.method_43469("fantasy.whistle.tooltip.in_dimension",
                                    dimensionName(sighting.dimension()).method_27692(class_124.field_1068)).method_27692(class_124.field_1080)));
                }
                lines.accept(class_2561.method_43471(downed
                                ? "fantasy.whistle.tooltip.downed_how"
                                : "fantasy.whistle.tooltip.spirit_how")
                        .method_27692(class_124.field_1063));
            }
            // A LAST_SEEN sighting with a bearing uses the "last seen away" wording instead of
            // "away".
            case LIVE, LAST_SEEN ->
                view.bearing().ifPresentOrElse(
                        bearing -> where(bearing, live, lines),
                        () -> {
                            String key = live ? "fantasy.whistle.tooltip.in_dimension"
                                    : "fantasy.whistle.tooltip.last_seen_in";
                            lines.accept(class_2561.method_43469(
                                            key, dimensionName(sighting.dimension()).method_27692(class_124.field_1068))
                                    .method_27692(class_124.field_1080));
                        });
        }
        // Following is only shown for a live mount. A heard sighting's flag is ignored in other
        // states.
        if (live && sighting.following()) {
            lines.accept(class_2561.method_43471("fantasy.whistle.tooltip.following").method_27692(class_124.field_1060));
        }
        // Recall is only considered for located LIVE or LAST_SEEN sightings. Downed, spirit, gone
        // and unknown never show it.
        if (sighting.located() && (sighting.state() == MountSighting.State.LIVE
                || sighting.state() == MountSighting.State.LAST_SEEN)
                && recallsFromHere(sighting, view.bearing())) {
            lines.accept(class_2561.method_43471("fantasy.whistle.tooltip.recall").method_27692(class_124.field_1063));
        }
    }

    /**
     * Whether to mention recall: it is enabled and the mount is only last seen, in another dimension, or
     * beyond the whistle distance.
     */
    private static boolean recallsFromHere(MountSighting sighting, Optional<Bearing> bearing) {
        if (!FantasyConfigs.server().get(FantasySettings.Server.WHISTLE_RECALL)) {
            return false;
        }
        // A LAST_SEEN sighting, or one with no bearing, always mentions recall. Otherwise the
        // straight-line distance is compared to the whistle distance. For example, a distance of
        // 30 and a rise of 40 give 50.
        return sighting.state() == MountSighting.State.LAST_SEEN
                || bearing.isEmpty()
                || Math.hypot(bearing.get().distance(), bearing.get().rise())
                        > FantasyConfigs.server().get(FantasySettings.Server.WHISTLE_DISTANCE).doubleValue();
    }

    /** Describes a bearing in words: distance, compass direction and, when large, the height difference. */
    private static void where(Bearing bearing, boolean live, Consumer<class_2561> lines) {
        // Both the horizontal distance and the height difference must be under 3. For example, a
        // distance of 2.9 with a rise of -2 is nearby, with no arrow and no height line.
        if (bearing.distance() < NEARBY && Math.abs(bearing.rise()) < NEARBY) {
            lines.accept(class_2561.method_43471("fantasy.whistle.tooltip.nearby").method_27692(class_124.field_1080));
            return;
        }
        // The distance is floored, so 12.9 shows as "12".
        class_2561 distance = class_2561.method_43470(Long.toString((long) Math.floor(bearing.distance())))
                .method_27692(class_124.field_1068);
        class_2561 compass = class_2561.method_43471("fantasy.compass." + bearing.compass().key())
                .method_27692(class_124.field_1068);
        lines.accept(class_2561.method_43470(bearing.turn().arrow() + " ")
                .method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43469(live ? "fantasy.whistle.tooltip.away" : "fantasy.whistle.tooltip.last_seen_away",
                                distance, compass).method_27692(class_124.field_1080)));
        // The height is rounded, so a rise of -4.6 shows as "5" below. A rise of 3 to 4 alongside
        // a short distance is not nearby but gets no height line.
        if (Math.abs(bearing.rise()) >= SHOW_RISE) {
            class_2561 height = class_2561.method_43470(Long.toString(Math.round(Math.abs(bearing.rise())))).method_27692(class_124.field_1068);
            String key = bearing.rise() > 0 ? "fantasy.whistle.tooltip.above" : "fantasy.whistle.tooltip.below";
            lines.accept(class_2561.method_43469(key, height).method_27692(class_124.field_1080));
        }
    }

    /** The mount's custom name with its type, or just the type when it has no name. */
    private static class_2561 mountName(View view) {
        class_5250 type = typeName(view.type());
        if (view.name().isEmpty()) {
            return type.method_27692(class_124.field_1068);
        }
        return class_2561.method_43469("fantasy.whistle.tooltip.named",
                class_2561.method_43470(view.name()).method_27692(class_124.field_1068),
                type.method_27692(class_124.field_1080));
    }

    /** The entity translation for a mount type id, or a generic mount name when there is no valid id. */
    private static class_5250 typeName(String type) {
        // An empty or unparsable type falls back to the generic mount name rather than an entity
        // key.
        class_2960 id = type.isEmpty() ? null : class_2960.method_12829(type);
        if (id == null) {
            return class_2561.method_43471("fantasy.whistle.tooltip.a_mount");
        }
        return class_2561.method_43471("entity." + id.method_12836() + "." + id.method_12832());
    }

    /**
     * A dimension id in words: its translation when the language has one, otherwise its path in title
     * case, and the raw string when it is not an id at all.
     */
    public static class_5250 dimensionName(String dimension) {
        // An id that fails to parse gives null, as the check expects, and the raw string is shown.
        class_2960 id = class_2960.method_12829(dimension);
        if (id == null) {
            return class_2561.method_43470(dimension);
        }
        StringBuilder words = new StringBuilder();
        // Splitting on "_" and "/" turns "the_end" into "The End". Empty pieces from doubled
        // separators are skipped. These words are the fallback used when the language has no key.
        for (String word : id.method_12832().split("[_/]")) {
            if (!word.isEmpty()) {
                words.append(words.isEmpty() ? "" : " ")
                        .append(word.substring(0, 1).toUpperCase(Locale.ROOT))
                        .append(word.substring(1));
            }
        }
        return class_2561.method_48321(
                "fantasy.dimension." + id.method_12836() + "." + id.method_12832(), words.toString());
    }
}
