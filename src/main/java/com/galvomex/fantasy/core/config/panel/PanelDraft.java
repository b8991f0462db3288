package com.galvomex.fantasy.core.config.panel;

import com.galvomex.fantasy.core.config.Setting;
import com.galvomex.fantasy.core.config.SettingsSnapshot;
import com.galvomex.fantasy.core.config.SettingsSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * The panel's pending edits, held until they are applied as one.
 *
 * <p>Holds only what differs from the saved value. A value moved back to exactly what is saved is
 * dropped, so the count of edits is the count of real changes. {@link #set} refuses a value the
 * setting cannot hold.
 */
public final class PanelDraft {
    private final PanelCatalog catalog;
    private final Function<PanelFile, SettingsSource> world;
    /**
     * Keeps edits in staging order; setting a row again keeps its first place.
     */
    private final Map<PanelRow, Object> pending = new LinkedHashMap<>();

    public PanelDraft(PanelCatalog catalog, Function<PanelFile, SettingsSource> world) {
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.world = Objects.requireNonNull(world, "world");
    }

    public PanelCatalog catalog() {
        return catalog;
    }

    /** The value currently in the world, which edits are compared against. */
    public Object saved(PanelRow row) {
        // Read fresh on each call, so the saved value can change beneath a pending edit; settle
        // covers that.
        return world.apply(row.file()).get(row.setting());
    }

    /** The value a dial shows: pending if moved, saved otherwise. */
    public Object value(PanelRow row) {
        return pending.containsKey(row) ? pending.get(row) : saved(row);
    }

    public boolean pending(PanelRow row) {
        return pending.containsKey(row);
    }

    /** Whether the saved value differs from the setting's shipped default. */
    public boolean changedFromShipped(PanelRow row) {
        return !Objects.equals(saved(row), row.setting().defaultValue());
    }

    /** Accept a staged value; false if it is not something this setting can hold. Reverting to saved drops the edit. */
    public boolean set(PanelRow row, Object value) {
        // A refused value leaves any existing edit on that row untouched.
        if (!PanelCatalog.accepts(row, value)) {
            return false;
        }
        // Compared by equals, so moving a dial back to the saved value removes the edit and size
        // counts only real changes.
        if (Objects.equals(value, saved(row))) {
            pending.remove(row);
        } else {
            pending.put(row, value);
        }
        return true;
    }

    /** Stage this setting's own default; {@link #set} handles the back-to-saved case. */
    public void reset(PanelRow row) {
        set(row, row.setting().defaultValue());
    }

    /** Throw away one edit. */
    public void discard(PanelRow row) {
        pending.remove(row);
    }

    /** Throw away every edit. */
    public void discardAll() {
        pending.clear();
    }

    public int size() {
        return pending.size();
    }

    public boolean isEmpty() {
        return pending.isEmpty();
    }

    public Collection<PanelRow> rows() {
        return Collections.unmodifiableSet(pending.keySet());
    }

    /** Drop edits whose values the world now holds, so a partially-saved draft stops counting the saved ones. */
    public void settle() {
        // After a partial save, edits the world now holds are dropped; any that differ stay
        // pending.
        pending.entrySet().removeIf(entry -> Objects.equals(entry.getValue(), saved(entry.getKey())));
    }

    /** The edits grouped into one snapshot per file, in file order. */
    public List<SettingsSnapshot> changes() {
        Map<PanelFile, Map<Setting<?>, Object>> byFile = new EnumMap<>(PanelFile.class);
        for (PanelFile file : PanelFile.values()) {
            // Every file gets a map, so each one gets a snapshot even with no edits.
            byFile.put(file, new LinkedHashMap<>());
        }
        pending.forEach((row, value) -> byFile.get(row.file()).put(row.setting(), value));
        List<SettingsSnapshot> files = new ArrayList<>();
        for (PanelFile file : PanelFile.values()) {
            // Always one snapshot per PanelFile, in enum order; a file with no edits gets an empty
            // one.
            files.add(SettingsSnapshot.of(catalog.schema(file), byFile.get(file)));
        }
        return List.copyOf(files);
    }
}
