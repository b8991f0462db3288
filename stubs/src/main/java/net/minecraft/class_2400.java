// Stand-in for Minecraft's simple particle type (intermediary class_2400): only what the mod uses.
package net.minecraft;

/** A particle type that takes no parameters and is its own options. */
public class class_2400 extends class_2396<class_2400> implements class_2394 {
    public class_2400(boolean alwaysShow) { super(alwaysShow); }

    @Override public class_2400 method_10295() { return this; }
}
