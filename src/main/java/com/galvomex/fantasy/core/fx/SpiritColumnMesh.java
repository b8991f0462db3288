package com.galvomex.fantasy.core.fx;

/**
 * The geometry of the column of light over a mount's spirit (or its downed body): an upright
 * strip standing on the light's position and turned across the viewer's line of sight, drawn as
 * a bright core inside a wide soft glow. It widens with distance so it stays visible as far as
 * the light is rendered, pulses, and a downed mount's column warms from amber to red as its time
 * runs out. Plain arithmetic with no engine types; coordinates are in blocks, relative to the
 * light.
 */
public final class SpiritColumnMesh {

    /** How tall the column stands. */
    static final float HEIGHT = 96f;

    /** Segments up the column, so its top can fade out. */
    static final int SEGMENTS = 12;

    /** The share of the column's height, at the top, over which it fades out. */
    static final float TOP_FADE = 1f / 3f;

    /** The spirit's pale blue. */
    static final int SPIRIT = 0x8FE6FF;

    /** A downed mount's amber. */
    static final int DOWNED = 0xFFB55C;

    /** A downed mount's red as its time runs out. */
    static final int URGENT = 0xFF5555;

    /** Within this distance the column is at its dimmest, so it does not fill the view. */
    static final double NEAR = 2.0;

    /** From this distance on, the column is at full strength. */
    static final double CLEAR = 8.0;

    /** The strength kept at {@link #NEAR} and closer. */
    static final float NEAR_STRENGTH = 0.35f;

    /** Past this distance the column starts to fade. */
    static final double FAR = 384.0;

    /** At and past this distance (32 chunks) the column is gone. */
    static final double GONE = 512.0;

    private SpiritColumnMesh() {
    }

    /** One layer of the column, each drawn on its own. */
    public enum Band {
        /** The narrow bright middle. */
        CORE(0.12f, 0.002f, 0.9f, 0.25f),
        /** The wide soft halo around it. */
        GLOW(0.45f, 0.008f, 0.35f, 0.1f);

        /** Half its width right by the light. */
        final float halfWidth;
        /** Half width added per block of distance, so it keeps its size on screen. */
        final float widening;
        /** Its opacity at full strength. */
        final float alpha;
        /** How fast its texture climbs, in repeats per second. */
        final float climb;

        Band(float halfWidth, float widening, float alpha, float climb) {
            this.halfWidth = halfWidth;
            this.widening = widening;
            this.alpha = alpha;
            this.climb = climb;
        }
    }

    /** Receives one vertex: position, texture coordinates, colour ({@code 0xRRGGBB}) and opacity (0-1). Four make a quad. */
    @FunctionalInterface
    public interface Sink {
        void vertex(float x, float y, float z, float u, float v, int rgb, float alpha);
    }

    /**
     * The unit horizontal direction across the column, to the right as seen by a viewer standing
     * {@code dx}, {@code dz} away from the light, as {@code {x, z}}. A viewer straight above or
     * below gets the x axis.
     */
    public static float[] across(double dx, double dz) {
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0E-6) {
            return new float[] {1f, 0f};
        }
        // The viewer looks along (-dx, -dz); its right is that turned a quarter clockwise.
        return new float[] {(float) (dz / length), (float) (-dx / length)};
    }

    /**
     * How strongly the column shows at {@code distance} blocks: dimmed close up, full in between,
     * fading out far away; 0 or less draws nothing.
     */
    public static float strengthAt(double distance) {
        if (!(distance >= 0.0) || distance >= GONE) {
            return 0f;
        }
        if (distance > FAR) {
            return (float) ((GONE - distance) / (GONE - FAR));
        }
        if (distance >= CLEAR) {
            return 1f;
        }
        // 2 blocks or closer gives 0.35, rising evenly to 1 at 8 blocks.
        double t = Math.max(0.0, (distance - NEAR) / (CLEAR - NEAR));
        return (float) (NEAR_STRENGTH + (1.0 - NEAR_STRENGTH) * t);
    }

    /** A vertex colour as {@code 0xAARRGGBB}: the opacity, clamped to 0-1, in the top byte. */
    public static int vertexColour(int rgb, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return a << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Hands one band's quads to the sink: the strip across {@code rightX}, {@code rightZ}, from
     * the ground to {@link #HEIGHT}, at {@code time} seconds, seen from {@code distance} blocks
     * with the given {@code strength}. A downed mount's column is amber turning red with
     * {@code urgency} (0-1), and pulses faster and deeper as it rises.
     */
    public static void build(Sink sink, Band band, float rightX, float rightZ, float time, double distance,
                             float strength, boolean downed, float urgency) {
        float urgent = downed ? Math.max(0f, Math.min(1f, urgency)) : 0f;
        int rgb = downed ? blend(DOWNED, URGENT, urgent) : SPIRIT;
        // A spirit breathes slowly; a downed mount's light quickens and deepens towards the end.
        double speed = downed ? 2.0 + 6.0 * urgent : 1.5;
        double depth = downed ? 0.15 + 0.35 * urgent : 0.15;
        float pulse = (float) (1.0 - depth + depth * Math.sin(time * speed));
        float alpha = band.alpha * Math.max(0f, Math.min(1f, strength)) * pulse;
        if (alpha <= 0f) {
            return;
        }
        float half = band.halfWidth + band.widening * (float) Math.min(Math.max(distance, 0.0), GONE);
        float rx = rightX * half;
        float rz = rightZ * half;
        // The texture climbs the column; the renderer repeats it along the height.
        float scroll = -time * band.climb;
        for (int i = 0; i < SEGMENTS; i++) {
            float t0 = (float) i / SEGMENTS;
            float t1 = (float) (i + 1) / SEGMENTS;
            float y0 = HEIGHT * t0;
            float y1 = HEIGHT * t1;
            float a0 = alpha * topFade(t0);
            float a1 = alpha * topFade(t1);
            // Left to right along the bottom, then back along the top: facing the viewer.
            sink.vertex(-rx, y0, -rz, 0f, t0 + scroll, rgb, a0);
            sink.vertex(rx, y0, rz, 1f, t0 + scroll, rgb, a0);
            sink.vertex(rx, y1, rz, 1f, t1 + scroll, rgb, a1);
            sink.vertex(-rx, y1, -rz, 0f, t1 + scroll, rgb, a1);
        }
    }

    /** Full up to the top share of the column, then falling to nothing at its top. */
    private static float topFade(float t) {
        return t <= 1f - TOP_FADE ? 1f : Math.max(0f, (1f - t) / TOP_FADE);
    }

    /** The colour {@code t} (0-1) of the way from {@code from} to {@code to}. */
    private static int blend(int from, int to, float t) {
        int r = Math.round((from >> 16 & 0xff) + ((to >> 16 & 0xff) - (from >> 16 & 0xff)) * t);
        int g = Math.round((from >> 8 & 0xff) + ((to >> 8 & 0xff) - (from >> 8 & 0xff)) * t);
        int b = Math.round((from & 0xff) + ((to & 0xff) - (from & 0xff)) * t);
        return r << 16 | g << 8 | b;
    }
}
