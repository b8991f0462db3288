package com.galvomex.fantasy.core.math;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MathTest {

    static void near(Vec3 a, Vec3 b) {
        assertEquals(a.x(), b.x(), 1e-9);
        assertEquals(a.y(), b.y(), 1e-9);
        assertEquals(a.z(), b.z(), 1e-9);
    }

    @Test
    void wheelNotchesRoundAndCarry() {
        assertEquals(-2, WheelNotches.completed(2, 1)); // horizontal dominant, negated
        assertEquals(1, WheelNotches.completed(-0.3, 0.3)); // tie goes vertical
        assertEquals(2, WheelNotches.completed(0, 2.7));
        WheelNotches w = new WheelNotches();
        assertEquals(0, w.add(0.4));
        assertEquals(0, w.add(0.4));
        assertEquals(1, w.add(0.4));
        // a reversal drops the leftover 0.2 instead of cancelling part of the new scroll
        assertEquals(-1, w.add(-1.5));
        assertEquals(-1, w.add(-0.5)); // carried -0.5 + -0.5
        w.reset();
        assertEquals(0, w.add(-0.9));
    }

    @Test
    void bearingOctantsAndTurns() {
        Bearing south = Bearing.of(0, 2, 5, 0);
        assertEquals(Bearing.Compass.SOUTH, south.compass());
        assertEquals(Bearing.Turn.AHEAD, south.turn());
        // -X is yaw 90 (west); seen facing south it is to the right
        Bearing west = Bearing.of(-3, 0, 0, 0);
        assertEquals(Bearing.Compass.WEST, west.compass());
        assertEquals(Bearing.Turn.RIGHT, west.turn());
        // no horizontal offset: heading follows the viewer
        Bearing up = Bearing.of(0, 4, 0, 180);
        assertEquals(Bearing.Compass.NORTH, up.compass());
        assertEquals(Bearing.Turn.AHEAD, up.turn());
        assertEquals(0, Bearing.octant(22.4));
        assertEquals(1, Bearing.octant(22.5));
        assertEquals(0, Bearing.octant(350));
        assertEquals(90, Bearing.degrees(1, 0), 1e-9); // east, clockwise
        assertEquals(20, Bearing.turn(350, 10), 1e-9);
        assertEquals(-180, Bearing.turn(0, 180), 1e-9);
    }

    @Test
    void matrixToQuatMatchesApplyOnEveryBranch() {
        Vec3 v = new Vec3(0.3, -1.2, 2.5);
        // small angles (trace > 0) and half turns about each axis (the three other branches)
        Vec3[] rots = {new Vec3(0.2, 0.5, -0.3), new Vec3(Math.PI, 0, 0), new Vec3(0, Math.PI, 0),
                new Vec3(0, 0, Math.PI), new Vec3(2.9, 0.1, 3.0)};
        for (Vec3 r : rots) {
            double[] m = Mat3.rotationZyx(r);
            near(Mat3.apply(m, v), Mat3.toQuat(m).rotate(v));
        }
        // rotationZyx applies x first: x then z of a quarter turn each
        double[] m = Mat3.rotationZyx(new Vec3(Math.PI / 2, 0, Math.PI / 2));
        near(new Vec3(0, 0, 1), Mat3.apply(m, new Vec3(0, 1, 0)));
    }

    @Test
    void quatProductOrderAndSlerpTakesShortArc() {
        Quat rx = Quat.fromAxisAngle(new Vec3(1, 0, 0), Math.PI / 2);
        Quat rz = Quat.fromAxisAngle(new Vec3(0, 0, 1), Math.PI / 2);
        // rz * rx applies rx first: +Y -> +Z -> +Z
        near(new Vec3(0, 0, 1), rz.multiply(rx).rotate(new Vec3(0, 1, 0)));
        assertEquals(Math.PI / 2, rx.angleTo(rx.multiply(rz)), 1e-9);
        // the same rotation with a flipped sign: slerp stays put rather than going the long way
        Quat neg = new Quat(-rx.x(), -rx.y(), -rx.z(), -rx.w());
        assertEquals(0, rx.slerp(neg, 0.5).angleTo(rx), 1e-6);
        // rx seen from rz's frame turns about +Y
        near(new Vec3(1, 0, 0), rx.conjugatedBy(rz).rotate(new Vec3(0, 0, 1)));
    }

    @Test
    void cameraShakeRampsAndClamps() {
        assertTrue(CameraShake.at(0, 5).isNone());
        assertEquals(CameraShake.at(1, 7.5), CameraShake.at(9, 7.5));
        assertEquals(CameraShake.at(1, 7.5).roll() / 4, CameraShake.at(0.5, 7.5).roll(), 1e-6);
    }
}
