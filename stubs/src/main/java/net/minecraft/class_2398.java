// Stand-in for Minecraft's particle types (intermediary class_2398): only what the mod uses.
package net.minecraft;

public final class class_2398 {
    private class_2398() { }

    /**
     * None of these types is put in a registry here. Minecraft registers each particle type under
     * its id in the particle type registry when the class loads.
     */
    public static final class_2400 field_11201 = new class_2400(false);
    public static final class_2400 field_11203 = new class_2400(false);
    public static final class_2400 field_11204 = new class_2400(false);
    public static final class_2400 field_11205 = new class_2400(false);
    public static final class_2400 field_11207 = new class_2400(false);
    public static final class_2400 field_11209 = new class_2400(false);
    public static final class_2400 field_11211 = new class_2400(false);
    public static final class_2400 field_11220 = new class_2400(false);
    public static final class_2400 field_11227 = new class_2400(false);
    public static final class_2400 field_11228 = new class_2400(false);
    public static final class_2400 field_11246 = new class_2400(false);
    public static final class_2400 field_11251 = new class_2400(false);
    public static final class_2400 field_22246 = new class_2400(false);
    public static final class_2400 field_23114 = new class_2400(false);
    public static final class_2400 field_23956 = new class_2400(false);
    public static final class_2400 field_28803 = new class_2400(false);
    public static final class_2400 field_29642 = new class_2400(false);
    public static final class_2400 field_38002 = new class_2400(false);
    public static final class_2396<class_2388> field_11217 = new class_2396<>(false) { };
    public static final class_2396<class_2392> field_11218 = new class_2396<>(false) { };
    /** The type of dust options. */
    static final class_2396<class_2390> DUST = new class_2396<>(false) { };
}
