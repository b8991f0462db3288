package com.galvomex.fantasy.core.math;

/** 3x3 matrices as row-major {@code double[9]} ({@code m[row * 3 + col]}); every result is a new array. */
public final class Mat3 {

    private Mat3() {
    }

    public static double[] identity() {
        return new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
    }

    /** a * b: {@code b} is applied first. */
    public static double[] multiply(double[] a, double[] b) {
        double[] m = new double[9];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                m[r * 3 + c] = a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c];
            }
        }
        return m;
    }

    /** m * v. */
    public static Vec3 apply(double[] m, Vec3 v) {
        return new Vec3(
                m[0] * v.x() + m[1] * v.y() + m[2] * v.z(),
                m[3] * v.x() + m[4] * v.y() + m[5] * v.z(),
                m[6] * v.x() + m[7] * v.y() + m[8] * v.z());
    }

    /** Rz(z) * Ry(y) * Rx(x), radians: the order a model part applies its rotations. */
    public static double[] rotationZyx(Vec3 radians) {
        double cx = Math.cos(radians.x()), sx = Math.sin(radians.x());
        double cy = Math.cos(radians.y()), sy = Math.sin(radians.y());
        double cz = Math.cos(radians.z()), sz = Math.sin(radians.z());
        double[] rx = {1, 0, 0, 0, cx, -sx, 0, sx, cx};
        double[] ry = {cy, 0, sy, 0, 1, 0, -sy, 0, cy};
        double[] rz = {cz, -sz, 0, sz, cz, 0, 0, 0, 1};
        return multiply(rz, multiply(ry, rx));
    }

    /** m * diag(sx, sy, sz): the scale acts in the local frame. */
    public static double[] scaled(double[] m, float sx, float sy, float sz) {
        return new double[]{
                m[0] * sx, m[1] * sy, m[2] * sz,
                m[3] * sx, m[4] * sy, m[5] * sz,
                m[6] * sx, m[7] * sy, m[8] * sz};
    }

    public static double[] transpose(double[] m) {
        return new double[]{m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]};
    }

    /** The quaternion of a pure rotation matrix, so that toQuat(m).rotate(v) matches apply(m, v). */
    public static Quat toQuat(double[] m) {
        double trace = m[0] + m[4] + m[8];
        double x, y, z, w;
        if (trace > 0) {
            double s = Math.sqrt(trace + 1) * 2;
            w = s / 4;
            x = (m[7] - m[5]) / s;
            y = (m[2] - m[6]) / s;
            z = (m[3] - m[1]) / s;
        } else if (m[0] > m[4] && m[0] > m[8]) {
            double s = Math.sqrt(1 + m[0] - m[4] - m[8]) * 2;
            w = (m[7] - m[5]) / s;
            x = s / 4;
            y = (m[1] + m[3]) / s;
            z = (m[2] + m[6]) / s;
        } else if (m[4] > m[8]) {
            double s = Math.sqrt(1 + m[4] - m[0] - m[8]) * 2;
            w = (m[2] - m[6]) / s;
            x = (m[1] + m[3]) / s;
            y = s / 4;
            z = (m[5] + m[7]) / s;
        } else {
            double s = Math.sqrt(1 + m[8] - m[0] - m[4]) * 2;
            w = (m[3] - m[1]) / s;
            x = (m[2] + m[6]) / s;
            y = (m[5] + m[7]) / s;
            z = s / 4;
        }
        return new Quat(x, y, z, w).normalize();
    }
}
