// Stand-in for Minecraft's criteria triggers (intermediary class_174): only what the mod uses.
package net.minecraft;

public final class class_174 {
    public static final TameAnimal field_1201 = new TameAnimal();

    private class_174() { }

    /** The tame-animal trigger; the stand-in has no advancements to award. */
    public static final class TameAnimal {
        public void method_9132(class_3222 player, class_1429 animal) { }
    }
}
