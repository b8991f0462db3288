package com.galvomex.fantasy.core.math;

/**
 * An immutable vector in the game's axes: +Y up, yaw 0 facing +Z and growing toward -X.
 * Angles are in degrees.
 */
public record Vec3(double x, double y, double z) {

    /** The one shared zero; some callers compare against this instance. */
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    /** The unit vector a yaw and pitch look along; a negative pitch looks up. */
    public static Vec3 fromYawPitch(double yawDegrees, double pitchDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double cosPitch = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 add(Vec3 other) {
        return add(other.x, other.y, other.z);
    }

    public Vec3 subtract(Vec3 other) {
        return new Vec3(x - other.x, y - other.y, z - other.z);
    }

    public Vec3 scale(double factor) {
        return new Vec3(x * factor, y * factor, z * factor);
    }

    public double dot(Vec3 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    /** Right-handed: (0,1,0) x (0,0,1) = (1,0,0). */
    public Vec3 cross(Vec3 other) {
        return new Vec3(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    /** The length with the vertical part ignored. */
    public double horizontalLength() {
        return Math.sqrt(x * x + z * z);
    }

    /** Unit length; a zero (or nearly zero) vector gives ZERO, never NaN. */
    public Vec3 normalize() {
        double length = length();
        return length < 1.0e-8 ? ZERO : new Vec3(x / length, y / length, z / length);
    }

    public Vec3 withY(double newY) {
        return new Vec3(x, newY, z);
    }

    /**
     * A body-local offset (+Z front, +X left) turned by the body's yaw about +Y, so
     * (0,0,1).rotateYaw(a) equals fromYawPitch(a, 0); rotateYaw(-a) undoes it.
     */
    public Vec3 rotateYaw(double yawDegrees) {
        double a = Math.toRadians(yawDegrees);
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        return new Vec3(x * cos - z * sin, y, x * sin + z * cos);
    }

    /** The part of this vector lying in the plane with the given unit normal. */
    public Vec3 alongPlane(Vec3 unitNormal) {
        return subtract(unitNormal.scale(dot(unitNormal)));
    }

    /** This vector shortened to {@code max} when longer; otherwise this same instance. */
    public Vec3 clampLength(double max) {
        double length = length();
        return length > max ? scale(max / length) : this;
    }

    public boolean isFinite() {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }
}
