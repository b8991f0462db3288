package com.galvomex.fantasy.core.fx;

/**
 * The geometry of the web effects, as quads of textured vertices handed to a
 * {@link Sink}: a spray's cone (its shell, and the net across its mouth) and
 * the cocoon wrapped around a webbed entity. Plain arithmetic with no engine
 * types; coordinates are in blocks, relative to the web entity's position.
 *
 * <p>Every quad is given twice, once for each face, so a web reads from
 * inside and outside alike.
 */
public final class WebMesh {

    /** Quads around a cone or a cocoon. */
    static final int SIDES = 12;

    /** Rings along the spray's cone. */
    static final int RINGS = 4;

    /** The share of a spray's life spent shooting out to its full length. */
    static final float SHOOT = 0.4f;

    /** The share of a spray's life at the end over which it fades away. */
    static final float SPRAY_FADE = 0.4f;

    /** The widest half angle drawn, in degrees, so the cone stays finite. */
    static final double MAX_HALF_ANGLE = 85.0;

    /** Ticks for a cocoon to climb from the feet to the top of its target. */
    static final float WRAP_GROW = 10f;

    /** Ticks before a cocoon falls away over which it fades. */
    static final float WRAP_FADE = 20f;

    /** Room left between the target's box and the cocoon. */
    static final double WRAP_PAD = 0.08;

    /** The most a cocoon's radius strays either way from round, as a share of it. */
    static final double WRAP_JITTER = 0.06;

    /** The cocoon's opacity at full strength. */
    static final float WRAP_ALPHA = 0.9f;

    private WebMesh() {
    }

    /** Receives one vertex: position, texture coordinates, opacity (0-1) and normal. Four make a quad. */
    @FunctionalInterface
    public interface Sink {
        void vertex(float x, float y, float z, float u, float v, float alpha, float nx, float ny, float nz);
    }

    /**
     * The spray's shell: a cone from the origin along yaw and pitch (degrees, the game's
     * convention), {@code length} long and {@code halfAngle} degrees wide each side of its axis.
     * It shoots out over the first part of its {@code life} (ticks) and fades over the last.
     */
    public static void sprayShell(Sink sink, float yaw, float pitch, float length, float halfAngle, float age, float life) {
        float alpha = sprayAlpha(age, life);
        double reach = reach(length, age, life);
        if (alpha <= 0f || reach <= 0.0) return;
        Frame f = new Frame(yaw, pitch);
        double slope = slope(halfAngle);
        // The cone's surface normal leans back from the radial direction by the half angle.
        double cos = 1.0 / Math.sqrt(1.0 + slope * slope);
        double sin = slope * cos;
        for (int ring = 0; ring < RINGS; ring++) {
            double d0 = reach * ring / RINGS;
            double d1 = reach * (ring + 1) / RINGS;
            // Thinner towards the mouth: the far end is half as opaque as the origin.
            float a0 = alpha * (1f - 0.5f * ring / RINGS);
            float a1 = alpha * (1f - 0.5f * (ring + 1) / RINGS);
            for (int side = 0; side < SIDES; side++) {
                double t0 = 2.0 * Math.PI * side / SIDES;
                double t1 = 2.0 * Math.PI * (side + 1) / SIDES;
                double[] p00 = f.at(d0, d0 * slope, t0);
                double[] p01 = f.at(d0, d0 * slope, t1);
                double[] p11 = f.at(d1, d1 * slope, t1);
                double[] p10 = f.at(d1, d1 * slope, t0);
                double[] n = f.coneNormal((t0 + t1) / 2.0, cos, sin);
                float u0 = (float) side / SIDES;
                float u1 = (float) (side + 1) / SIDES;
                float v0 = (float) ring / RINGS;
                float v1 = (float) (ring + 1) / RINGS;
                quad(sink, n,
                        p00, u0, v0, a0,
                        p01, u1, v0, a0,
                        p11, u1, v1, a1,
                        p10, u0, v1, a1);
            }
        }
    }

    /**
     * The net across the spray's mouth: a disc square to the cone's axis at the reach of its
     * shell, as wide as the cone there, with the texture laid flat across it. Timed like
     * {@link #sprayShell}.
     */
    public static void sprayNet(Sink sink, float yaw, float pitch, float length, float halfAngle, float age, float life) {
        float alpha = sprayAlpha(age, life);
        double reach = reach(length, age, life);
        if (alpha <= 0f || reach <= 0.0) return;
        Frame f = new Frame(yaw, pitch);
        double radius = reach * slope(halfAngle);
        double[] n = {f.fx, f.fy, f.fz};
        // Two rings: the inner one keeps the disc round where the texture is densest.
        for (int ring = 0; ring < 2; ring++) {
            double r0 = radius * ring / 2.0;
            double r1 = radius * (ring + 1) / 2.0;
            for (int side = 0; side < SIDES; side++) {
                double t0 = 2.0 * Math.PI * side / SIDES;
                double t1 = 2.0 * Math.PI * (side + 1) / SIDES;
                quad(sink, n,
                        f.at(reach, r0, t0), netU(r0, radius, t0), netV(r0, radius, t0), alpha,
                        f.at(reach, r0, t1), netU(r0, radius, t1), netV(r0, radius, t1), alpha,
                        f.at(reach, r1, t1), netU(r1, radius, t1), netV(r1, radius, t1), alpha,
                        f.at(reach, r1, t0), netU(r1, radius, t0), netV(r1, radius, t0), alpha);
            }
        }
    }

