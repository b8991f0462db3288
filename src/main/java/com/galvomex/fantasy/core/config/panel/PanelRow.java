package com.galvomex.fantasy.core.config.panel;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.Setting;
import com.galvomex.fantasy.core.integration.BiomeIntegration;
import com.galvomex.fantasy.core.variant.Season;

import java.util.Objects;
import java.util.Optional;

/**
 * One editable row in the settings panel: a {@link Setting} plus how the panel shelves it.
 * A row in the mounts category always has a mount group; any other row has none.
 *
 * <p>{@link PanelFile} is the file the value is written to; everything else here describes
 * how the row is shown.
 */
public record PanelRow(PanelFile file, Setting<?> setting, PanelCategory category,
                       String textKey, Subject subject, MountGroup group, boolean basic,
                       boolean essential, Applies applies, Unit unit, Number special) {

    /**
     * Group and special may be null; every other component is required.
     */
    public PanelRow {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(setting, "setting");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(textKey, "textKey");
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(applies, "applies");
        Objects.requireNonNull(unit, "unit");
        // MOUNTS needs a group and every other category must have none. A MOUNTS row with a null
        // group throws, and so does a non-mount row given RULES.
        if ((category == PanelCategory.MOUNTS) != (group != null)) {
            throw new IllegalArgumentException(setting.fullPath()
                    + ": a mount's row has a group, a world row none");
        }
    }

    /** The stable row id: file key + dotted path. */
    public String id() {
        // Same format as PanelEdits' result ids, so the two can be matched.
        return file.key() + ":" + setting.fullPath();
    }

    /** The mount type this row belongs to, or empty for a row not tied to a mount. */
    public Optional<MountType> mount() {
        // Mount, Tree and Skill subjects carry a mount type. World, Integration and Seasonal give
        // empty.
        if (subject instanceof Subject.Mount mount) {
            return Optional.of(mount.type());
        }
        if (subject instanceof Subject.Tree tree) {
            return Optional.of(tree.mount());
        }
        if (subject instanceof Subject.Skill skill) {
            return Optional.of(skill.mount());
        }
        return Optional.empty();
    }

    /** What the setting is about, so the screen never has to parse a key path to find out. */
    public sealed interface Subject permits Subject.World, Subject.Mount, Subject.Integration,
            Subject.Seasonal, Subject.Tree, Subject.Skill {

        /**
         * World has no components, so any World() equals this shared instance.
         */
        Subject WORLD = new World();

        /** A world-wide value. */
        record World() implements Subject {
        }

        /** A value of one mount type. */
        record Mount(MountType type) implements Subject {
        }

        /** A value tied to one biome integration. */
        record Integration(BiomeIntegration integration) implements Subject {
        }

        /** A value tied to one season. */
        record Seasonal(Season season) implements Subject {
        }

        /** A value of a mount's skill tree as a whole. */
        record Tree(Id tree, MountType mount) implements Subject {
        }

        /** A value of one node of a mount's skill tree. */
        record Skill(Id tree, String node, MountType mount) implements Subject {
        }
    }

    /** The mount sections of the panel. */
    public enum MountGroup {
        RULES,
        SPAWNING,
        STATS,
        ABILITIES,
        SKILLS
    }

    /** When a change takes effect, as shown in the panel. */
    public enum Applies {
        AT_ONCE,
        WITHIN_SECONDS,
        NEXT_SPAWNS
    }

    /** How the screen words a number. */
    public enum Unit {
        NONE, MULTIPLIER, SECONDS, ODDS, BLOCKS, NUMBER
    }
}
