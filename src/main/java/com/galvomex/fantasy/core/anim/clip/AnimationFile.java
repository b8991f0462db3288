package com.galvomex.fantasy.core.anim.clip;

import com.galvomex.fantasy.core.anim.FormatVersion;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One {@code .animation.json} file: its clips by name. Immutable.
 *
 * @param source        for error messages
 * @param formatVersion the parsed {@code format_version}
 * @param clips         clips by name, in file order
 */
public record AnimationFile(String source, FormatVersion formatVersion, Map<String, AnimationClip> clips) {
    public AnimationFile {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(formatVersion, "formatVersion");
        // The copy into a LinkedHashMap keeps file order, and later changes to the caller's map do
        // not show here. A null map throws.
        clips = Collections.unmodifiableMap(new LinkedHashMap<>(clips));
    }
}
