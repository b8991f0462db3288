package com.galvomex.fantasy.core.integration;

import com.galvomex.fantasy.core.Id;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * One built-in integration from {@code fantasy/integrations.json}: an id, a
 * display name, the mod namespaces it covers, the related minecraft entries
 * and a url.
 */
public record BiomeIntegration(
        String id,
        String name,
        List<String> namespaces,
        List<String> minecraft,
        String url) {

    /** Integration ids become path segments; keep them filesystem-plain. */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]+");

    public BiomeIntegration {
        Objects.requireNonNull(id, "id");
        // The pattern rejects empty ids, uppercase, '-', '.' and '/'. E.g. "my-mod" throws.
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException(
                    "integration id " + id + " must be lowercase letters, digits and _");
        }
        Objects.requireNonNull(name, "name");
        // List.copyOf gives an immutable list and throws on a null list or a null element.
        namespaces = List.copyOf(namespaces);
        minecraft = List.copyOf(minecraft);
        Objects.requireNonNull(url, "url");
    }

    /**
     * The mount's id with {@code integrations/<id>/} put in front of its path,
     * in the same namespace.
     */
    public Id tag(Id mount) {
        // E.g. mount path horse with id abc becomes integrations/abc/horse, and the namespace is
        // unchanged.
        return Id.of(mount.namespace(), "integrations/" + id + "/" + mount.path());
    }
}
