/*
 * Decides when to search for a quest lead and keeps the latest result. due returns a tokened
 * Search when one is needed, with at most one search under way. The caller reports the outcome to
 * found with that token, and found drops results that carry an older token. takeChanged reports
 * whether the shown lead changed.
 */
package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

public final class LeadWatch {

    /**
     * A new search starts once the player is more than this much farther from the found place than
     * the search origin was.
     */
    public static final double RETARGET = 128;

    public static final double LOOK_AGAIN = 1024;

    /**
     * The least gap between search starts, in the units of the now passed to due.
     */
    public static final long MIN_GAP = 60;

    public record Need(Id quest, int stage, int objective, List<IdRef> biomes, Id dimension) {

        public Need {
            Objects.requireNonNull(quest, "quest");
            biomes = List.copyOf(biomes);
            Objects.requireNonNull(dimension, "dimension");
        }
    }

    public record Search(long token, Need need) {}

    private Optional<Need> need = Optional.empty();
    private long token;
    private boolean searching;
    private boolean searched;
    private long startedAt;
    private boolean started;
    private double fromX;
    private double fromZ;
    private double foundAt;
    private Optional<QuestLead> lead = Optional.empty();
    private boolean changed;

    public Optional<QuestLead> lead() {
        return lead;
    }

    public boolean takeChanged() {
        boolean was = changed;
        changed = false;
        return was;
    }

    public void clear() {
        this.need = Optional.empty();
        // Bumping the token makes found ignore any search still in flight. started and startedAt
        // are kept, so the gap still applies after the need changes.
        token += 1;
        searching = false;
        searched = false;
        show(Optional.empty());
    }

    public OptionalLong searchUnderWay() {
        return searching ? OptionalLong.of(token) : OptionalLong.empty();
    }

    public Optional<Search> due(Need wanted, double x, double z, long now) {
        Objects.requireNonNull(wanted, "wanted");
        // A changed need starts the search over.
        if (!need.equals(Optional.of(wanted))) {
            clear();
            need = Optional.of(wanted);
        }
        if (searching) {
            return Optional.empty();
        }
        // Example: a lead found 300 away triggers a new search once the player is more than 428
        // from it. With no lead, only moving more than 1024 from the last search origin does.
        boolean again = !searched || lead.map(found -> found.place().distance(x, z) > foundAt + RETARGET)
                .orElseGet(() -> Math.hypot(x - fromX, z - fromZ) > LOOK_AGAIN);
        // A search that started at 100 may start again at 160 but not at 150. A now earlier than
        // startedAt also allows a start.
        if (again && (!started || now < startedAt || now - startedAt >= MIN_GAP)) {
            started = true;
            startedAt = now;
            searching = true;
            token += 1;
            fromX = x;
            fromZ = z;
            return Optional.of(new Search(token, wanted));
        }
        return Optional.empty();
    }

    public void found(long searchToken, Optional<QuestLead> found) {
        Objects.requireNonNull(found, "found");
        if (searchToken != token || !searching) {
            return;
        }
        searching = false;
        searched = true;
        // Measured from the search origin, not from the player's current position.
        foundAt = found.map(way -> way.place().distance(fromX, fromZ)).orElse(0.0);
        show(found);
    }

    private void show(Optional<QuestLead> way) {
        if (!lead.equals(way)) {
            lead = way;
            changed = true;
        }
    }
}
