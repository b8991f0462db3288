package com.galvomex.fantasy.core.math;

/** A rotation as a unit quaternion, w the scalar part; right-handed, angles in radians. */
public record Quat(double x, double y, double z, double w) {

    public static final Quat IDENTITY = new Quat(0, 0, 0, 1);

    /** A right-handed turn of {@code radians} about the (unit) axis. */
    public static Quat fromAxisAngle(Vec3 axis, double radians) {
        double half = radians / 2;
        double sin = Math.sin(half);
        return new Quat(axis.x() * sin, axis.y() * sin, axis.z() * sin, Math.cos(half));
    }

    /** The rotation taking local +X, +Y, +Z onto the three given orthonormal axes. */
    public static Quat fromAxes(Vec3 xAxis, Vec3 yAxis, Vec3 zAxis) {
        return Mat3.toQuat(new double[]{
                xAxis.x(), yAxis.x(), zAxis.x(),
                xAxis.y(), yAxis.y(), zAxis.y(),
                xAxis.z(), yAxis.z(), zAxis.z()});
    }

    /** {@code v} turned by this rotation (q v q^-1). */
    public Vec3 rotate(Vec3 v) {
        // t = 2 (q.xyz x v); v' = v + w t + q.xyz x t
        double tx = 2 * (y * v.z() - z * v.y());
        double ty = 2 * (z * v.x() - x * v.z());
        double tz = 2 * (x * v.y() - y * v.x());
        return new Vec3(
                v.x() + w * tx + (y * tz - z * ty),
                v.y() + w * ty + (z * tx - x * tz),
                v.z() + w * tz + (x * ty - y * tx));
    }

    /** The Hamilton product this * other: {@code other} is applied first, then this. */
    public Quat multiply(Quat o) {
        return new Quat(
                w * o.x + x * o.w + y * o.z - z * o.y,
                w * o.y - x * o.z + y * o.w + z * o.x,
                w * o.z + x * o.y - y * o.x + z * o.w,
                w * o.w - x * o.x - y * o.y - z * o.z);
    }

    /** Spherical interpolation along the shorter arc: t = 0 gives this, t = 1 gives {@code to}. */
    public Quat slerp(Quat to, double t) {
        double cos = x * to.x + y * to.y + z * to.z + w * to.w;
        double sign = 1;
        if (cos < 0) {
            cos = -cos;
            sign = -1;
        }
        double a;
        double b;
        if (cos > 0.9995) {
            a = 1 - t;
            b = t;
        } else {
            double theta = Math.acos(cos);
            double sin = Math.sin(theta);
            a = Math.sin((1 - t) * theta) / sin;
            b = Math.sin(t * theta) / sin;
        }
        b *= sign;
        return new Quat(a * x + b * to.x, a * y + b * to.y, a * z + b * to.z, a * w + b * to.w).normalize();
    }

    /** This rotation's angle, in [0, pi]. */
    public double angle() {
        return 2 * Math.acos(Math.min(1, Math.abs(w)));
    }

    /** The angle of the turn from this orientation to {@code other}, in [0, pi]. */
    public double angleTo(Quat other) {
        return inverse().multiply(other).angle();
    }

    public Quat inverse() {
        double n = x * x + y * y + z * z + w * w;
        return n == 0 ? IDENTITY : new Quat(-x / n, -y / n, -z / n, w / n);
    }

    /** {@code by * this * by^-1}: this body-frame rotation seen from {@code by}'s frame. */
    public Quat conjugatedBy(Quat by) {
        return by.multiply(this).multiply(by.inverse());
    }

    public Quat normalize() {
        double n = Math.sqrt(x * x + y * y + z * z + w * w);
        return n == 0 ? IDENTITY : new Quat(x / n, y / n, z / n, w / n);
    }
}
