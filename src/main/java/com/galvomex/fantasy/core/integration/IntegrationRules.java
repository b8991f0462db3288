package com.galvomex.fantasy.core.integration;

import com.galvomex.fantasy.core.Id;

import java.util.List;

/**
 * The trigger rule for built-in integrations, as pure Java so the whole policy is
 * unit-testable: the roll chance a mount gets from the admin settings.
 */
public final class IntegrationRules {

    private IntegrationRules() {}

    /** The admin-facing integration settings. */
    public record Settings(boolean allEnabled, boolean enabled, double chance, double rate, List<String> excluded) {
        public Settings {
            excluded = List.copyOf(excluded);
        }

        /** Whether the admin excluded this mount, by full id, or by bare path for fantasy mounts. */
        public boolean excludes(Id mount) {
            for (String entry : excluded) {
                // Trimmed so stray spaces around a configured entry still match.
                String e = entry.trim();
                if (e.equals(mount.toString())) return true;        // fully namespaced mount
                // A bare path only excludes fantasy mounts. E.g. "horse" excludes fantasy:horse
                // but not another namespace's horse.
                if (e.equals(mount.path()) && mount.namespace().equals("fantasy")) return true; // bare mount
            }
            return false;
        }
    }

    /**
     * The roll chance a given mount is granted: zero when integrations are switched
     * off as a whole or individually, or when the mount is excluded; otherwise the
     * configured chance, never below zero.
     */
    public static double chance(Settings settings, Id mount) {
        if (!settings.allEnabled() || !settings.enabled() || settings.excludes(mount)) return 0.0;
        // Negative chances become 0. There is no upper clamp, so values above 1 pass through.
        return Math.max(0.0, settings.chance());
    }

    /** The roll rate, never below 1. */
    public static double rate(Settings settings) {
        // Zero or negative rates are raised to 1.
        return Math.max(1.0, settings.rate());
    }
}
