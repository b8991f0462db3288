package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.gui.theme.Themes;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.quest.QuestSpeaker;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Finds a speaker's portrait: a 128x128 texture, one per mood.
 *
 * <p>A speaker with no portrait for a mood falls back to their neutral one; a speaker the book does not
 * know, or one with neither texture, has no portrait.
 */
public final class QuestPortraits {

    /** The pixels a portrait's square occupies. */
    public static final int SIZE = 128;

    /** The mood used when the wanted one has no texture. */
    private static final String NEUTRAL = "neutral";

    /** Whether each texture exists, probed once and cleared whenever the themes reload. */
    private static final Map<class_2960, Boolean> EXISTS = new HashMap<>();

    /**
     * The Themes.reloads() count the cache was filled under. When that count moves, the cache is
     * emptied before the next probe.
     */
    private static int reloads = -1;

    /** Where in the 128x128 portrait the face close-up sits. */
    private static final int FACE_U = 22;
    private static final int FACE_V = 8;
    private static final int FACE_SIZE = 84;

    private QuestPortraits() {
    }

    /**
     * The texture to draw for this speaker in this mood, else their neutral one, else empty.
     */
    public static Optional<class_2960> of(Id speaker, String mood) {
        Optional<QuestSpeaker> known = QuestText.book().speaker(speaker);
        if (known.isEmpty()) {
            return Optional.empty();
        }
        class_2960 wanted = Lookup.identifier(known.get().portrait(mood));
        if (exists(wanted)) {
            return Optional.of(wanted);
        }
        class_2960 neutral = Lookup.identifier(known.get().portrait(NEUTRAL));
        // If the wanted mood is itself neutral, this second probe is answered from the cache.
        return exists(neutral) ? Optional.of(neutral) : Optional.empty();
    }

    private static boolean exists(class_2960 texture) {
        if (reloads != Themes.reloads()) {
            EXISTS.clear();
            reloads = Themes.reloads();
        }
        // Missing textures are cached as false too, so a speaker with no portrait is not probed on
        // every frame.
        return EXISTS.computeIfAbsent(texture, id -> class_310.method_1551()
                .method_1478()
                .method_14486(id)
                .isPresent()).booleanValue();
    }

    /** Forget what exists, so the next lookup probes again. */
    public static void clear() {
        // Leaves reloads alone; only the entries are forgotten.
        EXISTS.clear();
    }

    /** Draws a speaker's whole portrait as a square of the given size. */
    public static void draw(
            GuiCanvas canvas, Id speaker, String mood, int x, int y, int size) {
        // The whole 128x128 texture is scaled into a square of the given size.
        of(speaker, mood).ifPresent(texture -> canvas.texture(texture, x, y, size, size, SIZE, SIZE));
    }

    /** Draws just the face region of a speaker's portrait as a square of the given size. */
    public static void drawFace(
            GuiCanvas canvas, Id speaker, String mood, int x, int y, int size) {
        // Source region (22,8) to (106,92) of the 128x128 texture, scaled to size.
        of(speaker, mood)
                .ifPresent(texture -> canvas.blit(
                        texture, x, y, size, size, FACE_U, FACE_V, FACE_SIZE, FACE_SIZE, SIZE, SIZE));
    }

}
