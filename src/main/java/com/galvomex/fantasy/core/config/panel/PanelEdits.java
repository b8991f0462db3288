package com.galvomex.fantasy.core.config.panel;

import com.galvomex.fantasy.core.config.ConfigSchema;
import com.galvomex.fantasy.core.config.Setting;
import com.galvomex.fantasy.core.config.SettingsSnapshot;
import com.galvomex.fantasy.core.config.SettingsSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * The settings panel's side of the config layer: the {@link ConfigSchema}s it renders, and the
 * apply that writes an edited form back through each file's {@link SettingsSource}, so that an
 * edit can only ever change a setting that belongs to the file it was sent on.
 */
public final class PanelEdits {

    private PanelEdits() {
    }

    /** What {@link #apply} did with an edit: what was written, and what was turned away. */
    public record Result(List<String> applied, List<String> refused) {

        /**
         * Both lists are copied, so the result can't be changed afterwards through it or through
         * the lists it was built from.
         */
        public Result {
            applied = List.copyOf(applied);
            refused = List.copyOf(refused);
        }
    }

    /** The schemas the panel renders, one per file, in {@link PanelFile} order. */
    public static List<ConfigSchema> schemas(PanelCatalog catalog) {
        List<ConfigSchema> schemas = new ArrayList<>();
        for (PanelFile file : PanelFile.values()) {
            schemas.add(catalog.schema(file));
        }
        return List.copyOf(schemas);
    }

    /**
     * Writes an edited form back. The edit carries one snapshot per file, in the same order as
     * {@link PanelFile}, and each is written to its own file: values a file doesn't write land in
     * {@code refused} and never touch the other files.
     *
     * <p>A value that doesn't belong with the file it was sent on, or that its row doesn't
     * accept, is refused too.
     */
    public static Result apply(PanelCatalog catalog, List<SettingsSnapshot> files,
            Function<PanelFile, SettingsSource> targets) {
        List<String> applied = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        PanelFile[] order = PanelFile.values();
        // Pairs snapshots with files by position and stops at the shorter list. A snapshot past
        // the last PanelFile is dropped without being refused, and a file with no snapshot is left
        // untouched.
        for (int f = 0; f < files.size() && f < order.length; f++) {
            PanelFile file = order[f];
            Map<Setting<?>, Object> accepted = new LinkedHashMap<>();
            for (Map.Entry<Setting<?>, Object> change : files.get(f).values().entrySet()) {
                // A known setting sent on another file's snapshot finds no row here and is
                // refused.
                Optional<PanelRow> row = catalog.row(change.getKey()).filter(r -> r.file() == file);
                if (row.isPresent() && PanelCatalog.accepts(row.get(), change.getValue())) {
                    accepted.put(change.getKey(), change.getValue());
                } else {
                    refused.add(id(file, change.getKey()));
                }
            }
            // A file with nothing accepted is never handed to its SettingsSource, so setAll never
            // sees an empty map.
            if (accepted.isEmpty()) {
                continue;
            }
            // Whatever setAll leaves out of the returned set counts as refused. An accepted value
            // is therefore only reported as applied once its file has written it.
            Set<Setting<?>> written = targets.apply(file).setAll(accepted);
            for (Setting<?> setting : accepted.keySet()) {
                (written.contains(setting) ? applied : refused).add(id(file, setting));
            }
        }
        return new Result(applied, refused);
    }

    /**
     * Same format as PanelRow.id(), so result ids match row ids.
     */
    private static String id(PanelFile file, Setting<?> setting) {
        return file.key() + ":" + setting.fullPath();
    }
}
