// Stand-in for Minecraft's random source (intermediary class_5819): only what the mod uses.
package net.minecraft;

import java.util.Random;

public interface class_5819 {
    int method_43048(int bound);
    long method_43055();
    boolean method_43056();
    float method_43057();
    double method_43058();
    double method_43059();

    static class_5819 method_43047() { return of(new Random()); }

    /** A random source over a java.util.Random, for the stand-in game. */
    static class_5819 of(Random random) {
        return new class_5819() {
            @Override public int method_43048(int bound) { return random.nextInt(bound); }
            @Override public long method_43055() { return random.nextLong(); }
            @Override public boolean method_43056() { return random.nextBoolean(); }
            @Override public float method_43057() { return random.nextFloat(); }
            @Override public double method_43058() { return random.nextDouble(); }
            @Override public double method_43059() { return random.nextGaussian(); }
        };
    }
}