    /**
     * The cocoon around a webbed entity {@code width} wide and {@code height} tall, standing on
     * its feet: a closed, slightly bulging tube that climbs up the target over its first ticks and
     * fades over the last ticks before it falls away. {@code ticksLeft} of
     * {@link Float#MAX_VALUE} stands for ever. The {@code seed} turns and roughens it the same way
     * every frame.
     */
    public static void wrap(Sink sink, float width, float height, float age, float ticksLeft, int seed) {
        float alpha = WRAP_ALPHA * clamp(ticksLeft / WRAP_FADE);
        float grown = clamp(age / WRAP_GROW);
        if (alpha <= 0f || grown <= 0f || !(width > 0f) || !(height > 0f)) return;
        double radius = width / 2.0 + WRAP_PAD;
        double bottom = -WRAP_PAD / 2.0;
        double full = height + WRAP_PAD - bottom;
        double top = bottom + full * grown;
        int rows = Math.max(2, (int) Math.ceil(full / 0.4));
        double turn = 2.0 * Math.PI * (mix(seed, 0, 0) & 0xffff) / 65536.0;
        for (int row = 0; row < rows; row++) {
            double y0 = bottom + (top - bottom) * row / rows;
            double y1 = bottom + (top - bottom) * (row + 1) / rows;
            for (int side = 0; side < SIDES; side++) {
                double t0 = turn + 2.0 * Math.PI * side / SIDES;
                double t1 = turn + 2.0 * Math.PI * (side + 1) / SIDES;
                double r00 = wrapRadius(radius, (y0 - bottom) / full, seed, side, row);
                double r01 = wrapRadius(radius, (y0 - bottom) / full, seed, side + 1, row);
                double r11 = wrapRadius(radius, (y1 - bottom) / full, seed, side + 1, row + 1);
                double r10 = wrapRadius(radius, (y1 - bottom) / full, seed, side, row + 1);
                double mid = (t0 + t1) / 2.0;
                double[] n = {Math.cos(mid), 0.0, Math.sin(mid)};
                float u0 = (float) side / SIDES;
                float u1 = (float) (side + 1) / SIDES;
                float v0 = (float) ((y0 - bottom) / full);
                float v1 = (float) ((y1 - bottom) / full);
                quad(sink, n,
                        ring(r00, t0, y0), u0, v0, alpha,
                        ring(r01, t1, y0), u1, v0, alpha,
                        ring(r11, t1, y1), u1, v1, alpha,
                        ring(r10, t0, y1), u0, v1, alpha);
            }
        }
        // The top closes once the cocoon has climbed all the way up.
        if (grown < 1f) return;
        double[] peak = {0.0, top + radius * 0.3, 0.0};
        double[] up = {0.0, 1.0, 0.0};
        for (int side = 0; side < SIDES; side++) {
            double t0 = turn + 2.0 * Math.PI * side / SIDES;
            double t1 = turn + 2.0 * Math.PI * (side + 1) / SIDES;
            double r0 = wrapRadius(radius, 1.0, seed, side, rows);
            double r1 = wrapRadius(radius, 1.0, seed, side + 1, rows);
            float u0 = (float) side / SIDES;
            float u1 = (float) (side + 1) / SIDES;
            quad(sink, up,
                    ring(r0, t0, top), u0, 1f, alpha,
                    ring(r1, t1, top), u1, 1f, alpha,
                    peak, u1, 1f, alpha,
                    peak, u0, 1f, alpha);
        }
    }

    /** Full for most of a spray's life, then fading to nothing as it ends. */
    private static float sprayAlpha(float age, float life) {
        if (!(life > 0f)) return 0f;
        return clamp((life - age) / (life * SPRAY_FADE));
    }

    /** How far the spray has shot out: easing to its full length over {@link #SHOOT} of its life. */
    private static double reach(float length, float age, float life) {
        if (!(length > 0f) || !(life > 0f)) return 0.0;
        double t = clamp(age / (life * SHOOT));
        return length * (1.0 - (1.0 - t) * (1.0 - t));
    }

