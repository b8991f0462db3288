package com.galvomex.fantasy.core;

import com.galvomex.fantasy.core.math.Rng;

import java.util.ArrayDeque;
import java.util.Deque;

/** A scripted Rng for tests: hands out the given doubles in order; nextInt takes floor(d * bound). */
public final class Seq implements Rng {
    private final Deque<Double> draws = new ArrayDeque<>();
    public int taken;

    public Seq(double... values) {
        for (double v : values) draws.add(v);
    }

    @Override
    public double nextDouble() {
        taken++;
        if (draws.isEmpty()) throw new AssertionError("unexpected draw #" + taken);
        return draws.poll();
    }

    @Override
    public int nextInt(int bound) {
        return (int) Math.floor(nextDouble() * bound);
    }
}