    /** The cone's widening per block along its axis. */
    private static double slope(float halfAngle) {
        return Math.tan(Math.toRadians(Math.max(0.0, Math.min(MAX_HALF_ANGLE, halfAngle))));
    }

    private static float netU(double r, double radius, double angle) {
        return radius <= 0.0 ? 0.5f : (float) (0.5 + 0.5 * r / radius * Math.cos(angle));
    }

    private static float netV(double r, double radius, double angle) {
        return radius <= 0.0 ? 0.5f : (float) (0.5 + 0.5 * r / radius * Math.sin(angle));
    }

    /** A cocoon's radius at a height share {@code t} (0 feet, 1 top): bulging at the middle, roughened by the seed. */
    private static double wrapRadius(double radius, double t, int seed, int side, int row) {
        // The last side meets the first, so the seam does not open.
        int around = Math.floorMod(side, SIDES);
        double jitter = ((mix(seed, around, row) & 0xffff) / 65535.0 * 2.0 - 1.0) * WRAP_JITTER;
        return radius * (0.9 + 0.1 * Math.sin(Math.PI * t)) * (1.0 + jitter);
    }

    private static double[] ring(double r, double angle, double y) {
        return new double[] {r * Math.cos(angle), y, r * Math.sin(angle)};
    }

    /** A well-stirred hash of the seed and a grid cell. */
    private static int mix(int seed, int a, int b) {
        int h = seed * 0x9E3779B1 + a * 0x85EBCA6B + b * 0xC2B2AE35;
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        h *= 0x846CA68B;
        h ^= h >>> 16;
        return h;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /** One quad, given front then back, so either face shows. */
    private static void quad(Sink sink, double[] n,
                             double[] p0, float u0, float v0, float a0,
                             double[] p1, float u1, float v1, float a1,
                             double[] p2, float u2, float v2, float a2,
                             double[] p3, float u3, float v3, float a3) {
        float nx = (float) n[0];
        float ny = (float) n[1];
        float nz = (float) n[2];
        vertex(sink, p0, u0, v0, a0, nx, ny, nz);
        vertex(sink, p1, u1, v1, a1, nx, ny, nz);
        vertex(sink, p2, u2, v2, a2, nx, ny, nz);
        vertex(sink, p3, u3, v3, a3, nx, ny, nz);
        vertex(sink, p3, u3, v3, a3, -nx, -ny, -nz);
        vertex(sink, p2, u2, v2, a2, -nx, -ny, -nz);
        vertex(sink, p1, u1, v1, a1, -nx, -ny, -nz);
        vertex(sink, p0, u0, v0, a0, -nx, -ny, -nz);
    }

    private static void vertex(Sink sink, double[] p, float u, float v, float alpha, float nx, float ny, float nz) {
        sink.vertex((float) p[0], (float) p[1], (float) p[2], u, v, alpha, nx, ny, nz);
    }

    /** The axis a spray points along, with two unit directions square to it. */
    private static final class Frame {
        final double fx, fy, fz;
        final double sx, sy, sz;
        final double ux, uy, uz;

        Frame(float yaw, float pitch) {
            // The game's look direction: yaw 0 faces +z, yaw 90 faces -x, and a negative pitch aims up.
            double y = Math.toRadians(yaw);
            double p = Math.toRadians(pitch);
            fx = -Math.sin(y) * Math.cos(p);
            fy = -Math.sin(p);
            fz = Math.cos(y) * Math.cos(p);
            // Side = axis x world up; straight up or down falls back to the x axis.
            double cx = -fz;
            double cz = fx;
            double len = Math.sqrt(cx * cx + cz * cz);
            if (len < 1.0E-6) {
                sx = 1.0;
                sy = 0.0;
                sz = 0.0;
            } else {
                sx = cx / len;
                sy = 0.0;
                sz = cz / len;
            }
            // Up = side x axis, already unit length.
            ux = sy * fz - sz * fy;
            uy = sz * fx - sx * fz;
            uz = sx * fy - sy * fx;
        }

        /** The point {@code along} blocks down the axis and {@code radius} out from it at {@code angle}. */
        double[] at(double along, double radius, double angle) {
            double c = radius * Math.cos(angle);
            double s = radius * Math.sin(angle);
            return new double[] {
                fx * along + sx * c + ux * s,
                fy * along + sy * c + uy * s,
                fz * along + sz * c + uz * s};
        }

        /** The outward normal of a cone opening at the given cosine and sine of its half angle. */
        double[] coneNormal(double angle, double cos, double sin) {
            double c = Math.cos(angle);
            double s = Math.sin(angle);
            return new double[] {
                (sx * c + ux * s) * cos - fx * sin,
                (sy * c + uy * s) * cos - fy * sin,
                (sz * c + uz * s) * cos - fz * sin};
        }
    }
}
